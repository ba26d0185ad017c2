/*
 * Maps an annotated array field of a BLBundle to and from a JSON array, or an Android Bundle
 * parcelable array, under the key given by name(). The nested Access class holds four static
 * reflective routines. Each looks up this annotation on the given Field and returns false at once
 * if it is absent; otherwise it forces access and copies the value in one direction. Reading from
 * JSON rebuilds JSONParcelable elements from JSON objects, while writing to JSON or to a Bundle
 * needs the first element to be a JSONParcelable and otherwise clears the key. Missing or empty
 * input sets the field from getDefaultValue, and reflective failures are rethrown wrapped in
 * RuntimeException.
 */
package tv.danmaku.bili.widget.annotations.blbundle;

import android.os.Bundle;
import android.os.Parcelable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.JSONParcelable;
import tv.danmaku.android.util.JSONParcelableHelper;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BLBundleObjectArrayField {
    /**
     * Key used in both the JSON object and the Bundle; the read and write of a round trip must use
     * the same name.
     */
    String name();

    /**
     * When true (the default), absent or empty input leaves the field null; when false, the field
     * gets a new instance of its declared type from getDefaultValue.
     */
    boolean nullAsDefValue() default true;

    /**
     * Stateless helpers; each takes the target object, the reflected Field and the source or
     * destination, and returns true only if the field carries this annotation.
     */
    public static class Access {

        /**
         * The result is null, or a fresh instance made by Class.newInstance on the field's
         * declared type, which needs an accessible no-arg constructor; InstantiationException and
         * IllegalAccessException go to the callers, which wrap them in RuntimeException.
         */
        private static Object getDefaultValue(Field field, BLBundleObjectArrayField fieldAnnotation)
                throws InstantiationException, IllegalAccessException {
            return fieldAnnotation.nullAsDefValue() ? null : field.getType().newInstance();
        }

        public static boolean readFromJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject)
                throws JSONException {
            final Class<?> fieldClass = field.getType();
            final BLBundleObjectArrayField fieldAnnotation = field
                    .getAnnotation(BLBundleObjectArrayField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    // opt returns null for a missing key, so a missing key falls to the default
                    // branch below.
                    Object jField = jObject.opt(fieldAnnotation.name());
                    if (jField != null && jField instanceof JSONArray
                            && ((JSONArray) jField).length() > 0
                            && fieldClass.isArray()) {
                        final JSONArray jsonField = (JSONArray) jField;
                        final int length = jsonField.length();
                        final Class<?> componentClass = fieldClass.getComponentType();
                        // Array.newInstance creates an array of the field's exact component type,
                        // so field.set below accepts it; e.g. a Foo[] field and a JSON array of 3
                        // entries give a Foo[3].
                        final Object[] fieldObjects = (Object[]) Array.newInstance(componentClass, length);
                        for (int i = 0; i < length; ++i) {
                            // A JSON object is read into a new instance of a JSONParcelable
                            // component type, as writeToJSONObjectIfNeed wrote it. Other values
                            // are stored as opt returns them, and one that is not an instance of
                            // the component type throws ArrayStoreException.
                            Object element = jsonField.opt(i);
                            if (element instanceof JSONObject
                                    && JSONParcelable.class.isAssignableFrom(componentClass)) {
                                // The component type needs a no-arg constructor; a newInstance
                                // failure surfaces as RuntimeException before the field is
                                // touched.
                                final JSONParcelable fieldObject = (JSONParcelable) componentClass.newInstance();
                                fieldObject.readFromJSONObject((JSONObject) element);
                                element = fieldObject;
                            }
                            fieldObjects[i] = element;
                        }
                        // The array is stored only after every element has been converted, so a
                        // JSONException or other failure inside the loop leaves the field's old
                        // value in place.
                        field.set(obj, fieldObjects);
                        return true;
                    } else {
                        // Reached for a missing key, a value that is not a JSONArray (a JSON null
                        // included), an empty array, or a field not declared as an array type.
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
            final BLBundleObjectArrayField fieldAnnotation = field
                    .getAnnotation(BLBundleObjectArrayField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    // The cast needs the field to hold an object array; a primitive array such as
                    // int[] throws ClassCastException, which is not caught here.
                    Object[] fieldObjects = (Object[]) field.get(obj);
                    // Only element 0 is tested for JSONParcelable; later elements are cast unchecked.
                    if (fieldObjects != null && fieldClass.isArray() && fieldObjects.length > 0
                            && (fieldObjects[0] instanceof JSONParcelable)
                            && JSONParcelable.class.isAssignableFrom(fieldObjects[0].getClass())) {
                        // Arrays.asList wraps the array and the ArrayList constructor copies it,
                        // so the list handed to the helper is separate from the field's array.
                        @SuppressWarnings({ "unchecked", "rawtypes" })
                        final ArrayList<JSONParcelable> elements = new ArrayList(Arrays.asList(fieldObjects));
                        JSONParcelableHelper.writeArrayListToJSONObject(jObject, fieldAnnotation.name(), elements);
                    } else {
                        // On this path any entry of that name is removed from jObject, and the
                        // field on obj is left as it is.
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
            final BLBundleObjectArrayField fieldAnnotation = field
                    .getAnnotation(BLBundleObjectArrayField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    // getParcelableArray returns null for a missing key and also for the null that
                    // writeToBundleIfNeed stores when it has nothing to write, so both cases take
                    // the default branch.
                    Object[] fieldObjects = bundle.getParcelableArray(fieldAnnotation.name());
                    if (fieldObjects != null && fieldObjects.length > 0) {
                        final int length = fieldObjects.length;
                        // The Bundle may hand back a plain Parcelable[], which cannot be set on a
                        // field of a narrower array type, so a new array of the field's component
                        // type is made; e.g. a Foo[] field and 2 stored items give a Foo[2]. The
                        // field must be an array type, since getComponentType returns null
                        // otherwise and Array.newInstance then throws NullPointerException.
                        final Object dstObj = Array.newInstance(field.getType()
                                .getComponentType(), length);
                        // System.arraycopy checks each element against the component type and
                        // throws ArrayStoreException, not caught here, if one does not fit.
                        System.arraycopy(fieldObjects, 0, dstObj, 0, length);
                        field.set(obj, dstObj);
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
            final BLBundleObjectArrayField fieldAnnotation = field
                    .getAnnotation(BLBundleObjectArrayField.class);
            try {
                if (fieldAnnotation != null) {
                    field.setAccessible(true);
                    Object[] fieldObjects = (Object[]) field.get(obj);
                    if (fieldObjects != null && fieldClass.isArray() && fieldObjects.length > 0
                            && (fieldObjects[0] instanceof JSONParcelable)
                            && JSONParcelable.class.isAssignableFrom(fieldObjects[0].getClass())) {
                        // The cast needs the array object itself to be a Parcelable[] or a subtype
                        // of it, such as Foo[] where Foo implements Parcelable; otherwise
                        // ClassCastException is thrown and not caught.
                        bundle.putParcelableArray(fieldAnnotation.name(), (Parcelable[]) fieldObjects);
                    } else {
                        // Stores a null mapping under the key rather than removing it;
                        // readFromBundleIfNeed reads that back as the default value.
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
