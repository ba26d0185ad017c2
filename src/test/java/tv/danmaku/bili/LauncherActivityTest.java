/*
 * Robolectric tests of LauncherActivity against the StubServerRule server. They cover the home
 * pages filled from seeded videos, promos and specials; the exit intent on a running and on a cold
 * start; the tab restored on reopening; scanned codes; and the member panel signed out and signed
 * in. The tests drive the activity through ActivityController and check what it starts through the
 * application shadow's queues of started activities and broadcasts. settle advances the main
 * looper while background loaders run, rowTitles reads the category adapter, and sent searches the
 * recorded broadcasts.
 */
package tv.danmaku.bili;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.category.CategoryManager;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.broadcast.AppExitBroadcast;
import tv.danmaku.bili.fragments.categorylist.CategoryListAdapter;
import tv.danmaku.bili.fragments.categorylist.CategoryListFragment;
import tv.danmaku.bili.fragments.categorylist.CategoryListItem;
import tv.danmaku.bili.fragments.categorylist.CategoryListItemSub;
import tv.danmaku.bili.fragments.promo2.PromoListAdapter2;
import tv.danmaku.bili.services.videodownload.VideoDownloadService;
import tv.danmaku.bili.widget.Banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void homeShowsCategoryRowsBannerAndTimelineFromTheServer() throws Exception {
        // Seeds two videos whose typeids 28 and 29 both land in the music row, and one bangumi
        // special. Its lastupdate is in Unix seconds, so 3600 is subtracted from the current
        // seconds to make it an hour old.
        stub.store().load("{\"videos\":["
                + "{\"aid\":70001,\"typeid\":28,\"title\":\"Home song one\",\"mid\":1001,\"play\":900000,"
                + "\"pic\":\"http://cdn.example/img/cover_70001_320x200.png\"},"
                + "{\"aid\":70002,\"typeid\":29,\"title\":\"Home song two\",\"mid\":1002,\"play\":800000,"
                + "\"pic\":\"http://cdn.example/img/cover_70002_320x200.png\"}],"
                + "\"specials\":[{\"spid\":7001,\"title\":\"Home timeline show\",\"isbangumi\":1,\"weekday\":1,"
                + "\"bgmcount\":3,\"lastupdate\":" + (System.currentTimeMillis() / 1000 - 3600) + "}]}");
        // The banner should hold one child per entry of the store's banner promo list.
        int banners = stub.store().promos.get("banner").getJSONArray("list").length();

        // A bindService to the download service is made to reach a live instance instead of a null
        // binder.
        new AppHost().serveBindings(VideoDownloadService.class);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                LauncherActivity.createIntent(RuntimeEnvironment.getApplication())).setup().visible();
        LauncherActivity activity = controller.get();
        // Six seconds of looper time let the loaders fetch from the stub server and fill the
        // views.
        settle(6);

        View decor = activity.getWindow().getDecorView();
        List<String> music = rowTitles(activity, CategoryManager.T1_MUSIC);
        assertTrue(music.toString(), music.contains("Home song one"));
        assertTrue(music.toString(), music.contains("Home song two"));
        Banner banner = (Banner) decor.findViewById(R.id.flipper);
        assertEquals(banners, banner.getChildCount());

        // a click on the web link banner opens its page
        JSONArray promos = stub.store().promos.get("banner").getJSONArray("list");
        // Banner child i is taken to show promo i, so a click on that child must open that promo's
        // weburl.
        for (int i = 0; i < promos.length(); i++) {
            if ("WebLink".equals(promos.getJSONObject(i).getString("type"))) {
                banner.getChildAt(i).performClick();
                // The click starts an activity whose intent data is the link.
                Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(promos.getJSONObject(i).getString("weburl"), web.getDataString());
            }
        }

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The last page holds the timeline of specials, where the seeded special appears once
        // loaded.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        settle(3);
        assertTrue(BrowseTestSupport.texts(decor).contains("Home timeline show"));

        // the promo grid's cells are let go with the screen
        pager.setCurrentItem(3, false);
        settle(3);
        // Holders register in the static sViewHolders collection while the grid is shown.
        // Destroying the activity must empty it.
        assertTrue(PromoListAdapter2.ViewHolder.sViewHolders.size() > 0);
        controller.pause().stop().destroy();
        assertEquals(0, PromoListAdapter2.ViewHolder.sViewHolders.size());
    }

    @Test
    public void exitIntentFinishesTheLauncherAndTellsTheServices() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                LauncherActivity.createIntent(app)).setup();
        assertFalse(controller.get().isFinishing());

        // the exit menu item, from any screen, reaches the running launcher as a new intent
        MainApp.onAppOptionsItemSelected(controller.get(), R.id.menu_exit);
        // The menu handler starts the launcher with an exit intent rather than finishing anything
        // itself. The intent is delivered to this same instance through newIntent.
        Intent exit = shadowOf(app).getNextStartedActivity();
        controller.newIntent(exit);

        // Handling the exit finishes the activity and broadcasts AppExitBroadcast.ACTION.
        assertTrue(controller.get().isFinishing());
        assertTrue(sent(app, AppExitBroadcast.ACTION));
    }

    @Test
    public void exitIntentOnAColdStartFinishesInOnCreate() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create runs here, so an exit intent at launch must finish the activity during
        // onCreate.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class,
                LauncherActivity.createIntentForExitApp(app)).create().get();

        assertTrue(activity.isFinishing());
        assertTrue(sent(app, AppExitBroadcast.ACTION));
    }

    @Test
    public void theLauncherReopensOnTheTabLeftLast() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LauncherActivity> first = Robolectric.buildActivity(LauncherActivity.class,
                LauncherActivity.createIntent(app)).setup();
        ViewPager pager = (ViewPager) first.get().findViewById(R.id.pager);
        // A first launch, with no page remembered, opens on index 1.
        assertEquals(1, pager.getCurrentItem());
        int last = pager.getAdapter().getCount() - 1;
        pager.setCurrentItem(last, false);
        // Destroying the first instance stores its current page, which the second launch must
        // restore.
        first.pause().stop().destroy();

        LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class,
                LauncherActivity.createIntent(app)).setup().get();
        assertEquals(last, ((ViewPager) second.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void scannedCodeOpensTheVideoItNamesOrSaysItIsNotSupported() {
        Application app = RuntimeEnvironment.getApplication();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class,
                LauncherActivity.createIntent(app)).setup().get();

        MainApp.onAppOptionsItemSelected(activity, R.id.menu_scan);
        // The scan item starts a scanner activity. Its result is fed back with the scanned text
        // under SCAN_RESULT.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "bili://av10001"));
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPageListActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(10001, ((BiliVideoData) video.getParcelableExtra("video_data")).mAvid);

        MainApp.onAppOptionsItemSelected(activity, R.id.menu_scan);
        scan = shadowOf(activity).getNextStartedActivity();
        // A code that isn't a bili link starts nothing and shows the not-supported toast.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://www.example.com/x"));
        assertEquals(app.getString(R.string.qrcode_not_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberPanelShowsTheSignedInMemberOrTheLoginEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LauncherActivity out = Robolectric.buildActivity(LauncherActivity.class,
                LauncherActivity.createIntent(app)).setup().visible().get();
        settle(2);
        // With no saved token, the login entry shows and the member panel is INVISIBLE rather than
        // GONE.
        assertEquals(View.VISIBLE, out.findViewById(R.id.menu_login).getVisibility());
        assertEquals(View.INVISIBLE, out.findViewById(R.id.member_info).getVisibility());

        BLAToken token = new BLAToken();
        token.mMid = "1001";
        token.mAccessKey = stub.store().tokenFor(1001);
        // The token for member 1001 is saved before the second activity is built, so that activity
        // loads the member, whom the stub store lists as alice with 15 coins.
        BLAClient.defaultClient(app).saveToken(token);
        LauncherActivity in = Robolectric.buildActivity(LauncherActivity.class,
                LauncherActivity.createIntent(app)).setup().visible().get();
        settle(2);
        assertEquals(View.VISIBLE, in.findViewById(R.id.member_info).getVisibility());
        assertEquals("alice", ((TextView) in.findViewById(R.id.account)).getText().toString());
        assertEquals("15", ((TextView) in.findViewById(R.id.coins)).getText().toString());
    }

    /** the videos the category list holds in the row of a category */
    private static List<String> rowTitles(LauncherActivity activity, int tid) {
        // Collects titles from every CategoryListFragment in the activity, matching rows by mTid.
        // Null sub slots are skipped.
        List<String> titles = new ArrayList<String>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryListFragment) {
                CategoryListAdapter adapter = ((CategoryListFragment) f).getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    Object item = adapter.getItem(i);
                    if (item instanceof CategoryListItem && ((CategoryListItem) item).mTid == tid) {
                        for (CategoryListItemSub sub : ((CategoryListItem) item).mSubArray) {
                            if (sub != null) {
                                titles.add(sub.mData.mTitle);
                            }
                        }
                    }
                }
            }
        }
        return titles;
    }

    private static boolean sent(Application app, String action) {
        // True when any broadcast recorded on the application carries this action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** runs the app's clock forward while network and background work complete */
    static void settle(int seconds) throws InterruptedException {
        // Each 250 ms step of main-looper time is followed by 100 ms of real sleep. So settle(6)
        // runs 24 steps and gives background threads 2.4 s of wall time.
        for (int t = 0; t < seconds * 1000; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
    }
}
