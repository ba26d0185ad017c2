/*
 * Checks the game room screen against the local stub server: a promo is resolved through the
 * version index and promo list, then its APK is downloaded with progress shown, paused and
 * resumed, fetched over HTTPS through a local SOCKS5 relay, and downloaded again after the game is
 * removed. The last test requests gift codes whose rules depend on whether the game is installed.
 * Each test builds a fresh GameRoomActivity from a promo intent and waits with settleUntil until a
 * button label, a started intent or a gift code appears. setUp resets the process-wide state that
 * would otherwise carry over between tests.
 */
package tv.danmaku.bili.activities.gameroom;

import static tv.danmaku.bili.BrowseTestSupport.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import tv.danmaku.bili.AppHost;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.api.BiliPromoListResolver;
import tv.danmaku.bili.api.BiliPromoVer;
import tv.danmaku.bili.api.BiliPromoVerIndexResolver;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.services.download.BLAPKDownloadService;
import tv.danmaku.org.apache.commons.io.IOUtils;
import tv.danmaku.stub.server.Req;
import tv.danmaku.stub.server.Resp;
import tv.danmaku.stub.server.StubServer;

/** J27: the game room downloads the promo's APK from the stand-in, and hands out gift codes by their rules. */
@RunWith(RobolectricTestRunner.class)
public class GameRoomActivityTest {
    /**
     * A new test instance is built for each test, so each test gets its own rule, and with it the
     * rule's server and the seeded store read through stub.server() and stub.store().
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Marks external storage as mounted, so code that checks the storage state before using
        // the cache folder finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the BLAClient singleton so the next defaultClient call builds a client for this
        // test's application rather than reusing one from an earlier test.
        ReflectionHelpers.setStaticField(BLAClient.class, "sInstance", null);
        // host: each test has its own cache folder, and FileProvider keeps the first one's roots
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Reads the promo version index, takes the Game entry, loads the promo list at that entry's
     * URL and returns the first promo. An empty list makes get(0) throw, which fails the test.
     */
    private BiliPromo gamePromo() throws Exception {
        BiliPromoVer ver = BiliPromoVerIndexResolver.getPromoVerIndex(app, null).getPromoVer(BiliPromoVer.Type.Game);
        return BiliPromoListResolver.getPromoList(app, ver.mUrl, null).mList.get(0);
    }

