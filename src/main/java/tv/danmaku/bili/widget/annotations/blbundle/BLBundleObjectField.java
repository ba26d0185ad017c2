/*
 * Maps a single annotated object field of a BLBundle to and from a nested JSON object, or a Bundle
 * Parcelable, under the key given by name(). Each static method of Access looks up this annotation
 * on a reflected Field and returns false if it is absent; otherwise it forces access and copies
 * one way. Reading JSON builds a fresh JSONParcelable of the field's declared type and fills it
 * from the nested object. Writing JSON needs a JSONParcelable value and writing a Bundle needs a
 * Parcelable one; in other cases the key is cleared. Absent input sets the field from
 * getDefaultValue, and reflective failures are rethrown as RuntimeException.
 */
package tv.danmaku.bili.widget.annotations.blbundle;

import android.os.Bundle;
import android.os.Parcelable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.JSONParcelable;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BLBundleObjectField {
    String name();

    /**
     * True by default; false makes a missing value produce a new instance of the field's declared
     * type instead of null.
     */
    boolean nullAsDefValue() default true;

    public static class Access {

        /**
         * Class.newInstance needs a no-arg constructor on the declared field type; an interface or
         * abstract type throws InstantiationException, which callers wrap in RuntimeException.
         */
        private static Object getDefaultValue(Field field, BLBundleObjectField fieldAnnotation)
                throws InstantiationException, IllegalAccessException {
            return fieldAnnotation.nullAsDefValue() ? null : field.getType().newInstance();
        }

        public static boolean readFromJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject)
                throws JSONException {
            final Class<?> fieldClass = field.getType();
            final BLBundleObjectField fieldAnnotation = field
                    .getAnnotation(BLBundleObjectField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    Object jField = jObject.opt(fieldAnnotation.name());
                    // The value must be a JSON object and the field's declared type a
                    // JSONParcelable, since the next line instantiates that declared type;
                    // anything else, including a missing key or a JSON null, gives the default.
                    if (jField != null && jField instanceof JSONObject
                            && JSONParcelable.class.isAssignableFrom(fieldClass)) {
                        // The new object is filled before it is set, so if readFromJSONObject
                        // throws, obj keeps its old value.
                        final JSONParcelable fieldObject = (JSONParcelable) fieldClass.newInstance();
                        fieldObject.readFromJSONObject((JSONObject) jField);
                        field.set(obj, fieldObject);
                    } else {
                        field.set(obj, getDefaultValue(field, fieldAnnotation));
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            }
        }

        public static boolean writeToJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject)
                throws JSONException {
            final Class<?> fieldClass = field.getType();
            final BLBundleObjectField fieldAnnotation = field
                    .getAnnotation(BLBundleObjectField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    Object fieldObject = field.get(obj);
                    // The declared type is checked as well, so a JSONParcelable held in a field
                    // declared as Object is not written, and its key is removed instead.
                    if (fieldObject != null && fieldObject instanceof JSONParcelable
                            && JSONParcelable.class.isAssignableFrom(fieldClass)) {
                        // The value writes itself into a fresh JSONObject, which is nested under
                        // the key and replaces anything already there.
                        final JSONObject jField = new JSONObject();
                        ((JSONParcelable) fieldObject).writeToJSONObject(jField);
                        jObject.put(fieldAnnotation.name(), jField);
                    } else {
                        // Any entry of that name is removed from jObject here, and the field on
                        // obj is left as it is.
                        jObject.put(fieldAnnotation.name(), null);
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

        public static boolean readFromBundleIfNeed(BLBundle obj, Field field, Bundle bundle) {
            final BLBundleObjectField fieldAnnotation = field
                    .getAnnotation(BLBundleObjectField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    // getParcelable returns null both for a missing key and for the null mapping
                    // that writeToBundleIfNeed stores, so both give the default.
                    Parcelable fieldObject = bundle.getParcelable(fieldAnnotation.name());
                    if (fieldObject == null) {
                        field.set(obj, getDefaultValue(field, fieldAnnotation));
                    } else {
                        // The Parcelable is set as it is; if it is not an instance of the field
                        // type, field.set throws IllegalArgumentException, which is rethrown as
                        // RuntimeException.
                        field.set(obj, fieldObject);
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            }
        }

        public static boolean writeToBundleIfNeed(BLBundle obj, Field field, Bundle bundle) {
            final Class<?> fieldClass = field.getType();
            final BLBundleObjectField fieldAnnotation = field
                    .getAnnotation(BLBundleObjectField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    final Object fieldObject = field.get(obj);
                    // Only Parcelable is required here, not JSONParcelable, so the Bundle path
                    // writes values that the JSON path skips.
                    if (fieldObject != null && fieldObject instanceof Parcelable
                            && Parcelable.class.isAssignableFrom(fieldClass)) {
                        bundle.putParcelable(fieldAnnotation.name(), (Parcelable) fieldObject);
                    } else {
                        // A null mapping is stored under the key rather than the key being
                        // removed.
                        bundle.putParcelable(fieldAnnotation.name(), null);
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

    }
}
