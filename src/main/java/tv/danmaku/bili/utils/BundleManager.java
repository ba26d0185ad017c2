/*
 * Saves selected public fields of an object across a saved-state Bundle, keeping the values in an
 * in-memory SparseArray rather than in the Bundle and mirroring them to a cache file. put() reads
 * the named fields by reflection, keys them by the name array's hash code, stores that key and the
 * names in the Bundle, and writes a copy to disk in the background. restore() uses the key from
 * the Bundle to fetch the values once and write them back into the fields. If the in-memory values
 * are gone, unserializeFromCacheFile() must run before restore() to reload them and re-key the
 * Bundle.
 */
package tv.danmaku.bili.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;

public class BundleManager {

    private static BundleManager _instance = null;

    public static BundleManager getInstance() {
        if (_instance == null)
            _instance = new BundleManager();

        return _instance;
    }

    /**
     * Takes a snapshot only when the Bundle has no key or its key is no longer held in memory;
     * otherwise the earlier values stay in place. clear() then drops every earlier entry. The key
     * is filedNames.hashCode(), which for an array is identity-based, so a new array holding the
     * same names gives a different key.
     */
    public void put(Context context, Bundle folder, Object object, String[] filedNames) {
        int key = folder.getInt(BUNDLE_KEY_BUNDLE_MANAGER_FILEDS_ARRAY_HASHCODE, 0);
        if (key == 0 || !contains(key)) {
            clear();
            putFiledsData(context, object, filedNames);

            folder.putInt(BUNDLE_KEY_BUNDLE_MANAGER_FILEDS_ARRAY_HASHCODE, filedNames.hashCode());
            folder.putStringArray(BUNDLE_KEY_BUNDLE_MANAGER_PREFIX + filedNames.hashCode(),
                    filedNames);
        }
    }

    /**
     * 从bundle中恢复object数据
     */
    public boolean restore(Bundle folder, Object object) {
        if (folder == null || object == null)
            return false;

        if (!folder.containsKey(BUNDLE_KEY_BUNDLE_MANAGER_FILEDS_ARRAY_HASHCODE))
            return false;

        int key = folder.getInt(BUNDLE_KEY_BUNDLE_MANAGER_FILEDS_ARRAY_HASHCODE);
        if (key == 0)
            return false;

        String[] filedNames = folder.getStringArray(
                BUNDLE_KEY_BUNDLE_MANAGER_PREFIX + key);
        Object[] objvalues = (Object[]) get(key);
        // The entry and its name array are removed before validation, so a snapshot can be
        // restored only once, even if the restore then fails.
        remove(key, folder);

        if (objvalues == null || filedNames == null || objvalues.length != filedNames.length)
            return false;

        if (filedNames.length <= 0)
            return false;

        Class clz = object.getClass();
        int count = 0;
        for (int i = 0; i < filedNames.length; ++i) {
            String filedName = filedNames[i];
            Object objvalue = objvalues[i];
            // A null value is left unassigned but still counts against the result, so any null
            // makes restore return false while the other fields are still applied.
            if (objvalue == null)
                continue;

            try {
                // getField finds public fields only, including inherited ones. A missing or
                // mistyped field is skipped silently and also makes the result false.
                Field field = clz.getField(filedName);
                field.setAccessible(true);
                field.set(object, objvalue);
                count++;
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            }
        }

        // True only when every named field was assigned.
        return count == filedNames.length ? true : false;
    }

    /**
     * Shared by put, restore and the file reload, and keyed by the field-name array hash stored in
     * the Bundle.
     */
    private SparseArray<Object> mObjectsArray = new SparseArray<Object>();

    private boolean contains(int key) {
        return mObjectsArray.indexOfKey(key) > -1;
    }

    private synchronized Object get(int key) {
        return mObjectsArray.get(key);
    }

    private synchronized void remove(int key, Bundle folder) {
        mObjectsArray.remove(key);
        folder.remove(BUNDLE_KEY_BUNDLE_MANAGER_PREFIX + key);
    }

    public synchronized void clear() {
        mObjectsArray.clear();
    }

    private synchronized void put(int key, Object object) {
        mObjectsArray.put(key, object);
    }

    private static final String BUNDLE_KEY_BUNDLE_MANAGER_FILEDS_ARRAY_HASHCODE = "bundle_key_bundle_manager_fileds_array_hashcode";
    private static final String BUNDLE_KEY_BUNDLE_MANAGER_PREFIX = "bundle_key_bundle_manager_fileds_";

