/*
 * Marks fields that native code accesses; the marker is kept in class files but not at runtime.
 */
package tv.danmaku.android.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface AccessedByNative {
    String value() default "";
}
