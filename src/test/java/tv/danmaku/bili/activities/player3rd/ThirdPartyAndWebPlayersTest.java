/*
 * Runs the non-native player paths end to end under Robolectric against the stub server:
 * third-party mode goes from the detail screen's play button through the segment list and the
 * preloading screen to the player chooser, a page with a web link opens the web player, and play
 * mode 2 opens the flash loader page. The tests only capture the intents each screen starts and
 * build the next activity from them themselves. Between steps, PlayerHost.settle runs the main
 * looper in 100 ms steps so network answers and posted work arrive. The preloading helper builds
 * the preloading screen straight from player params so the failure and lifecycle cases can control
 * when it starts, stops and returns.
 */
package tv.danmaku.bili.activities.player3rd;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.FlashPlayActivity;
import tv.danmaku.bili.activities.MPlayerActivity;
import tv.danmaku.bili.activities.player.PlayerActivity;
import tv.danmaku.bili.activities.player.PlayerHost;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerSelector;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.ChoosePlayerModePrefBinder;
import tv.danmaku.bili.activities.videosegmentlist.VideoSegmentListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAndWebPlayersTest {
    /**
     * Serves the stub server for each test; its store() takes extra JSON data and, in the last
     * test, is also held as a lock.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void thirdPartyModeListsSegmentsResolvesOneAndHandsItToAnExternalPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The mode is saved as the string "5" with commit, so it is written before the detail
        // screen reads it; with this value the play button starts the segment list instead of a
        // player, as the next assertion checks.
        BiliPreferences.getDefaultSharedPreferences(app).edit()
                .putString(ChoosePlayerModePrefBinder.getPrefKey(app), "5").commit();

        // The returned intent is only captured, not launched, so each screen along the way is
        // built by the test from the intent the previous one started.
        Intent intent = PlayerHost.pressPlayOnDetailScreen(10001);
        assertEquals(VideoSegmentListActivity.class.getName(), intent.getComponent().getClassName());
        Activity segments = Robolectric.buildActivity(VideoSegmentListActivity.class, intent).setup().visible().get();
        // Three seconds of looper time let the segment list of video 10001 come back from the stub
        // server and fill the grid.
        PlayerHost.settle(3);
        GridView grid = (GridView) segments.findViewById(R.id.seg_list);
        // Video 10001 has two segments here; position 1 is the second one, which is why its
        // resolved URL is later expected to contain seg2.flv.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);

        // getNextStartedActivity removes the intent from the application's queue, so each started
        // activity can be read only once.
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Player3rdPreloadingActivity.class.getName(), intent.getComponent().getClassName());
        Activity preloading = Robolectric.buildActivity(Player3rdPreloadingActivity.class, intent).setup().visible().get();
        // After the resolve completes, the preloading screen starts the chooser for a result, so
        // it is read from that activity's for-result queue, not the application's.
        PlayerHost.settle(4);

        // the resolved URL of the second segment goes, through the player chooser, to a video player
        ShadowActivity.IntentForResult chooser = shadowOf(preloading).getNextStartedActivityForResult();
        assertEquals(Player3rdChooseActivity.class.getName(), chooser.intent.getComponent().getClassName());
        Intent view = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertTrue(view.getDataString(), view.getDataString().contains("seg2.flv"));

        // Setup alone is enough here: on creation the chooser starts the system activity picker
        // for a result.
        Player3rdChooseActivity choose = Robolectric.buildActivity(Player3rdChooseActivity.class, chooser.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        // Answering the picker with RESULT_OK and an empty intent makes the chooser start the view
        // intent; an equal data string shows the segment URL was passed on unchanged.
        shadowOf(choose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(view.getDataString(), shadowOf(choose).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPageWithAWebLinkPlaysInTheWebPlayerWhoseFullScreenOpensThePlayer() throws Exception {
        // Adds a one-page video whose page has a weblink; the detail screen uses the link to pick
        // the web player.
        stub.store().load("{\"videos\":[{\"aid\":10901,\"typeid\":24,\"title\":\"Web only\",\"mid\":1001,"
                + "\"pages\":[{\"cid\":20901,\"part\":\"P1\",\"from\":\"vupload\","
                + "\"weblink\":\"http://www.bilibili.com/html/player.html?aid=10901\","
                + "\"segments\":[{\"file\":\"seg1.flv\",\"length\":3000}]}]}]}");
        Intent intent = PlayerHost.pressPlayOnDetailScreen(10901);
        assertEquals(MPlayerActivity.class.getName(), intent.getComponent().getClassName());

        MPlayerActivity web = Robolectric.buildActivity(MPlayerActivity.class, intent).setup().visible().get();
        WebView webView = (WebView) web.findViewById(R.id.webview);
        // The WebView shadow records the URL of the last loadUrl call, so this checks that the
        // page's weblink is loaded as given.
        assertEquals("http://www.bilibili.com/html/player.html?aid=10901", shadowOf(webView).getLastLoadedUrl());

        // The full screen item both finishes the web screen and starts PlayerActivity; both
        // effects are checked.
        shadowOf(web).clickMenuItem(R.id.menu_fullscreen);
        assertTrue(web.isFinishing());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // the page's script opens the player from the web view's bridge thread
        final MPlayerActivity second = Robolectric.buildActivity(MPlayerActivity.class, intent).setup().visible().get();
        // The bridge is the object the activity registered under the name "android", the name a
        // page script would call it by.
        final Object bridge = shadowOf((WebView) second.findViewById(R.id.webview)).getJavascriptInterface("android");
        final Method openPlayer = bridge.getClass().getMethod("openPlayer");
        // setAccessible lets the reflected call go through even when the bridge class itself is
        // not public.
        openPlayer.setAccessible(true);
        // The call runs on its own thread, as a script call would run off the main thread;
        // whatever the activity then posts to the main thread only runs during the settle below.
        Thread script = new Thread() {
            public void run() {
                try {
                    openPlayer.invoke(bridge);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        script.start();
        // An exception inside invoke is rethrown on the script thread and does not fail the test
        // by itself; it shows up as the missing finish or start checked below.
        script.join();
        PlayerHost.settle(1);
        assertTrue(second.isFinishing());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void flashModePlaysThePageInTheFlashLoaderPage() throws Exception {
        // the preference never yields mode 2; the player params script may hand it back
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The params start from the stored preferences of a plain activity; only avid, page and
        // play mode are then set by hand.
        PlayerParams params = PlayerStrategy.createParamsFromPreferences(from);
        params.obtainResolveParams().mAvid = 10001;
        params.obtainResolveParams().mPage = 1;
        params.mPlayMode = 2;
        // intentToPlayer starts the player from the given activity, so its intent is read from
        // that activity's shadow.
        PlayerSelector.intentToPlayer(from, params);

        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(FlashPlayActivity.class.getName(), intent.getComponent().getClassName());
        Activity flash = Robolectric.buildActivity(FlashPlayActivity.class, intent).setup().visible().get();
        WebView webView = (WebView) ((ViewGroup) flash.findViewById(android.R.id.content)).getChildAt(0);
        // The loader URL carries the avid and page of the params as query parameters.
        assertEquals("http://cdn.example/miniloader.swf?aid=10001&page=1", shadowOf(webView).getLastLoadedUrl());
    }

    /** the preloading screen for the first segment of a page whose resource is not resolved yet */
    private static ActivityController<Player3rdPreloadingActivity> preloading(String cid) {
        // Video 10001, page 1, source "vupload" and the given cid; mVodSegmentToPlay 0 asks for
        // the first segment. The controller is returned unstarted so each caller decides when
        // setup and the lifecycle steps happen.
        PlayerParams params = PlayerStrategy.createParamsFromPreferences(RuntimeEnvironment.getApplication());
        params.obtainResolveParams().mAvid = 10001;
        params.obtainResolveParams().mPage = 1;
        params.obtainResolveParams().mFrom = "vupload";
        params.obtainResolveParams().mCid = cid;
        params.mVodSegmentToPlay = 0;
        return Robolectric.buildActivity(Player3rdPreloadingActivity.class,
                Player3rdPreloadingActivity.createIntent(RuntimeEnvironment.getApplication(), params));
    }

    @Test
    public void aFailedResolveShowsRetryAndStartsNoPlayer() throws Exception {
        // The stub server has no page with cid 29999, so the resolve fails and the screen shows
        // its retry state.
        Activity screen = preloading("29999").setup().visible().get();
        PlayerHost.settle(5);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.refresh).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.retry_tips).getVisibility());
        // No chooser was started for a result, so a failed resolve hands nothing to an external
        // player.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void aReturningPlayerGoesOnToTheNextSegmentAndAScreenLeftStartsItsPlayerOnlyOnReturn() throws Exception {
        // Cid 20001 resolves, and within four seconds the chooser for the first segment is
        // started.
        ActivityController<Player3rdPreloadingActivity> shown = preloading("20001").setup().visible();
        PlayerHost.settle(4);
        ShadowActivity.IntentForResult first = shadowOf(shown.get()).getNextStartedActivityForResult();
        // the external player covers the screen, then returns
        shown.pause().stop().restart();
        shadowOf(shown.get()).receiveResult(first.intent, Activity.RESULT_OK, null);
        shown.resume();
        PlayerHost.settle(4);
        // After the returning result the screen moves on to segment index 1 and starts the chooser
        // again with that segment's URL.
        Intent next = shadowOf(shown.get()).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(next.getDataString(), next.getDataString().contains("seg2.flv"));

        // Only built here, not set up, so its start can happen inside the locked block below.
        ActivityController<Player3rdPreloadingActivity> left = preloading("20001");
        // the stand-in answers nothing while the test holds its store: the resolve outlasts the
        // 3 s wait and the user leaves meanwhile
        synchronized (stub.store()) {
            // Setup, the four-second wait and the stop all happen while the answer is held back,
            // so the resolve is still pending when the screen is stopped.
            left.setup().visible();
            PlayerHost.settle(4);
            left.pause().stop();
        }
        // Once the lock is released the answer arrives while the screen is stopped, and no chooser
        // may be started then.
        PlayerHost.settle(4);
        assertNull(shadowOf(left.get()).getNextStartedActivityForResult());

        // back on the screen, the segment is resolved again and handed on
        left.restart().resume();
        PlayerHost.settle(4);
        next = shadowOf(left.get()).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // seg1.flv because the params asked for segment 0.
        assertTrue(next.getDataString(), next.getDataString().contains("seg1.flv"));
    }
}
