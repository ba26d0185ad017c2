package tv.danmaku.bili.utils;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import tv.danmaku.bili.StubServerRule;
import tv.danmaku.org.apache.commons.io.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        for (int i = 0; i < 100 && !logDir.isDirectory(); i++) {
            Thread.sleep(100);
        }
        CrashHelper.deinit();
        assertTrue("capture started into " + logDir, logDir.isDirectory());

        File report = new File(logDir, "1420080000000.log");
        FileUtils.writeStringToFile(report, "*** native crash ***\nsignal: 11\n");
        Map<String, String> props = new HashMap<String, String>();
        props.put("method", "1");
        props.put("versionCode", logDir.getName());
        assertTrue(CrashHelper.uploadDump(CrashHelper.COLLECTOR, props, report));
        assertEquals(1, stub.store().reportCount("dump.example/crashdump/submit"));
    }
}
