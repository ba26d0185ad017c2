/*
 * Robolectric tests of the help screen, the about and licence screens and the update check, with
 * StubServerRule's server running. Rows are tapped through click, which finds a preference by its
 * title in the screen's root adapter and passes its position to onItemClick. The about screen is
 * built from the intent that the help screen recorded. The update test first expects the no-update
 * toast. It then loads a newer app version into the stub store and expects a dialog showing that
 * version.
 */
package tv.danmaku.bili.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import tv.danmaku.android.PackageManagerHelper;
import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.api.mdata.BLMDUpgradeClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help lists its entries and opens About, which shows the script and upgrade versions; License shows the licence text. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutLicenseTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void helpOpensAboutWithTheVersionsAndLicenseShowsTheText() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The check-update row's summary must be the version format string filled with the
        // installed package version.
        Preference update = help.findPreference(help.getString(R.string.pref_key_check_update));
        assertEquals(help.getString(R.string.pref_summary_app_version_fmt, PackageManagerHelper.getVersion(help)),
                String.valueOf(update.getSummary()));

        // the About row opens the about screen
        click(help, R.string.pref_title_about);
        // Robolectric records the started intent instead of launching it; the test builds
        // AboutActivity from that same intent further down.
        Intent started = shadowOf(help).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

        // the upgrade check the app runs at start (IntentUpgradeHandler) has loaded the served manifest
        BLMDUpgradeClient.defaultClient(help.getApplicationContext()).load(false);
        Activity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        TextView extra = (TextView) about.findViewById(R.id.extra_info);
        // Settles up to 20 times until "-l:" appears. The regex then requires a non-space prefix,
        // "-c:" and two numbers joined by "|", "-u:" and two numbers, "-l:" and a number, then
        // "|s:" and a number; for example "x-c:1|2-u:3|4-l:5|s:6" matches.
        for (int i = 0; i < 20 && !String.valueOf(extra.getText()).contains("-l:"); i++) {
            BrowseTestSupport.settle(1);
        }
        // the Lua scripts' versions, then the local and the served upgrade version
        assertTrue(String.valueOf(extra.getText()), String.valueOf(extra.getText())
                .matches("\\S+-c:\\d+\\|\\d+-u:\\d+\\|\\d+-l:\\d+\\|s:\\d+"));

        Activity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        String text = String.valueOf(((TextView) license.findViewById(R.id.info)).getText());
        // The licence text must start with its heading and include the Apache License 2.0 text.
        assertTrue(text, text.startsWith("Open source licenses") && text.contains("Apache License, Version 2.0"));
    }

    @Test
    public void checkUpdateSaysUpToDateThenShowsTheNewerVersionTheServerHolds() throws Exception {
        final HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        click(help, R.string.pref_title_check_update);
        // With only the seeded app versions, the first check must end in the no-update toast
        // within settleUntil's bound of 10.
        assertTrue(BrowseTestSupport.settleUntil(10, BrowseTestSupport.toastShown(help.getString(R.string.update_no_update))));

        // Adds one app version with version_code 2; the second check must show it in an
        // AlertDialog titled with its version string and showing update_log as the message.
        stub.store().load("{\"appVersions\":[{\"version_code\":2,\"version\":\"2.0\",\"update_log\":\"Faster lists.\"}]}");
        click(help, R.string.pref_title_check_update);
        assertTrue(BrowseTestSupport.settleUntil(10, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2.0", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("Faster lists.", String.valueOf(shadowOf(dialog).getMessage()));
    }

    /** taps the row with this title */
    private static void click(PreferenceActivity screen, int titleId) {
        // The root adapter lists the screen's preferences in display order; each item is cast to
        // Preference.
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Compares the resolved title string, so every row with that title is clicked, not
            // just the first; a title with no matching row clicks nothing and raises no error.
            if (screen.getString(titleId).equals(String.valueOf(((Preference) rows.getItem(i)).getTitle()))) {
                screen.getPreferenceScreen().onItemClick(null, null, i, 0);
            }
        }
    }
}
