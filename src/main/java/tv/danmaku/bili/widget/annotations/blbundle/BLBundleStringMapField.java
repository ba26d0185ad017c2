/*
 * Maps an annotated field holding a String-to-String map to and from a nested JSON object, or a
 * nested Bundle, under the key given by name(). Each Access method looks up this annotation on a
 * reflected Field and returns false if it is absent; otherwise it forces access and copies one
 * way. Whenever input is present, reading builds a new HashMap, so the field's declared type must
 * be one a HashMap can be assigned to, such as Map or HashMap. Writing only needs the declared
 * type to be a Map. Missing input sets the field from getDefaultValue, and reflective failures are
 * rethrown as RuntimeException.
 */
package tv.danmaku.bili.widget.annotations.blbundle;

import android.os.Bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BLBundleStringMapField {
    String name();

    /**
     * When false, missing input gives a new instance of the declared type; a field declared as the
     * interface Map then fails, because Class.newInstance cannot instantiate an interface.
     */
    boolean nullAsDefValue() default true;

    public static class Access {

        private static Object getDefaultValue(Field field, BLBundleStringMapField fieldAnnotation)
                throws InstantiationException, IllegalAccessException {
            // e.g. a HashMap field with nullAsDefValue false gets an empty HashMap when the key is
            // missing.
            return fieldAnnotation.nullAsDefValue() ? null : field.getType().newInstance();
        }

        public static boolean readFromJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject)
                throws JSONException {
            final Class<?> fieldClass = field.getType();
            final BLBundleStringMapField fieldAnnotation = field
                    .getAnnotation(BLBundleStringMapField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    Object jField = jObject.opt(fieldAnnotation.name());
                    // isAssignableFrom(HashMap.class) asks whether a HashMap fits the field, the
                    // reverse of the Map check in the write methods; a field declared as TreeMap
                    // fails it and gets the default.
                    if (jField != null && jField instanceof JSONObject
                            && fieldClass.isAssignableFrom(HashMap.class)) {
                        final HashMap<String, String> fieldObject = new HashMap<String, String>();
                        final JSONObject jsonField = (JSONObject) jField;
                        // JSON keys are unique, so each is copied once with no duplicates; the
                        // HashMap does not keep the JSON key order.
                        final Iterator<String> iterator = jsonField.keys();
                        while (iterator.hasNext()) {
                            final String name = iterator.next();
                            // optString turns non-string values into text, so {"a":1} yields the
                            // entry a -> "1".
                            fieldObject.put(name, jsonField.optString(name));
                        }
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
            final BLBundleStringMapField fieldAnnotation = field
                    .getAnnotation(BLBundleStringMapField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    final Object fieldObject = field.get(obj);
                    // A null field, or a declared type that is not a Map, takes the else branch.
                    if (fieldObject != null && Map.class.isAssignableFrom(fieldClass)) {
                        final JSONObject jField = new JSONObject();
                        @SuppressWarnings("unchecked")
                        final Map<String, String> fieldMapObject = (Map<String, String>) fieldObject;
                        for (Map.Entry<String, String> entry : fieldMapObject.entrySet()) {
                            // An entry with a null value is put as null, which org.json treats as
                            // removing the key, so it is absent from the written object.
                            jField.put(entry.getKey(), entry.getValue());
                        }
                        jObject.put(fieldAnnotation.name(), jField);
                    } else {
                        field.set(obj, null);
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
            final Class<?> fieldClass = field.getType();
            final BLBundleStringMapField fieldAnnotation = field
                    .getAnnotation(BLBundleStringMapField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    // getBundle returns null for a missing key and for the null mapping that
                    // writeToBundleIfNeed stores, and both give the default.
                    final Bundle fieldObject = bundle.getBundle(fieldAnnotation.name());
                    if (fieldObject != null && fieldClass.isAssignableFrom(HashMap.class)) {
                        final Map<String, String> map = new HashMap<String, String>();
                        for (String key : fieldObject.keySet()) {
                            // getString returns null for a value that is not a String, so such a
                            // key maps to null rather than being skipped.
                            final String value = fieldObject.getString(key);
                            map.put(key, value);
                        }
                        field.set(obj, map);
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

        public static boolean writeToBundleIfNeed(BLBundle obj, Field field, Bundle bundle) {
            final Class<?> fieldClass = field.getType();
            final BLBundleStringMapField fieldAnnotation = field
                    .getAnnotation(BLBundleStringMapField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    final Object fieldObject = field.get(obj);
                    if (fieldObject != null && Map.class.isAssignableFrom(fieldClass)) {
                        // Each map entry becomes a string entry of a nested Bundle, the form
                        // readFromBundleIfNeed expects; e.g. {a=1, b=2} is stored as a Bundle
                        // holding two strings under the key.
                        final Bundle bundleField = new Bundle();
                        @SuppressWarnings("unchecked")
                        final Map<String, String> fieldMapObject = (Map<String, String>) fieldObject;
                        for (Map.Entry<String, String> entry : fieldMapObject.entrySet()) {
                            bundleField.putString(entry.getKey(), entry.getValue());
                        }
                        bundle.putBundle(fieldAnnotation.name(), bundleField);
                    } else {
                        // Stores a null mapping under the key, which reading turns into the
                        // default.
                        bundle.putBundle(fieldAnnotation.name(), null);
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