    @Test
    public void downloadsTheServedApkWithProgressAndInstallsIt() throws Exception {
        final BiliPromo promo = gamePromo();
        final File served = stub.store().media("puzzlegarden.apk");
        // The promo's declared size must equal the served file's byte count, or the progress total
        // checked below would not match.
        assertEquals(String.valueOf(served.length()), promo.mApksize);
        // Makes the activity's binding to the download service work in this test.
        new AppHost().serveBindings(BLAPKDownloadService.class);

        final GameRoomActivity activity = Robolectric.buildActivity(GameRoomActivity.class,
                GameRoomActivity.createIntent(app, promo, true)).setup().get();
        final TextView sizeText = (TextView) activity.findViewById(R.id.gameroom_downloadingsize);
        final TextView button = (TextView) activity.findViewById(R.id.gameroom_install_btn);
        // A one-element array, because the anonymous Callable can only capture a final local, but
        // it still needs to hand the found intent back.
        final Intent[] install = new Intent[1];
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes each intent it returns, so every poll drains the
                // intents started so far, and only an ACTION_VIEW intent is kept as the install
                // request.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                    install[0] = next;
                }
                return install[0] != null;
            }
        }));
        // progress was shown as "downloaded/total" of the served size, then the area closes
        String total = GameRoomUtils.size(served.length());
        // The text is also the failure message. It must end with "/" plus the formatted served
        // size, which shows the last progress shown was "downloaded/total".
        assertTrue(sizeText.getText().toString(), sizeText.getText().toString().endsWith("/" + total));
        assertEquals(View.GONE, activity.findViewById(R.id.gameroom_download_relative).getVisibility());
        assertEquals(activity.getString(R.string.game_install_title), button.getText().toString());

        // The download lands in the app's game cache folder under the same file name the server
        // uses.
        File apk = new File(GameRoomUtils.getCacheDir(app), "puzzlegarden.apk");
        assertEquals(served.length(), apk.length());
        // The install intent carries the APK MIME type and a content URI from FileProvider rather
        // than a file path, which is why setUp clears FileProvider's cache.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
    }

    @Test
    public void aPausedDownloadResumesWithContinueAndCompletes() throws Exception {
        final BiliPromo promo = gamePromo();
        final File served = stub.store().media("puzzlegarden.apk");
        // the APK comes over a slow link, so the download can be paused mid-file
        stub.server().route("/media/puzzlegarden.apk", false, new StubServer.Handler() {
            public Resp handle(Req r) {
                Resp resp = Resp.file("application/vnd.android.package-archive", served);
                resp.bytesPerSecond = 40000;
                return resp;
            }
        });
        new AppHost().serveBindings(BLAPKDownloadService.class);
        final GameRoomActivity activity = Robolectric.buildActivity(GameRoomActivity.class,
                GameRoomActivity.createIntent(app, promo, true)).setup().get();
        final TextView button = (TextView) activity.findViewById(R.id.gameroom_install_btn);
        // The pause label shows up only once the download is running, so clicking after this wait
        // pauses a live transfer.
        assertTrue(settleUntil(20, shows(button, activity.getString(R.string.game_pause_title))));

        // pause; progress sent meanwhile reaches the screen while the task is still stopping
        button.performClick();
        // A real-time sleep lets the background download thread run and stop while the main looper
        // is not being advanced. Its progress posts then wait in the looper until the next settle.
        Thread.sleep(1000);
        assertTrue(settleUntil(20, shows(button, activity.getString(R.string.game_continue_title))));
        File apk = new File(GameRoomUtils.getCacheDir(app), "puzzlegarden.apk");
        // A length above zero but below the served size shows the transfer stopped partway and the
        // partial file was kept for the resume.
        assertTrue(apk.length() > 0 && apk.length() < served.length());

        // 继续 resumes and the download completes
        button.performClick();
        // The failure message includes the button text and the current file length, to show how
        // far the resumed download got.
        assertTrue(button.getText() + ", " + apk.length(),
                settleUntil(60, shows(button, activity.getString(R.string.game_install_title))));
        // An exact match with the served length shows the resumed download finished the file
        // without leaving it short or over-long.
        assertEquals(served.length(), apk.length());
    }

    @Test
    public void anHttpsApkComesThroughASocks5Proxy() throws Exception {
        // Port 0 lets the system pick a free port, the backlog is 10, and binding to loopback
        // keeps the relay local to this machine.
        final ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // A minimal SOCKS5 relay. It handles one handshake at a time on this thread, then hands
        // both directions to pipe threads so it can accept the next connection.
        Thread relay = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket client = proxy.accept();
                        DataInputStream in = new DataInputStream(client.getInputStream());
                        OutputStream out = client.getOutputStream();
                        // The greeting is a version byte and a method count. Reading both as one
                        // unsigned short and masking the low byte gives the count, and that many
                        // method bytes are skipped.
                        in.readFully(new byte[in.readUnsignedShort() & 0xff]); // version, methods
                        // Replies version 5 with method 0, which selects no authentication.
                        out.write(new byte[] { 5, 0 });
                        // These four bytes are skipped without being checked, so the relay expects
                        // the client to send the domain-name address form.
                        in.readFully(new byte[4]); // version, CONNECT, 0, domain name
                        // A length byte comes before the host name, so the name is read into a
                        // buffer of exactly that size.
                        byte[] host = new byte[in.readUnsignedByte()];
                        in.readFully(host);
                        // The port follows the host as a two-byte big-endian value, which
                        // readUnsignedShort reads directly.
                        Socket target = new Socket(new String(host, "US-ASCII"), in.readUnsignedShort());
                        // A success reply with an IPv4 bind address of all zeros and port zero,
                        // which the client needs before it sends the tunnelled bytes.
                        out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
                        // After the reply the relay only copies bytes both ways, so the TLS
                        // handshake runs straight between the app and the server.
                        pipe(target.getInputStream(), out);
                        pipe(in, target.getOutputStream());
                    }
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }
        };
        relay.start();
        // commit writes synchronously, so the activity built below already reads the proxy
        // settings pointing at the relay's loopback port.
        BiliPreferences.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_proxy_type), "2")
                .putString(app.getString(R.string.pref_key_proxy_addr), "127.0.0.1")
                .putString(app.getString(R.string.pref_key_proxy_port), String.valueOf(proxy.getLocalPort())).commit();
        BiliPromo promo = gamePromo();
        // Only the URL scheme changes, so the download has to make an HTTPS connection through the
        // proxy.
        promo.mApkurl = promo.mApkurl.replace("http:", "https:");
        File served = stub.store().media("puzzlegarden.apk");
        new AppHost().serveBindings(BLAPKDownloadService.class);
        GameRoomActivity activity = Robolectric.buildActivity(GameRoomActivity.class,
                GameRoomActivity.createIntent(app, promo, true)).setup().get();
        TextView button = (TextView) activity.findViewById(R.id.gameroom_install_btn);
        // The result is kept first so the proxy socket is closed before any assertion can fail.
        // Closing it makes accept throw, which ends the relay thread.
        boolean done = settleUntil(60, shows(button, activity.getString(R.string.game_install_title)));
        proxy.close();
        assertTrue(button.getText().toString(), done);
        assertEquals(served.length(), new File(GameRoomUtils.getCacheDir(app), "puzzlegarden.apk").length());
    }

    /**
     * Copies until end of stream on its own thread, then closes the output so the far side sees
     * the end too. An IOException from either side closing just ends the copy.
     */
    private static void pipe(final InputStream in, final OutputStream out) {
        new Thread() {
            public void run() {
                try {
                    IOUtils.copy(in, out);
                    out.close();
                } catch (IOException e) {
                    // either side closed
                }
            }
        }.start();
    }

    /**
     * Builds a settleUntil check that is true once the view's text equals the expected string
     * exactly.
     */
    private static Callable<Boolean> shows(final TextView button, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(button.getText().toString());
            }
        };
    }

    @Test
    public void aGameRemovedAfterItsInstallIsDownloadedAgainFromTheButton() throws Exception {
        final BiliPromo promo = gamePromo();
        new AppHost().serveBindings(BLAPKDownloadService.class);
        // Registers a package with the promo's package name, so the activity finds the game
        // installed and offers to open it instead of installing it.
        PackageInfo game = new PackageInfo();
        game.packageName = promo.mApkPkg;
        shadowOf(app.getPackageManager()).installPackage(game);
        ActivityController<GameRoomActivity> controller = Robolectric.buildActivity(GameRoomActivity.class,
                GameRoomActivity.createIntent(app, promo)).setup();
        final GameRoomActivity activity = controller.get();
        final TextView button = (TextView) activity.findViewById(R.id.gameroom_install_btn);
        assertTrue(settleUntil(10, new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.game_open_title).equals(button.getText().toString());
            }
        }));

        shadowOf(app.getPackageManager()).removePackage(promo.mApkPkg);
        // Pausing and resuming the controller is what makes the activity check the installed state
        // again after the package was removed.
        controller.pause().resume();
        assertTrue(settleUntil(10, new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.game_install_title).equals(button.getText().toString());
            }
        }));
        button.performClick();
        // This is checked right after the click, without settling, so the queued label must be set
        // on the main thread at the moment of the click.
        assertEquals(activity.getString(R.string.DownloadState_in_queue), button.getText().toString());
    }

    @Test
    public void giftCodeComesBackOnlyWhenItsRulePasses() throws Exception {
        BiliPromo promo = gamePromo();
        // Saves a token for member 1002 with the access key the store issued, so the gift requests
        // below are made as a logged-in member.
        BLAToken token = new BLAToken();
        token.mMid = "1002";
        token.mAccessKey = stub.store().tokenFor(1002);
        BLAClient.defaultClient(app).saveToken(token);
        new AppHost().serveBindings(BLAPKDownloadService.class);

        GameRoomActivity activity = Robolectric.buildActivity(GameRoomActivity.class,
                GameRoomActivity.createIntent(app, promo)).setup().get();
        LinearLayout gifts = (LinearLayout) activity.findViewById(R.id.gameroom_gift);
        // The seeded promo has two gifts: the first has the apk_installed rule and the second has
        // no rules.
        assertEquals(2, gifts.getChildCount());
        final View needsGame = gifts.getChildAt(0);
        final View noRules = gifts.getChildAt(1);

        // "apk_installed" fails while the game is not installed: a dialog offers the download, no code
        needsGame.findViewById(R.id.gift_request_btn).performClick();
        // Runs the main looper's pending tasks so the posted dialog is actually shown before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.dialog_msg_need_installed_fmt, promo.mTitle),
                shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // After the refused request the button is still enabled and no code was filled in, so no
        // request went out.
        assertTrue(needsGame.findViewById(R.id.gift_request_btn).isEnabled());
        assertEquals("", code(needsGame));

        // a gift without rules is requested at once
        noRules.findViewById(R.id.gift_request_btn).performClick();
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return code(noRules).length() > 0;
            }
        }));
        assertEquals("Welcome card: PG-WELCOME-0001", code(noRules));

        // with the game installed the rule passes
        PackageInfo game = new PackageInfo();
        game.packageName = promo.mApkPkg;
        shadowOf(app.getPackageManager()).installPackage(game);
        // Clears the recorded dialogs, so the check after the next click only sees dialogs shown
        // from then on.
        ShadowAlertDialog.reset();
        needsGame.findViewById(R.id.gift_request_btn).performClick();
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return code(needsGame).length() > 0;
            }
        }));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Passes if no dialog was shown, or if the latest dialog is not the install prompt, so the
        // rule did not stop the request.
        assertTrue(shown == null || !(activity.getString(R.string.dialog_msg_need_installed_fmt, promo.mTitle))
                .equals(String.valueOf(shadowOf(shown).getMessage())));
        assertEquals("Starter pack: PG-START-0001", code(needsGame));
        // Once a code has arrived the button is disabled, so the same gift cannot be asked for
        // twice.
        assertFalse(needsGame.findViewById(R.id.gift_request_btn).isEnabled());
    }

    /**
     * Reads the text of the gift_code view inside one gift row; it is empty until a code arrives.
     */
    private static String code(View gift) {
        return ((TextView) gift.findViewById(R.id.gift_code)).getText().toString();
    }
}
