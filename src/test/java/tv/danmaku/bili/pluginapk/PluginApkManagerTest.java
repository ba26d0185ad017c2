/*
 * Checks how PluginApkManager chooses a plugin package from the device's supported ABIs, and what
 * its update check and library loading do in each case. With Robolectric's default ABIs no plugin
 * is needed: the check only shows a toast, and the automatic check is then not due. With armeabi
 * the ARM package is chosen, its library fails to load, and the check opens a dialog whose
 * positive button opens the package's URL. Once that package is installed at version 2, the check
 * shows no dialog, only a toast.
 */
package tv.danmaku.bili.pluginapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import tv.danmaku.bili.R;

/** J10: the plugin of the device's CPU variant, its update check, and library loads without it. */
@RunWith(RobolectricTestRunner.class)
public class PluginApkManagerTest {
    @Test
    public void armv7aLoadsFromTheSystemAndNeedsNoPlugin() {
        // No ABI is set here, so the package is chosen from the ABIs Robolectric reports by
        // default.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertFalse(PluginApkManager.getSuitablePackage(activity).hasPlugin());
        // the player library's ffmpeg comes with the app's own native libraries
        PluginApkManager.loadLibrary_ffmpeg(activity);
        // With no plugin needed, the check shows a toast, not a dialog.
        PluginApkManager.checkPluginApkUpdate(activity, true);
        assertEquals(activity.getString(R.string.PluginApk_no_need_to_install), ShadowToast.getTextOfLatestToast());
        // The forced check also means the automatic check is not due afterwards.
        assertFalse(PluginApkPreferences.Helper.isTimeToAutoCheckPluginApk(activity));
    }

    @Test
    public void armNeedsItsPluginUntilTheLatestIsInstalled() {
        // The ABI is set before the activity is built, so the manager sees armeabi when it chooses
        // the package.
        ShadowBuild.setSupportedAbis(new String[] {"armeabi"});
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PluginApk pkg = PluginApkManager.getSuitablePackage(activity);
        assertEquals(PluginApkCpuArm.class, pkg.getClass());
        try {
            // Without the plugin installed, loading must fail with UnsatisfiedLinkError naming the
            // library file.
            PluginApkManager.loadLibrary_vlcjni(activity);
            fail("loaded without the plugin");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(expected.getMessage().contains("libvlcjni.so"));
        }

        PluginApkManager.checkPluginApkUpdate(activity, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The dialog's message must name the missing package.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(pkg.getName()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so work posted by the click runs before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The positive button opens the package's first URL with ACTION_VIEW.
        assertEquals(pkg.getUrl1(), web.getDataString());

        PackageInfo plugin = new PackageInfo();
        plugin.packageName = pkg.getPackageName();
        // The test expects version 2 to count as up to date, so the second check finds no upgrade.
        plugin.versionCode = 2;
        shadowOf(activity.getPackageManager()).installPackage(plugin);
        // Clears the earlier dialog, so a null latest dialog shows that the second check opened
        // none.
        ShadowAlertDialog.reset();
        PluginApkManager.checkPluginApkUpdate(activity, true);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.PluginApk_no_need_to_upgrade), ShadowToast.getTextOfLatestToast());
    }
}
