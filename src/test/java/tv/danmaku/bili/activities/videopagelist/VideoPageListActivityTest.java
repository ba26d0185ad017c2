/*
 * Tests the video detail screen, opened from an abiliav view URI against a stub store. It covers
 * the title, page list, author and play button, auto-start into the player, a video with an empty
 * page list, and the options menu actions. The open helper binds the download service and builds
 * the activity. It then polls until either the play-button text appears or the list footer shows
 * the retry text, so each test starts from a loaded or a failed screen. pageList finds the
 * page-list fragment among the support fragments, and footerText reads that list's last row.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.CDNTestActivity;
import tv.danmaku.bili.activities.author.AuthorVideoListActivity;
import tv.danmaku.bili.activities.feedback.FeedbackActivity;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.stub.server.StubStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPageListActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Binds the download service before the activity is created, so the screen finds it when it
     * sets up.
     */
    private VideoPageListActivity open(int avid) throws Exception {
        BrowseTestSupport.bindDownloadService(app);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("abiliav://av" + avid));
        final VideoPageListActivity activity = Robolectric.buildActivity(VideoPageListActivity.class, view)
                .setup().visible().get();
        // loaded (play button text) or failed (retry footer)
        BrowseTestSupport.settleUntil(20, new Callable<Boolean>() {
            public Boolean call() {
                return BrowseTestSupport.texts(activity.getWindow().getDecorView())
                        .contains(activity.getString(R.string.click_to_play))
                        || activity.getString(R.string.emoticon__failed_need_retry).equals(footerText(activity));
            }
        });
        return activity;
    }

    @Test
    public void viewUriShowsTitlePagesAndAuthorAndPlayReachesThePlayer() throws Exception {
        // Two pages, so the adapter count is 2 and the formatted page total below is built with 2.
        stub.store().load("{\"videos\":[{\"aid\":82001,\"typeid\":28,\"title\":\"Detail song\",\"mid\":1001,"
                + "\"play\":321,\"tag\":\"song,detail\",\"pages\":[{\"cid\":82011,\"part\":\"Opening\"},"
                + "{\"cid\":82012,\"part\":\"Ending\"}]}]}");
        VideoPageListActivity activity = open(82001);

        View decor = activity.getWindow().getDecorView();
        List<String> texts = BrowseTestSupport.texts(decor);
        assertTrue(texts.toString(), texts.contains("Detail song"));
        // The ListView adapter is a HeaderViewListAdapter because of the header and footer rows;
        // unwrapping it counts only page rows.
        VideoPageListAdapter pages = (VideoPageListAdapter) ((HeaderViewListAdapter) pageList(activity)
                .getListView().getAdapter()).getWrappedAdapter();
        assertEquals(2, pages.getCount());
        assertEquals("Opening", ((VideoPageListItem) pages.getItem(0)).mData.mPageTitle);
        assertEquals("Ending", ((VideoPageListItem) pages.getItem(1)).mData.mPageTitle);
        // The author name checked is the one the stub store holds for mid 1001.
        assertTrue(texts.toString(), texts.contains("alice"));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.fmt_total_video_pages, 2)));

        decor.findViewById(R.id.author).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own started activity.
        Intent author = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthorVideoListActivity.class.getName(), author.getComponent().getClassName());

        decor.findViewById(R.id.play).performClick();
        Intent player = shadowOf(app).getNextStartedActivity();
        // The player is matched by class-name suffix only.
        assertTrue(player.getComponent().getClassName(), player.getComponent().getClassName().endsWith(".PlayerActivity"));
    }

    @Test
    public void autoStartLoadsThePagesInTheBackgroundThenOpensThePlayerAndFinishes() throws Exception {
        stub.store().load("{\"videos\":[{\"aid\":82004,\"typeid\":28,\"title\":\"Auto song\",\"mid\":1001}]}");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("abiliav://av82004"));
        // With this extra set, the screen loads in the background and opens the player without a
        // click; the activity is not made visible.
        view.putExtra("play.auto.start", true);
        VideoPageListActivity activity = Robolectric.buildActivity(VideoPageListActivity.class, view).setup().get();
        // Fixed settle rounds instead of polling: afterwards the player must have been started and
        // the activity must be finishing.
        BrowseTestSupport.settle(5);

        Intent player = shadowOf(app).getNextStartedActivity();
        assertTrue(player.getComponent().getClassName(), player.getComponent().getClassName().endsWith(".PlayerActivity"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoWithoutPagesIsShownAsFailedNotLoaded() throws Exception {
        stub.store().load("{\"videos\":[{\"aid\":82002,\"typeid\":28,\"title\":\"Empty song\",\"mid\":1001}]}");
        // Replaces the video's pages with an empty array after loading, so the video exists but
        // has nothing to play.
        stub.store().videos.get(82002).put("pages", new JSONArray());
        VideoPageListActivity activity = open(82002);

        assertEquals(activity.getString(R.string.emoticon__failed_need_retry), footerText(activity));
        activity.findViewById(R.id.play).performClick();
        // Null shows the play click started nothing while the screen is in the failed state.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void menuAddsToFavouritesOpensCommentsAndTestAndStartsDownloadMode() throws Exception {
        stub.store().load("{\"videos\":[{\"aid\":82003,\"typeid\":28,\"title\":\"Menu song\",\"mid\":1001}]}");
        // Signs in user 1002 with an access key issued by the store, so the favourite request is
        // accepted and recorded under 1002.
        BLAToken token = new BLAToken();
        token.mMid = "1002";
        token.mAccessKey = stub.store().tokenFor(1002);
        BLAClient.defaultClient(app).saveToken(token);
        VideoPageListActivity activity = open(82003);
        // the detail's menu offers no comment item (only the comment editor shows it)
        assertFalse(BrowseTestSupport.optionsMenu(activity).findItem(R.id.menu_create_comment).isVisible());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_to_favorite_list));
        BrowseTestSupport.settle(2);
        // The favourite lands in the store's set for 1002, and the success toast is shown.
        assertTrue(StubStore.set(stub.store().favourites, 1002).contains(82003));
        assertEquals(activity.getString(R.string.BiliApiStowAdd_succeeded), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_discuss));
        assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_test));
        assertEquals(CDNTestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download));
        BrowseTestSupport.settle(1);
        // Download mode is a state of the page-list fragment, not of the activity.
        assertTrue(pageList(activity).isDownloadingMode());
    }

    /** the text of the list's last row, the loading footer while it is attached */
    static String footerText(VideoPageListActivity activity) {
        // Null while the fragment is missing or its view is not created yet, which the polling in
        // open can meet early on.
        VideoPageListFragment fragment = pageList(activity);
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        ListAdapter adapter = fragment.getListView().getAdapter();
        // Builds the last row afresh from the adapter, which is the footer while it is attached,
        // and returns null if that row has no R.id.text view.
        View last = adapter.getView(adapter.getCount() - 1, null, fragment.getListView());
        TextView text = (TextView) last.findViewById(R.id.text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Returns the first VideoPageListFragment among the support fragments, or null if none is
     * attached.
     */
    static VideoPageListFragment pageList(VideoPageListActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoPageListFragment) {
                return (VideoPageListFragment) f;
            }
        }
        return null;
    }
}
