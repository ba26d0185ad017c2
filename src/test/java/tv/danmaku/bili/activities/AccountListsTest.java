/*
 * Robolectric tests of three list screens for a signed-in member: the follow list, the dynamic
 * feed and the play history, each run against the in-process stub server that StubServerRule
 * starts. A test signs a seeded member in with stub.logIn and adds data to the stub store's maps
 * where it needs more. It then builds the activity and calls shows, which lays out the screen's
 * ListView again on every poll until each expected title is a row text. The history test also
 * drives the options menu and the confirm dialog, then checks that the server map, the local
 * database and the list all drop their entries.
 */
package tv.danmaku.bili.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.danmaku.bili.BrowseTestSupport.settleUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.dynamic.DynamicListActivity;
import tv.danmaku.bili.activities.myfollowlist.FollowListActivity;
import tv.danmaku.bili.activities.videohistory.VideoHistoryActivity;
import tv.danmaku.bili.activities.videohistory.VideoHistoryDBStorage;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api2.BLAClient;

/** J15-J17: the member's follow list, dynamic feed and play history. */
@RunWith(RobolectricTestRunner.class)
public class AccountListsTest {
    /**
     * Starts the stub server for this test class; store() exposes its maps, which the tests read
     * and change.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshClient() {
        // Nulls BLAClient's static sInstance before each test, so a client left there by an
        // earlier test is not reused.
        ReflectionHelpers.setStaticField(BLAClient.class, "sInstance", null);
    }

    /** waits until the activity's list shows a row holding each text */
    private static List<String> shows(final Activity a, final String... wanted) throws Exception {
        // Cleared at the start of every poll, so the returned list holds only the texts seen by
        // the last, successful poll.
        final List<String> shown = new ArrayList<String>();
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                shown.clear();
                // The list may not exist yet while the activity is still loading, so null just
                // means "poll again".
                ListView list = BrowseTestSupport.find(a.getWindow().getDecorView(), ListView.class);
                if (list == null) {
                    return false;
                }
                // A 1080 x 100000 px layout lets the ListView create child views for as many rows
                // as fit in that height, not only the few a phone-sized screen holds; texts can
                // only read rows that exist as children.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 100000);
                shown.addAll(BrowseTestSupport.texts(list));
                // List.contains compares with equals, so each wanted text must equal a whole row
                // text; a single miss returns false and the poll repeats.
                for (String w : wanted) {
                    if (!shown.contains(w)) {
                        return false;
                    }
                }
                return true;
            }
        }));
        return shown;
    }

    @Test
    public void followListShowsFollowedMembers() throws Exception {
        // Saves member 1002's token in the app's client, so the follow list loads for that member.
        stub.logIn(1002); // bob follows alice
        shows(Robolectric.buildActivity(FollowListActivity.class).setup().get(), "alice");
    }

    @Test
    public void dynamicFeedShowsVideosOfFollowedMembers() throws Exception {
        stub.logIn(1002);
        // Gives the signed-in member 1002 a followed-specials set holding only 501, so the feed
        // also carries special 501's episode (video 10004).
        stub.store().spFollows.put(1002, new java.util.HashSet<Integer>(java.util.Arrays.asList(501)));
        // Titles are read from the store rather than written out, so the checks follow whatever
        // the seed holds.
        String aliceVideo = stub.store().videos.get(10001).getString("title");
        String episode = stub.store().videos.get(10004).getString("title");
        Activity a = Robolectric.buildActivity(DynamicListActivity.class).setup().get();
        shows(a, aliceVideo, episode);

        // a followed special's row: the header names the special, the row the episode
        ListView list = BrowseTestSupport.find(a.getWindow().getDecorView(), ListView.class);
        // Scans the rows left laid out by the last shows poll: R.id.name holds a row's title and
        // R.id.title its header. The first row whose name equals the episode title must show
        // special 501's title, and the test ends there.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            TextView header = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (name != null && episode.equals(name.getText().toString())) {
                assertEquals(stub.store().specials.get(501).getString("title"), header.getText().toString());
                return;
            }
        }
        // Reached only when no laid-out row is named after the episode.
        throw new AssertionError("no row for " + episode);
    }

    @Test
    public void historyJoinsServerAndLocalAndClears() throws Exception {
        stub.logIn(1003);
        // Replaces member 1003's server history with a new ordered map holding one entry, video
        // 10004 at time 1420000000, so any seeded history for 1003 is dropped.
        stub.store().history.put(1003, new java.util.LinkedHashMap<Integer, Long>());
        stub.store().history.get(1003).put(10004, 1420000000L);
        // A second entry exists only in the local database: video 10005 is written through
        // VideoHistoryDBStorage, so the screen passes only if it joins both sources.
        BiliVideoData local = new BiliVideoData();
        local.mAvid = 10005;
        local.mTitle = stub.store().videos.get(10005).getString("title");
        VideoHistoryDBStorage.asyncWriteHistory(context, local);

        final VideoHistoryActivity a = Robolectric.buildActivity(VideoHistoryActivity.class).setup().get();
        shows(a, stub.store().videos.get(10004).getString("title"), local.mTitle);

        // The clear item must be visible and titled with R.string.clear before the test clicks it.
        android.view.MenuItem clear = BrowseTestSupport.optionsMenu(a).findItem(R.id.menu_clear_history);
        assertTrue(clear.isVisible());
        assertEquals(a.getString(R.string.clear), clear.getTitle().toString());
        // The click opens a confirm AlertDialog; pressing its positive button starts the clear.
        shadowOf(a).clickMenuItem(R.id.menu_clear_history);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cleared toast marks the end of the clear. Only then does the test check that the
        // server map entry is gone (null, not empty), that readHistory(1, 20) returns no rows, and
        // that the list no longer shows the local title.
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return a.getString(R.string.toast_video_history_has_been_cleared)
                        .equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertNull(stub.store().history.get(1003));
        assertTrue(new VideoHistoryDBStorage(context).readHistory(1, 20).mList.isEmpty());
        assertFalse(BrowseTestSupport.texts(BrowseTestSupport.find(a.getWindow().getDecorView(), ListView.class)).contains(local.mTitle));
    }
}
