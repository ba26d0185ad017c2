/*
 * Stores collections in a JSONObject under a key as a JSONArray holding one JSONObject per element
 * or entry, and reads them back. JSONParcelable lists use each element's own write and read
 * methods. Plain lists key element i by the string of i. Bundles give each entry a one-key object
 * named after its bundle key. Readers take the array with optJSONArray, so an absent or non-array
 * key yields the container passed in, or null, untouched. Bundle reading hands every value to
 * putObjectToBundle, which picks a typed put method through getClass.
 */
package tv.danmaku.android.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParcelableHelper {

    /**
     * @see #readArrayListFromJSONObject(JSONObject, String)
     */
    public static <T extends JSONParcelable> ArrayList<T> readArrayListFromJSONObject(JSONObject jsonObject,
                                                                                      String key, Class<T> klass, ArrayList<T> ts) throws JSONException {
        // Results are appended to ts when one is given, so several keys can fill one list; an
        // absent key returns ts as it was, possibly null.
        JSONArray jsonArray = jsonObject.optJSONArray(key);
        if (jsonArray == null)
            return ts;
        T t;
        int i;
        int length;
        JSONObject obj;
        if (ts == null)
            ts = new ArrayList<T>();
        try {
            length = jsonArray.length();
            if (length <= 0)
                return ts;
            i = 0;
            for (; i < length; i++) {
                obj = jsonArray.optJSONObject(i);
                // klass needs an accessible no-argument constructor; if newInstance fails, the
                // catches below log it and return the elements read so far. A non-object element
                // reaches readFromJSONObject as null.
                t = klass.newInstance();
                t.readFromJSONObject(obj);
                ts.add(t);
            }
            return ts;
        } catch (InstantiationException e) {
            DebugLog.printStackTrace(e);
            return ts;
        } catch (IllegalAccessException e) {
            DebugLog.printStackTrace(e);
            return ts;
        }
    }

    public static <T extends JSONParcelable> void writeArrayListToJSONObject(JSONObject jsonObject,
                                                                             String key, ArrayList<T> ts) throws JSONException {
        // A null list writes nothing, leaving the key absent. Example: two elements become key:
        // [{...},{...}], each object filled by its element.
        if (ts != null) {
            JSONObject obj;
            JSONArray jsonArray = new JSONArray();
            for (T i : ts) {
                obj = new JSONObject();
                i.writeToJSONObject(obj);
                jsonArray.put(obj);
            }
            jsonObject.put(key, jsonArray);
        }
    }

    /**
     * 第i个元素从数组第i个对象的键 String.valueOf(i) 中读取
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> readArrayListFromJSONObject(JSONObject jsonObject,
                                                               String key) throws JSONException {
        // Unlike the typed overload, an absent key returns null instead of a supplied list.
        JSONArray jsonArray = jsonObject.optJSONArray(key);
        if (jsonArray == null)
            return null;
        ArrayList<T> ts = null;
        int i;
        int length;
        JSONObject obj;
        if (ts == null)
            ts = new ArrayList<T>();
        try {
            length = jsonArray.length();
            i = 0;
            for (; i < length; i++) {
                obj = jsonArray.optJSONObject(i);
                // Element i is read from key "i" of the i-th object, so [{"0":"a"},{"1":"b"}]
                // gives [a, b], and a missing key adds null. A non-object element leaves obj null;
                // the resulting exception is caught below and the partial list is returned.
                ts.add((T) obj.opt(String.valueOf(i)));
            }
            return ts;
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
            return ts;
        }
    }

    public static <T extends List<?>> void writeArrayListToJSONObject(JSONObject jsonObject,
                                                                      String key, T ts) throws JSONException {
        if (ts != null) {
            JSONArray jsonArray = new JSONArray();
            JSONObject obj;
            for (int i = 0; i < ts.size(); i++) {
                obj = new JSONObject();
                Object j = ts.get(i);
                // Example: ["a", 5] becomes key: [{"0":"a"},{"1":5}], the layout the reader above
                // expects; a nested list is written recursively as another such array under its
                // index.
                if (j instanceof List<?>)
                    writeArrayListToJSONObject(obj, String.valueOf(i), (List<?>) j);
                else
                    obj.put(String.valueOf(i), j);
                jsonArray.put(obj);
            }
            jsonObject.put(key, jsonArray);
        }
    }

    public static String toJSONString(JSONParcelable jsonParcelable) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonParcelable.writeToJSONObject(jsonObject);
        return jsonObject.toString();
    }

    public static Class<?> getClass(Object object) {
        // String is tested before CharSequence because every String is also a CharSequence. Boxed
        // numbers map to primitive classes, so Integer gives int.class, and null or any other type
        // gives Object.class.
        return object instanceof Double ? double.class : object instanceof Long ? long.class : object instanceof Float ? float.class : object instanceof Integer ? int.class : object instanceof Short ? short.class : object instanceof Character ? char.class : object instanceof Byte ? byte.class : object instanceof Boolean ? boolean.class : object instanceof String ? String.class : object instanceof CharSequence ? CharSequence.class : Object.class;
    }

    public static Bundle readBundleFromJSONObject(JSONObject jsonObject, String key,
                                                  Bundle bundle) throws JSONException {
        // An absent key returns bundle as given, possibly null; a supplied bundle is filled in
        // place.
        JSONArray jsonArray = jsonObject.optJSONArray(key);
        if (jsonArray == null)
            return bundle;
        int i;
        int length;
        JSONObject obj;
        if (bundle == null)
            bundle = new Bundle();
        try {
            length = jsonArray.length();
            i = 0;
            for (; i < length; i++) {
                obj = jsonArray.optJSONObject(i);
                // Every key of every object is copied, so a repeated key in a later object
                // replaces the earlier value.
                Iterator<?> entryKeys = obj.keys();
                while (entryKeys.hasNext()) {
                    String k = (String) entryKeys.next();
                    Object v = obj.opt(k);
                    putObjectToBundle(bundle, k, v);
                }
            }
            return bundle;
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
            return bundle;
        }
    }

    private static void putObjectToBundle(Bundle bundle, String k, Object v) {
        // Null values are skipped and leave no entry.
        if (v == null) {
            return;
        }
        boolean isArray = false;
        Class<?> type = null;
        if (v.getClass().isArray()) {
            isArray = true;
            Object[] array = (Object[]) v;
            if (array.length <= 0) {
                return;
            }
            type = getClass(array[0]);
        } else {
            type = getClass(v);
        }

        // A value whose type matches no branch, such as a nested JSONObject, a JSONArray or
        // JSONObject.NULL, falls through every test and is dropped without notice.
        if (type == double.class) {
            if (isArray) {
                bundle.putDoubleArray(k, (double[]) v);
            } else {
                bundle.putDouble(k, (Double) v);
            }
        } else if (type == long.class) {
            if (isArray) {
                bundle.putLongArray(k, (long[]) v);
            } else {
                bundle.putLong(k, (Long) v);
            }
        } else if (type == float.class) {
            if (isArray) {
                bundle.putFloatArray(k, (float[]) v);
            } else {
                bundle.putFloat(k, (Float) v);
            }
        } else if (type == int.class) {
            if (isArray) {
                bundle.putIntArray(k, (int[]) v);
            } else {
                bundle.putInt(k, (Integer) v);
            }
        } else if (type == short.class) {
            if (isArray) {
                bundle.putShortArray(k, (short[]) v);
            } else {
                bundle.putShort(k, (Short) v);
            }
        } else if (type == char.class) {
            if (isArray) {
                bundle.putCharArray(k, (char[]) v);
            } else {
                bundle.putChar(k, (Character) v);
            }
        } else if (type == byte.class) {
            if (isArray) {
                bundle.putByteArray(k, (byte[]) v);
            } else {
                bundle.putByte(k, (Byte) v);
            }
        } else if (type == boolean.class) {
            if (isArray) {
                bundle.putBooleanArray(k, (boolean[]) v);
            } else {
                bundle.putBoolean(k, (Boolean) v);
            }
        } else if (type == String.class) {
            if (isArray) {
                bundle.putStringArray(k, (String[]) v);
            } else {
                bundle.putString(k, (String) v);
            }
        } else if (type == CharSequence.class) {
            if (isArray) {
                bundle.putCharSequenceArray(k, (CharSequence[]) v);
            } else {
                bundle.putCharSequence(k, (CharSequence) v);
            }
        }
    }

    public static void writeBundleToJSONObject(JSONObject jsonObject, String key,
                                               Bundle bundle) throws JSONException {
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            JSONArray jsonArray = new JSONArray();
            JSONObject entryObject;
            // Each entry becomes its own one-key object, so {a=1, b="x"} gives key:
            // [{"a":1},{"b":"x"}], in keySet order.
            for (String k : keys) {
                Object v = bundle.get(k);
                entryObject = new JSONObject();
                if (v instanceof List) {
                    List<?> list = (List<?>) v;
                    // Empty lists are skipped, so their keys are missing after a round trip.
                    if (list.isEmpty()) {
                        continue;
                    }
                    // Only the first element decides which typed getter refetches the list. The
                    // list is then nested under k as index-keyed objects, such as k: [{"0":"x"}],
                    // a JSONArray that putObjectToBundle matches to no branch when it is read
                    // back.
                    Object firstElement = list.get(0);
                    if (firstElement instanceof String) {
                        writeArrayListToJSONObject(entryObject, k, bundle.getStringArrayList(k));
                    } else if (firstElement instanceof Integer) {
                        writeArrayListToJSONObject(entryObject, k, bundle.getIntegerArrayList(k));
                    } else if (firstElement instanceof CharSequence) {
                        writeArrayListToJSONObject(entryObject, k, bundle.getCharSequenceArrayList(k));
                    } else {
                        writeArrayListToJSONObject(entryObject, k, (List<?>) bundle.getParcelableArrayList(k));
                    }
                } else {
                    entryObject.put(k, v);
                }
                jsonArray.put(entryObject);
            }
            // The array is attached only after all entries are built, so an exception from put
            // inside the loop leaves jsonObject without this key.
            jsonObject.put(key, jsonArray);
        }
    }

}
