/*
 * Writes string, int and boolean-as-text values into a named SharedPreferences through
 * SharedPreferencesHelper, then checks that optInteger and optBoolean parse text, accept a stored
 * int, and fall back to the default for unparsable or absent keys, and that setInteger writes
 * text.
 */
package tv.danmaku.bili.activities.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** List preferences keep numbers as text; the helper reads and writes them so. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedPreferencesHelperTest {

    @Test
    public void integersAndBooleansReadFromText() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context, "prefs_test");
        SharedPreferences sp = helper.getSharedPreferences();
        // commit writes synchronously, so every value is in place before the helper reads it.
        sp.edit().putString("media_source", "200").putString("broken", "fast").putInt("plain", 3)
                .putString("flag", "true").commit();

        assertEquals(200, helper.optInteger("media_source", 0));
        assertEquals(3, helper.optInteger("plain", 0));
        // "fast" does not parse as a number, so the default of -1 comes back instead of an
        // exception.
        assertEquals(-1, helper.optInteger("broken", -1));
        assertEquals(7, helper.optInteger("absent", 7));
        assertTrue(helper.optBoolean("flag", false));

        // written as text, so a ListPreference on the key still reads it
        helper.setInteger("media_source", 100);
        assertEquals("100", sp.getString("media_source", null));
    }
}
