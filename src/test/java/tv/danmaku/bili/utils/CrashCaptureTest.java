/*
 * Follows crash reports from the crash config served by the StubServerRule store to its report
 * sink. Both tests put crash_report_method 1 and crash_report_rate 1000 into the store's config.
 * They then advance the main looper 6 s, past the app's delayed config request, and poll for
 * files/log/<versionCode> as the sign that capture started. The first test uploads a written
 * report with CrashHelper.uploadDump. The second crashes a child JVM, replays the am command it
 * issued to NativeCrashService, and waits for the timed upload. Sink reports are counted before
 * and after, so earlier ones don't matter.
 */
package tv.danmaku.bili.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.services.debug.NativeCrashService;
import tv.danmaku.org.apache.commons.io.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The crash report config the stand-in serves decides whether MainApplication starts crash
 * capture; a captured report then reaches the stand-in's dump sink.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void configFromTheStandInStartsCaptureAndAReportReachesTheSink() throws Exception {
        // every launch reports, by logcat
        stub.store().config.put("config", new JSONObject().put("crash_report_method", 1).put("crash_report_rate", 1000));
        Context context = RuntimeEnvironment.getApplication();
        File logDir = new File(context.getFilesDir(), "log/" + context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode);

        // MainApplication asks for the config 5 s after start
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // Polls 100 times at 100 ms, up to 10 s, and stops as soon as the directory exists.
        for (int i = 0; i < 100 && !logDir.isDirectory(); i++) {
            Thread.sleep(100);
        }
        // deinit runs before the assertion, so capture is stopped whether or not the directory
        // appeared.
        CrashHelper.deinit();
        assertTrue("capture started into " + logDir, logDir.isDirectory());

        File report = new File(logDir, "1420080000000.log");
        FileUtils.writeStringToFile(report, "*** native crash ***\nsignal: 11\n");
        Map<String, String> props = new HashMap<String, String>();
        props.put("method", "1");
        // versionCode is the capture directory's name, the number its path was built from; method
        // 1 matches the config.
        props.put("versionCode", logDir.getName());
        int reports = stub.store().reportCount("dump.example/crashdump/submit");
        assertTrue(CrashHelper.uploadDump(CrashHelper.COLLECTOR, props, report));
        assertEquals(reports + 1, stub.store().reportCount("dump.example/crashdump/submit"));
    }

    @Test
    public void aNativeCrashIsHandedToNativeCrashServiceAndItsReportReachesTheSinkAtTheNextStart() throws Exception {
        stub.store().config.put("config", new JSONObject().put("crash_report_method", 1).put("crash_report_rate", 1000));
        Context context = RuntimeEnvironment.getApplication();
        File logDir = new File(context.getFilesDir(), "log/" + context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode);
        // the device's activity manager tool: here it writes down the command it is given
        File am = new File(context.getCacheDir(), "bin/am");
        // The script prints each argument on its own line into am.args beside itself ($0.args), so
        // the test reads the command back line by line.
        FileUtils.writeStringToFile(am, "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$0.args\"\n");
        am.setExecutable(true);
        int reports = stub.store().reportCount("dump.example/crashdump/submit");
        // capture uploads on an unmetered network only
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && !logDir.isDirectory(); i++) {
            Thread.sleep(100);
        }
        // a process of the app that captures into the same directory crashes in native code
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), CrashingProcess.class.getName(), logDir.getPath());
        // The script's directory comes first on PATH, so the child's lookup of am finds it ahead
        // of any other.
        pb.environment().put("PATH", am.getParent() + ":" + System.getenv("PATH"));
        // On Unix, Process.waitFor gives 128 plus the signal number for a process killed by a
        // signal, so 134 means the child died of signal 6.
        assertEquals(128 + 6, pb.inheritIO().start().waitFor());

        // am startservice -a <action> --es sp <report> --es ts <time>, delivered to the service
        List<String> cmd = FileUtils.readLines(new File(am.getPath() + ".args"));
        File report = new File(cmd.get(5));
        assertEquals(logDir, report.getParentFile());
        assertTrue(FileUtils.readFileToString(report).startsWith("*** native crash ***"));
        Intent intent = new Intent(cmd.get(2)).putExtra(cmd.get(4), cmd.get(5)).putExtra(cmd.get(7), cmd.get(8));
        Robolectric.buildService(NativeCrashService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        File mark = new File(context.getFilesDir(), ".crashed");
        // Waits up to 5 s, 50 polls of 100 ms, for the service's .crashed mark in the files
        // directory.
        for (int i = 0; i < 50 && !mark.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the service marked the crash", mark.exists());

        // capture uploads what it finds 30 s after it started
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        // The looper has now run 6 + 6 + 25 = 37 s since start, beyond the 30 s; this polls up to
        // 10 s for the report file to be gone.
        for (int i = 0; i < 100 && report.exists(); i++) {
            Thread.sleep(100);
        }
        CrashHelper.deinit();
        assertEquals(reports + 1, stub.store().reportCount("dump.example/crashdump/submit"));
    }

    /** a process of the app with capture on that crashes in native code */
    public static class CrashingProcess {
        /**
         * Runs in the child JVM: init points capture at the directory given in args[0], and
         * suicide then crashes the process.
         */
        public static void main(String[] args) {
            CrashHelper.init(args[0], CrashHelper.METHOD_LOGCAT);
            CrashHelper.suicide();
        }
    }
}