    private void putFiledsData(Context context, Object object, String[] fieldNames) {
        // Slots for fields that cannot be read stay null, which later makes restore report
        // failure.
        Object[] resultArray = new Object[fieldNames.length];
        for (int i = 0; i < fieldNames.length; ++i) {
            String filedName = fieldNames[i];
            Class clz = object.getClass();
            try {
                Field field = clz.getField(filedName);
                Object objvalue = field.get(object);
                resultArray[i] = objvalue;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        put(fieldNames.hashCode(), resultArray);

        // The disk copy is written off the calling thread. serialize is synchronized on this
        // instance, so concurrent writes and the file reload run one at a time.
        serializeAsync(context, fieldNames.hashCode(), fieldNames, resultArray);
    }

    private void serializeAsync(final Context context, final int hashCode,
            final String[] fieldNames, final Object[] array) {
        new Thread("serializeAsync") {
            @Override
            public void run() { 
                serialize(context, hashCode, fieldNames, array);
            }
        }.start();       
    }

    private synchronized boolean serialize(Context context, int key, String[] fieldNames,
            Object[] array) {
        // Writing goes to a uniquely named temp file with a nanoTime suffix, which is renamed over
        // the cache file only after a full write. A failed write therefore never leaves a partial
        // cache file.
        File file = getTempCacheFile(context);
        if (file.exists())
            file.delete();

        FileOutputStream fop = null;
        ObjectOutputStream out = null;
        boolean success = false;
        try {
            fop = new FileOutputStream(file);
            out = new ObjectOutputStream(fop);
            // The file layout is an int key, then the String[] names, then the Object[] values,
            // and unserializeFromCacheFile reads them back in the same order. A value that is not
            // Serializable makes writeObject throw an IOException, so the temp file is deleted and
            // no cache is written.
            out.writeInt(key);
            out.writeObject(fieldNames);
            out.writeObject(array);
            success = true;
        } catch (IOException e) {
        } finally {
            closeQuietly(out);
            closeQuietly(fop);
        }

        if (success) {
            File saveFile = getCacheFile(context);
            if (saveFile.exists())
                saveFile.delete();

            success = file.renameTo(saveFile);
        }
        if (!success)
            file.delete();
        return success;
    }

    public synchronized boolean unserializeFromCacheFile(Context context, Bundle folder) {
        File file = getCacheFile(context);
        if (!file.exists())
            return false;

        // A cache file older than CACHE_DUR__OBJECTS_ARRAY_DATA is deleted and ignored. A
        // modification time in the future gives a negative age and is accepted.
        final long lastModifiedTime = file.lastModified();
        final long durTime = System.currentTimeMillis() - lastModifiedTime;
        if (durTime > CACHE_DUR__OBJECTS_ARRAY_DATA) {
            file.delete();
            return false;
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        int key = 0;
        String[] fieldNames = null;
        Object[] arrayObjects = null;
        boolean success = false;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            key = ois.readInt();
            fieldNames = (String[]) ois.readObject();
            arrayObjects = (Object[]) ois.readObject();
            success = true;
        } catch (ClassNotFoundException e) {
        }
        catch (EOFException e) {}
        catch (FileNotFoundException e) {
        }
        catch (StreamCorruptedException e) {
        }
        catch (IOException e) {
        } finally {
            closeQuietly(fis);
            closeQuietly(ois);
        }

        // On success the values go back into memory and the Bundle is re-keyed, so a following
        // restore() finds them. The file itself is kept.
        if (!success || arrayObjects == null)
            return false;

        put(key, arrayObjects);

        folder.putInt(BUNDLE_KEY_BUNDLE_MANAGER_FILEDS_ARRAY_HASHCODE, key);
        folder.putStringArray(BUNDLE_KEY_BUNDLE_MANAGER_PREFIX + key,
                fieldNames);

        return true;
    }

    /**
     * 20 × 60 × 60 × 1000 = 72,000,000 ms, small enough that the int arithmetic does not overflow
     * before widening to long.
     */
    private static final long CACHE_DUR__OBJECTS_ARRAY_DATA = 20 * 60 * 60 * 1000; // 20 hours

    private File getTempCacheFile(Context context) {
        return new File(context.getCacheDir(), ".objects." + System.nanoTime() + ".tmp");
    }

    private File getCacheFile(Context context) {
        return new File(context.getCacheDir(), ".objects.cache");
    }

    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            }
            catch (IOException e) {
            }
        }
    }
}
