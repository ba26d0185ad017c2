/*
 * Tests favourites against the store: adding a video, listing it and deleting it, and the
 * logged-out case. After logging in as 1003, the add test runs AsyncAddToFavoriteList and waits
 * for its success toast before checking the store's set. It then opens the list, waits until the
 * plain FavoriteListFragment page shows the row, and deletes that row through the fragment's
 * context menu. The logged-out test expects the activity to finish and start LoginActivity.
 */
package tv.danmaku.bili.activities.favoritelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.danmaku.bili.BrowseTestSupport.settleUntil;
import static tv.danmaku.bili.BrowseTestSupport.toastShown;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.Callable;

import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.api.AsyncAddToFavoriteList;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.fragments.videolist.VideoListAdapter;
import tv.danmaku.bili.fragments.videolist.VideoListItem;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo;
import tv.danmaku.stub.server.StubStore;

/** J14: favourites add (long press / menu task), list and delete. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshClient() {
        // Clears the BLAClient cached by an earlier test, so each test's login state is the one
        // this test sets up.
        ReflectionHelpers.setStaticField(BLAClient.class, "sInstance", null);
    }

    private VideoListItemVideo findRow(VideoListAdapter adapter, int avid) {
        // A null adapter ends the loop at once and gives null, so polling can start before the
        // page has an adapter.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            VideoListItem item = adapter.getItem(i);
            if (item instanceof VideoListItemVideo && ((VideoListItemVideo) item).mData.mAvid == avid) {
                return (VideoListItemVideo) item;
            }
        }
        return null;
    }

    @Test
    public void addListDelete() throws Exception {
        stub.logIn(1003);
        // This set is read once here and checked after both the add and the delete.
        Set<Integer> favourites = StubStore.set(stub.store().favourites, 1003);

        BiliVideoData video = new BiliVideoData();
        video.mAvid = 10003;
        // The add needs only the avid of the video.
        new AsyncAddToFavoriteList(context).execute(video);
        assertTrue(settleUntil(60, toastShown(context.getString(R.string.BiliApiStowAdd_succeeded))));
        assertTrue(favourites.contains(10003));

        final FavoriteListActivity a = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        final FavoriteListFragment[] pages = new FavoriteListFragment[1];
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                    // If several pages match, the last one found is kept.
                    if (f != null && f.getClass() == FavoriteListFragment.class) { // not its subclass of the specials tab
                        pages[0] = (FavoriteListFragment) f;
                    }
                }
                // Polling ends only when the page exists and its adapter holds row 10003.
                return pages[0] != null && findRow(pages[0].getAdapter(), 10003) != null;
            }
        }));
        final FavoriteListFragment list = pages[0];

        // the row's context menu: delete
        final VideoListItemVideo row = findRow(list.getAdapter(), 10003);
        // No real long press happens, so the menu item is made to return the row itself as its
        // menu info, which is how the fragment learns which video to delete.
        list.onContextItemSelected(new RoboMenuItem(R.id.menu_delete_from_favorite_list) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        });
        assertTrue(settleUntil(60, toastShown(context.getString(R.string.BiliApiStowDelete_succeeded))));
        assertFalse(favourites.contains(10003));
        // The deleted row must also be gone from the list, not only from the store.
        assertEquals(null, findRow(list.getAdapter(), 10003));
    }

    @Test
    public void loggedOutUserIsSentToLogin() throws Exception {
        final FavoriteListActivity a = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                // Without a login the screen finishes itself, and the started activity is checked
                // after that.
                return a.isFinishing();
            }
        }));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
