/*
 * Runs the script upgrade end to end. The launcher queues a MainService intent, the helper runs it
 * on the test thread, and the test reads the installed files from the upgrade directory. The first
 * run installs both version 7 files. Then version 8 is announced, but the route for its file is
 * overridden to serve other bytes, and the check forced from the menu must leave the version 7
 * file in place.
 */
package tv.danmaku.bili.services.main;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import tv.danmaku.org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import tv.danmaku.bili.LauncherActivity;
import tv.danmaku.bili.MainApp;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.api.mdata.BLMDUpgradeInstaller;
import tv.danmaku.stub.server.Req;
import tv.danmaku.stub.server.Resp;
import tv.danmaku.stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceUpgradeTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** runs the MainService intent the app started last, as the service's worker thread would */
    private static void runStartedMainService(Application app) {
        // Takes started-service intents in order until one targets MainService; intents for other
        // services are dropped.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !MainService.class.getName().equals(intent.getComponent().getClassName()));
        // The service's worker thread does not run here, so the service is created and
        // onHandleIntent is called directly.
        MainService service = Robolectric.buildService(MainService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    @Test
    public void startupInstallsScriptsWhoseMd5MatchesAndRefusesATamperedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds the store with upgrade version 7 and the paths and contents of its two script
        // files.
        stub.store().load("{\"upgrade\":{\"version\":7,\"files\":["
                + "{\"path\":\"lua/api.lua\",\"content\":\"return 'seven'\"},"
                + "{\"path\":\"lua/misc.lua\",\"content\":\"return 'misc'\"}]}}");
        // The directory is resolved once, so both upgrades are checked in the same place.
        File dir = new File(BLMDUpgradeInstaller.getUpgradeDirectory(app));

        // the start: StartupFragment asks MainService for the script upgrade
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                LauncherActivity.createIntent(app)).setup();
        // Runs the startup work posted to the main looper, which is what starts MainService.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedMainService(app);
        assertEquals("return 'seven'", FileUtils.readFileToString(new File(dir, "lua/api.lua"), "UTF-8"));
        assertEquals("return 'misc'", FileUtils.readFileToString(new File(dir, "lua/misc.lua"), "UTF-8"));

        // version 8 is announced, but the file arrives altered on the way
        stub.store().load("{\"upgrade\":{\"version\":8,\"files\":["
                + "{\"path\":\"lua/api.lua\",\"content\":\"return 'eight'\"}]}}");
        // Overrides only the api.lua download: the store announces 'eight', but the bytes served
        // are different.
        stub.server().route("/mdata/android3/files/lua/api.lua", false, new StubServer.Handler() {
            @Override
            public Resp handle(Req req) throws Exception {
                return Resp.bytes("application/octet-stream", "return 'evil!'".getBytes("UTF-8"));
            }
        });
        // "check update" in the menu forces the upgrade
        MainApp.onAppOptionsItemSelected(controller.get(), R.id.menu_check_update);
        runStartedMainService(app);
        // The altered file is not installed, so api.lua still holds the version 7 text.
        assertEquals("return 'seven'", FileUtils.readFileToString(new File(dir, "lua/api.lua"), "UTF-8"));
    }
}
