/*
 * Tests sharing from the video detail screen and from the in-app web page, plus how that page
 * opens and routes links. The sharedBy helper reads the activities an Activity has started until
 * it finds a chooser, and returns the intent the chooser wraps; both share tests check its
 * EXTRA_SUBJECT. The video test waits until the screen's video data carries the seeded title
 * before it clicks share. The web test checks that the first load goes through /login/sso, that a
 * video link is handed to VideoPageListActivity, and that the page's "biliandroid" bridge opens a
 * chooser from its JSON.
 */
package tv.danmaku.bili.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.danmaku.bili.BrowseTestSupport.settleUntil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import tv.danmaku.bili.AppHost;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.services.videodownload.VideoDownloadService;

/** J20 share (video detail and the web page's bridge) and J21 the in-app web page. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndWebTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshClient() {
        // Drops the BLAClient instance cached by an earlier test, so the web test's login is the
        // one the client uses.
        ReflectionHelpers.setStaticField(BLAClient.class, "sInstance", null);
    }

    /** the share stand-in hands the content to Android's chooser */
    private static Intent sharedBy(final Activity a) throws Exception {
        // A one-element array lets the anonymous Callable hand the chooser it found back to this
        // method.
        final Intent[] chooser = new Intent[1];
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(a).getNextStartedActivity();
                // Started intents are consumed in order, and any that is not a chooser is skipped
                // and lost, so the loop stops at the first ACTION_CHOOSER.
                while (next != null && !Intent.ACTION_CHOOSER.equals(next.getAction())) {
                    next = shadowOf(a).getNextStartedActivity();
                }
                chooser[0] = next;
                return next != null;
            }
        }));
        // The chooser's EXTRA_INTENT is the send intent whose extras carry the shared content.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void videoShareCarriesItsTitle() throws Exception {
        // Serves VideoDownloadService through AppHost's serveBindings before the video screen is
        // built.
        new AppHost().serveBindings(VideoDownloadService.class);
        final VideoPageListActivity a = Robolectric.buildActivity(VideoPageListActivity.class,
                VideoPageListActivity.createIntent(context, 10001)).setup().get();
        // The expected title comes from the store's seeded video 10001, not from a literal.
        final String title = stub.store().videos.get(10001).getString("title");
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                // The private field mVideoData is read by reflection; waiting for the title means
                // the share click comes after the video data has loaded.
                BiliVideoData v = ReflectionHelpers.getField(a, "mVideoData");
                return title.equals(v.mTitle);
            }
        }));
        shadowOf(a).clickMenuItem(R.id.menu_share);
        Intent send = sharedBy(a);
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void webPageOpensThroughSsoAndSharesThroughItsBridge() throws Exception {
        // logIn returns the token whose access key the SSO URL must carry.
        BLAToken token = stub.logIn(1001);
        MWebActivity a = Robolectric.buildActivity(MWebActivity.class,
                MWebActivity.createIntent(context, "http://www.bilibili.com/html/events.html")).setup().get();
        WebView web = (WebView) a.findViewById(R.id.webview);
        // The page is not loaded directly: the first URL is the SSO path, with the target page in
        // gourl and the user's key in access_key.
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/login/sso", loaded.getPath());
        assertEquals("http://www.bilibili.com/html/events.html", loaded.getQueryParameter("gourl"));
        assertEquals(token.mAccessKey, loaded.getQueryParameter("access_key"));

        // a link to a video opens the app's video screen
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://www.bilibili.com/video/av10002/"));
        // shouldOverrideUrlLoading returned true, so the web view does not load the link, and the
        // activity started the video screen instead.
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPageListActivity.class.getName(), video.getComponent().getClassName());

        // the page's script asks to share
        Object bridge = shadowOf(web).getJavascriptInterface("biliandroid");
        // The JSON gives the share type, title, text and url, as the page's script would pass
        // them.
        String json = new JSONObject().put("type", "web").put("title", "Summer event")
                .put("text", "Join in").put("url", "http://www.bilibili.com/html/events.html").toString();
        // Calls showShareWindow on the registered bridge object by reflection with the JSON
        // string, as the page's script would.
        ReflectionHelpers.callInstanceMethod(bridge, "showShareWindow",
                ReflectionHelpers.ClassParameter.from(String.class, json));
        assertEquals("Summer event", sharedBy(a).getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
