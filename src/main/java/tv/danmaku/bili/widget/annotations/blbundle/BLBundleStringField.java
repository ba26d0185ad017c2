/*
 * Maps an annotated String field of a BLBundle to and from a JSON object or a Bundle under the key
 * given by name(), with defValue() used when nothing is found. Each Access method looks up the
 * annotation on a reflected Field and returns false if it is absent; otherwise it forces access
 * and copies the string one way. The sentinel NULL_VALUE stands for a null default and is turned
 * back into null by getDefaultValue. Writing a null field and reading it back yields the default,
 * so a round trip does not keep null when a default is set.
 */
package tv.danmaku.bili.widget.annotations.blbundle;

import android.os.Bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BLBundleStringField {

    // Sentinel default meaning "no default value" (resolved to null)
    String NULL_VALUE = "F00E8CB3-07CA-4461-B7F2-942C99322A14";

    String name();

    /**
     * Annotation members cannot default to null in Java, so the sentinel fills that role and
     * getDefaultValue maps it back.
     */
    String defValue() default NULL_VALUE;

    public static class Access {

        /**
         * Compares by equals, so a defValue with the same text as NULL_VALUE also resolves to
         * null; any other text is returned unchanged.
         */
        private static String getDefaultValue(BLBundleStringField fieldAnnotation) {
            String defValue = fieldAnnotation.defValue();
            if (NULL_VALUE.equals(defValue)) {
                defValue = null;
            }
            return defValue;
        }

        public static boolean readFromJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject)
                throws JSONException {
            final BLBundleStringField fieldAnnotation = field
                    .getAnnotation(BLBundleStringField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    // optString with a null fallback gives null for a missing key, while
                    // non-string values such as numbers come back as their text.
                    final String value = jObject.optString(fieldAnnotation.name(), null);
                    // e.g. with defValue "x" and no key, value is null and the field becomes "x";
                    // with no defValue given, it becomes null.
                    if (value == null) {
                        field.set(obj, getDefaultValue(fieldAnnotation));
                    } else {
                        field.set(obj, value);
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            }
        }

        public static boolean writeToJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject)
                throws JSONException {
            final BLBundleStringField fieldAnnotation = field
                    .getAnnotation(BLBundleStringField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    // A null field puts null, which removes the key from jObject, and reading it
                    // back then gives the default; a field value that is not a String throws
                    // ClassCastException at the cast, which is not caught here.
                    jObject.put(fieldAnnotation.name(), (String) field.get(obj));
                    return true;
                } else {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            }
        }

        public static boolean readFromBundleIfNeed(BLBundle obj, Field field, Bundle bundle) {
            final BLBundleStringField fieldAnnotation = field
                    .getAnnotation(BLBundleStringField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    // getString returns null for a missing key, a stored null or a value of
                    // another type, and each of those gives the default.
                    String value = bundle.getString(fieldAnnotation.name());
                    if (value == null) {
                        field.set(obj, getDefaultValue(fieldAnnotation));
                    } else {
                        field.set(obj, value);
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            }
        }

        public static boolean writeToBundleIfNeed(BLBundle obj, Field field, Bundle bundle) {
            final BLBundleStringField fieldAnnotation = field
                    .getAnnotation(BLBundleStringField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    // A null field is stored as a null mapping and read back as the default; e.g.
                    // a null field with defValue "x" reads back as "x".
                    bundle.putString(fieldAnnotation.name(), (String) field.get(obj));
                    return true;
                } else {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
