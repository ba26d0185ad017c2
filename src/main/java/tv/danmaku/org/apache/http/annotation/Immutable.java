/*
 * Declares a marker annotation with no elements.
 */
package tv.danmaku.org.apache.http.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * It can be placed only on types. It is kept in class files but cannot be read by reflection at
 * runtime, and it appears in generated Javadoc.
 */
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface Immutable
{
}
