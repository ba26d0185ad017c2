/*
 * Each read takes the value from getAll() and branches on its runtime type, so a key stored as an
 * int, long, boolean or string can be read by any opt method, and a type that does not fit yields
 * the default instead of an exception. The int-resource overloads resolve the key through the
 * application context and then call the string versions. Writes use apply(), so they reach memory
 * at once and disk later.
 */
package tv.danmaku.bili.activities.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one SharedPreferences file. Integers and booleans are also read from their
 * text form, as list and edit preferences store them; setInteger writes the decimal text, so a
 * ListPreference on the same key keeps working.
 */
public class SharedPreferencesHelper {
    private final Context mApplicationContext;
    private final SharedPreferences mSharedPreferences;

    public SharedPreferencesHelper(Activity activity, String name) {
        this((Context) activity, name);
    }

    public SharedPreferencesHelper(Context context, String name) {
        this(context, context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public SharedPreferencesHelper(Context context, SharedPreferences sharedPreferences) {
        // Keeps the application context, which outlives an Activity passed in. The fallback covers
        // a context whose getApplicationContext() returns null.
        mApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSharedPreferences = sharedPreferences;
    }

    public final Context getApplicationContext() {
        return mApplicationContext;
    }

    public final SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    private String key(int keyResId) {
        return mApplicationContext.getString(keyResId);
    }

    public String optString(String key, String defValue) {
        Object value = mSharedPreferences.getAll().get(key);
        // Any stored type is turned into text: an int 5 gives "5" and a boolean true gives "true".
        return value == null ? defValue : value.toString();
    }

    public String optString(int keyResId, String defValue) {
        return optString(key(keyResId), defValue);
    }

    public int optInteger(String key, int defValue) {
        Object value = mSharedPreferences.getAll().get(key);
        // Numbers are narrowed by intValue(), so a stored 2.7f gives 2.
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                // Surrounding blanks are ignored, so " 42 " gives 42. Text such as "abc" or ""
                // falls back to defValue.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    public int optInteger(int keyResId, int defValue) {
        return optInteger(key(keyResId), defValue);
    }

    public boolean optBoolean(String key, boolean defValue) {
        Object value = mSharedPreferences.getAll().get(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Only true or false in any case, "1" and "0" are understood. "yes", or a stored int
            // 1, gives defValue.
            if (text.equalsIgnoreCase("true") || text.equals("1"))
                return true;
            if (text.equalsIgnoreCase("false") || text.equals("0"))
                return false;
        }
        return defValue;
    }

    public boolean optBoolean(int keyResId, boolean defValue) {
        return optBoolean(key(keyResId), defValue);
    }

    public void setString(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public void setInteger(String key, int value) {
        // Stored as text, so 3 becomes "3", which optInteger parses back.
        mSharedPreferences.edit().putString(key, String.valueOf(value)).apply();
    }

    public void setBoolean(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }
}
