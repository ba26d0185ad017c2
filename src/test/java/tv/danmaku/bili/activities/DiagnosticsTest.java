/*
 * Robolectric tests of three diagnostics screens: the CDN speed test, the ping test and the
 * external storage test, each with StubServerRule's server running. Each test builds an activity
 * and presses its button. It then waits in rounds that move the main looper's clock 500 ms and
 * sleep a little in real time, so that background threads can run. Waiting stops when a view
 * becomes enabled or a log text appears, or after a fixed number of rounds. The assertions follow
 * each loop, so a wait that runs out shows up as a failed assertion.
 */
package tv.danmaku.bili.activities;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironmentManager;
import tv.danmaku.bili.utils.ExternalStorageHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The diagnostics screens run against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void cdnTestDownloadsFromTheStandInAndLogsTheSpeed() throws Exception {
        // The application context is the one the activity also sees, so the shadowed network state
        // below reaches it.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected Wi-Fi network as the active one, so the activity finds a network when
        // it asks the ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Avid 10001 is passed through createIntent; it is one of the videos the stub store is
        // seeded with.
        CDNTestActivity activity = Robolectric.buildActivity(CDNTestActivity.class,
                CDNTestActivity.createIntent(app, 10001)).setup().get();
        activity.findViewById(android.R.id.button1).performClick();
        TextView log = (TextView) activity.findViewById(R.id.log);
        // Up to 60 rounds of 500 ms looper time plus 200 ms real sleep, about 30 s of the app's
        // clock; the loop ends early once the log holds the text that the last assertion also
        // checks.
        for (int t = 0; t < 60 && !String.valueOf(log.getText()).contains("测试结束"); t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(200);
        }
        String text = String.valueOf(log.getText());
        // Each assertion passes the whole log as its message, so a failure prints what the screen
        // wrote.
        assertTrue(text, text.contains("本机 IP：127.0.0.1"));
        assertTrue(text, text.contains("解析成功"));
        assertTrue(text, text.contains("节点：cdn.example"));
        assertTrue(text, text.contains("连接速度："));
        assertTrue(text, text.contains("测试结束"));
    }

    @Test
    public void cdnTestRefusesAnAvidTooLargeForAnIntAndStaysReady() {
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it cannot be parsed as an
        // int; the click must show the toast and leave the button enabled for another try.
        CDNTestActivity activity = Robolectric.buildActivity(CDNTestActivity.class,
                CDNTestActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        ((EditText) activity.findViewById(R.id.edit)).setText("99999999999");
        View test = activity.findViewById(android.R.id.button1);
        test.performClick();
        assertEquals("avid呢！", ShadowToast.getTextOfLatestToast());
        assertTrue(test.isEnabled());
    }

    @Test
    public void pingTestResolvesTheHostsAndPostsTheResultToTheStandIn() throws Exception {
        PingTestActivity activity = Robolectric.buildActivity(PingTestActivity.class).setup().get();
        TextView localIp = (TextView) activity.findViewById(R.id.local_ip);
        View test = activity.findViewById(R.id.test);
        // Waits up to 40 rounds (20 s of looper time) for the test button to become enabled; by
        // then the local IP label must hold the exact text asserted next.
        for (int t = 0; t < 40 && !test.isEnabled(); t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertEquals("本机IP: 127.0.0.1, stand-in network", String.valueOf(localIp.getText()));

        test.performClick();
        View post = activity.findViewById(R.id.post);
        // The post button becoming enabled marks the end of the pings; up to 120 rounds, 60 s of
        // looper time.
        for (int t = 0; t < 120 && !post.isEnabled(); t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        ListView log = (ListView) activity.findViewById(R.id.log);
        // One log row is expected per entry of PingTestActivity.HOSTS.
        assertEquals(PingTestActivity.HOSTS.length, log.getAdapter().getCount());

        post.performClick();
        // Polls the stub store's report count for the diagnostics path until the post arrives;
        // exactly one report must be recorded, not zero or a repeat.
        for (int t = 0; t < 40 && stub.store().reportCount("mobile-stat.acgvideo.com/diagnostics") == 0; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertEquals(1, stub.store().reportCount("mobile-stat.acgvideo.com/diagnostics"));
    }

    @Test
    public void storageTestWritesToTheSecondCardAndReportsAFailedDownload() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // the device: a mounted primary volume and a second card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second card's app-specific files directory, built under the extra external dir
        // "sdcard1" that ShadowEnvironment adds.
        final File card = new File(ShadowEnvironment.addExternalDir("sdcard1"), "Android/data/" + app.getPackageName() + "/files");
        Context device = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the wrapper in use if the helper calls
                // getApplicationContext, instead of switching back to the plain application.
                return this;
            }

            @Override
            public File[] getExternalFilesDirs(String type) {
                // Lists the primary volume first and the second card after it, as a device with
                // two storage volumes would.
                return new File[] { app.getExternalFilesDir(type), card };
            }
        };
        // Swaps ExternalStorageHelper's private singleton for one built on the two-volume context,
        // so the activity built next sees the second card.
        ReflectionHelpers.setStaticField(ExternalStorageHelper.class, "sInstance", ReflectionHelpers.callConstructor(
                ExternalStorageHelper.class, ReflectionHelpers.ClassParameter.from(Context.class, device)));
        ExternalStorageTestActivity activity = Robolectric.buildActivity(ExternalStorageTestActivity.class)
                .setup().visible().get();
        TextView text = (TextView) activity.findViewById(R.id.text);
        // The first button runs the write test; the download button (btn2) must become enabled
        // within 40 rounds, and the log text is the failure message.
        activity.findViewById(R.id.btn).performClick();
        View download = activity.findViewById(R.id.btn2);
        for (int t = 0; t < 40 && !download.isEnabled(); t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertTrue(String.valueOf(text.getText()), download.isEnabled());

        // a file stands where the download's folder goes
        assertTrue(new File(VideoDownloadEnvironmentManager.getSecondaryDownloadStorageDirectory(app, false), "test")
                .createNewFile());
        // Starts the download to the second card, whose folder is blocked by the file created
        // above, then polls up to 40 rounds for "Done!".
        download.performClick();
        for (int t = 0; t < 40 && !String.valueOf(text.getText()).contains("Done!"); t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        String log = String.valueOf(text.getText());
        // The log must report the folder failure and still end with "Done!", so a failed download
        // does not stop the run from finishing.
        assertTrue(log, log.contains("directory not created"));
        assertTrue(log, log.endsWith("Done!"));
    }
}
