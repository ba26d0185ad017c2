/*
 * Builds BiliPreferencesActivity under Robolectric and works its preferences the way the UI would:
 * tap goes through the root adapter's item click, and choose goes through the change listener.
 * After each choice the test reads the setting back through
 * PlayerStrategy.createParamsFromPreferences, Choose3rdPlayerPrefBinder or
 * VideoDownloadEnvironmentManager rather than from the widgets. Results from the player picker and
 * the folder picker are fed back with receiveResult. The second test passes a screen key to
 * createIntent and checks that the nested screen's dialog is showing.
 */
package tv.danmaku.bili.activities.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuEnginePrefBinder;
import tv.danmaku.bili.activities.preferences.binders.download.DownloadStoragePrefBinder2;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironmentManager;
import tv.danmaku.bili.widget.RadioButtonPreference;
import tv.danmaku.bili.widget.RadioGroupPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: what is chosen there is what the player and the download code read; it
 * opens at the sub-screen its extra names.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Supplies a real directory to serve as the custom download folder; it is deleted after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** taps a row of the screen, as the list does */
    private static void tap(BiliPreferencesActivity screen, Preference pref) {
        // Finds the preference's position in the root adapter by identity and fires onItemClick at
        // that position, so the screen's own click handling runs; a preference with no row fails
        // with AssertionError.
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                screen.getPreferenceScreen().onItemClick(null, null, i, 0);
                return;
            }
        }
        throw new AssertionError("no row for " + pref);
    }

    /** picks an entry of a list preference, as its dialog does */
    private static void choose(ListPreference pref, String value) {
        // Mirrors the dialog: the value is stored only when the change listener accepts it. The
        // preference must have a listener set, or this call throws NullPointerException.
        if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
            pref.setValue(value);
        }
    }

    @Test
    public void choicesOnTheScreenAreWhatThePlayerAndTheDownloadsRead() throws Exception {
        BiliPreferencesActivity screen = Robolectric.buildActivity(BiliPreferencesActivity.class).setup().get();
        Context context = screen.getApplicationContext();
        RadioGroupPreference playMode = (RadioGroupPreference) screen.findPreference(context.getString(R.string.pref_key_choose_play_mode));
        // Before anything is tapped, the params built from preferences carry the default play
        // mode.
        assertEquals(PlayerStrategy.getDefaultPlayMode(), PlayerStrategy.createParamsFromPreferences(context).mPlayMode);

        // The radio value 11 that is tapped comes back unchanged as mPlayMode, so the stored radio
        // value is the mode the player reads.
        RadioButtonPreference ijk = playMode.findByRadioValue(11);
        tap(screen, ijk);
        assertTrue(ijk.isChecked());
        assertEquals(11, PlayerStrategy.createParamsFromPreferences(context).mPlayMode);

        // the third-party player: the picker's choice is the player the player code starts
        tap(screen, playMode.findByRadioValue(5));
        // Value 5 does not just store a mode: it starts an activity picker for a result, and the
        // component returned in that result is what getPrefValue reports afterwards.
        Intent pickPlayer = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pickPlayer.getAction());
        android.content.ComponentName vlc = new android.content.ComponentName("org.example.vlc", "org.example.vlc.PlayerActivity");
        shadowOf(screen).receiveResult(pickPlayer, Activity.RESULT_OK, new Intent().setComponent(vlc));
        assertEquals(5, PlayerStrategy.createParamsFromPreferences(context).mPlayMode);
        assertEquals(vlc, tv.danmaku.bili.activities.preferences.binders.Choose3rdPlayerPrefBinder.getPrefValue(context,
                BiliPreferences.getDefaultSharedPreferences(context)));

        ListPreference engine = (ListPreference) screen.findPreference(DanmakuEnginePrefBinder.getPrefKey(context));
        choose(engine, "2");
        // After value "2" is chosen, the summary switches to the DFM engine text and the player
        // params carry engine 2.
        assertEquals(context.getString(R.string.pref_summary_danmaku_engine_dfm), engine.getSummary().toString());
        assertEquals(2, PlayerStrategy.createParamsFromPreferences(context).mDanmakuEngine);

        // the custom folder: without one yet, a folder picker is asked; its answer is the folder
        ListPreference storage = (ListPreference) screen.findPreference(DownloadStoragePrefBinder2.getPrefKey(context));
        choose(storage, "3");
        // Choosing "3" before any folder is set starts ACTION_PICK_DIRECTORY for a result instead
        // of settling the choice at once.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DownloadStoragePrefBinder2.ACTION_PICK_DIRECTORY, pick.getAction());
        File folder = tmp.newFolder("movies");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        // Idling the main looper runs any work queued by the result before the stored value and
        // the download folder are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("3", storage.getValue());
        File dir = VideoDownloadEnvironmentManager.getCurrentDownloadEnvironment(context, true).getDirectoryForAvid(false);
        // The download directory must sit under the picked folder, at
        // movies/tv.danmaku.bili/download or below.
        assertTrue(dir.getAbsolutePath(), dir.getAbsolutePath().startsWith(folder.getAbsolutePath() + "/tv.danmaku.bili/download"));
    }

    @Test
    public void theExtraOpensTheDownloadStorageScreen() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        BiliPreferencesActivity screen = Robolectric.buildActivity(BiliPreferencesActivity.class,
                BiliPreferencesActivity.createIntent(context, R.string.pref_screen_key_download_storage)).setup().get();
        // Idles the main looper so work queued during setup runs before the nested screen's dialog
        // is checked.
        ShadowLooper.idleMainLooper();
        android.preference.PreferenceScreen storage = (android.preference.PreferenceScreen) screen.findPreference(
                context.getString(R.string.pref_screen_key_download_storage));
        assertTrue(storage.getDialog() != null && storage.getDialog().isShowing());
    }
}
