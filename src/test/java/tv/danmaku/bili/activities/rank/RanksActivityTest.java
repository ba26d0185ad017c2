/*
 * Loads three videos with different play counts into the stub store and opens RanksActivity on the
 * hot type. It then checks the visible texts across tabs: website rows ordered by play count, only
 * the original video on the original tab, and the no-more footer instead of a loading one. Next it
 * saves a token for user 1002 and finds the website RankListFragment by the avid of its first row.
 * Finally it checks that a row click starts VideoPageListActivity and that the add-to-favourites
 * context item puts the video into that user's stub favourites.
 */
package tv.danmaku.bili.activities.rank;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.widget.AdapterView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo;
import tv.danmaku.stub.server.StubStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RanksActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hotRanksListTheMostPlayedVideosInOrder() throws Exception {
        // Play counts of 9M, 8M and 7M rank 85002, 85001 and 85003 as 1, 2 and 3 on the website
        // tab; only 85003 is marked original, so it is rank 1 on the original tab.
        stub.store().load("{\"videos\":["
                + "{\"aid\":85001,\"typeid\":28,\"title\":\"Rank second\",\"mid\":1001,\"play\":8000000},"
                + "{\"aid\":85002,\"typeid\":28,\"title\":\"Rank first\",\"mid\":1001,\"play\":9000000},"
                + "{\"aid\":85003,\"typeid\":28,\"title\":\"Rank original\",\"mid\":1001,\"play\":7000000,\"original\":true}]}");

        RanksActivity activity = Robolectric.buildActivity(RanksActivity.class,
                RanksActivity.createIntent(app, RanksActivity.TYPEHOT)).setup().visible().get();
        BrowseTestSupport.settle(6);

        // tabs: original, website (shown first), bangumi
        List<String> texts = BrowseTestSupport.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.ranks_website)));
        assertTrue(texts.toString(), texts.contains("1. Rank first"));
        assertTrue(texts.toString(), texts.contains("2. Rank second"));
        assertTrue(texts.toString(), texts.contains("3. Rank original"));

        // the original tab ranks only original videos
        assertTrue(texts.toString(), texts.contains("1. Rank original"));
        // a rank list is one page: it ends with "no more", not a loading footer
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.emoticon__no_more_data)));
        assertFalse(texts.toString(), texts.contains(activity.getString(R.string.emoticon__loading)));

        // the list engine: a row tap opens that video, the long-press menu adds it to favourites
        BLAToken token = new BLAToken();
        token.mMid = "1002";
        token.mAccessKey = stub.store().tokenFor(1002);
        BLAClient.defaultClient(app).saveToken(token);
        RankListFragment website = null;
        // The website tab is the fragment with a view whose first item is video 85002; if none
        // matches, website stays null and the click below throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RankListFragment && f.getView() != null
                    && ((RankListFragment) f).getListView().getItemAtPosition(0) instanceof VideoListItemVideo
                    && ((VideoListItemVideo) ((RankListFragment) f).getListView().getItemAtPosition(0)).mData.mAvid == 85002) {
                website = (RankListFragment) f;
            }
        }
        website.onAbsListItemClick(website.getListView(), null, 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPageListActivity.class.getName(), opened.getComponent().getClassName());

        // The menu item is given an AdapterContextMenuInfo at position 0, so the long-pressed row
        // is the first one, video 85002.
        website.onContextItemSelected(new RoboMenuItem(R.id.menu_add_to_favorite_list) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        // Settling lets the favourites request reach the stub server before its store is checked.
        BrowseTestSupport.settle(2);
        assertTrue(StubStore.set(stub.store().favourites, 1002).contains(85002));
    }
}
