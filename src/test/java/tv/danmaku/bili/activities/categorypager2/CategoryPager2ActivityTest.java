/*
 * Tests the category pager opened on Music (3) through the list of its child category 28, with 60
 * videos seeded there. The first load must show 8 recommended videos plus the newest 24. Each
 * scroll to the last row loads 24 more, until an empty page makes the footer show the no-more
 * text. Picking the second entry of the order spinner rebuilds the list as a single page of 24
 * under the "hot" title. The helpers find the child list by tid, count its video rows and read its
 * footer text.
 */
package tv.danmaku.bili.activities.categorypager2;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.fragments.categoryvideolist.CategoryVideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListAdapter;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CategoryPager2ActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void childCategoryListShowsSeededVideosAndLoadsTheNextPages() throws Exception {
        // 60 videos in "Original songs" (28), a child of Music (3)
        stub.store().load(BrowseTestSupport.videos(81001, 60, 28, "Pager song"));

        CategoryPager2Activity activity = Robolectric.buildActivity(CategoryPager2Activity.class,
                CategoryPager2Activity.createIntent(RuntimeEnvironment.getApplication(), 3)).setup().visible().get();
        // Lets the pager create its fragments and their first pages load before anything is read.
        BrowseTestSupport.settle(6);

        CategoryVideoListFragment fragment = listOf(activity, 28);
        assertNotNull(fragment);
        // page 1: the 8 most played under "recommended", page 2: the newest 24
        List<String> texts = BrowseTestSupport.texts(fragment.getView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.SectionTitle_recommended_of_category)));
        assertTrue(texts.toString(), texts.contains("Pager song 60"));
        // 8 recommended plus 24 newest gives 32 video rows.
        assertEquals(8 + 24, videoCount(fragment.getAdapter()));

        // scrolling down loads the next 24; more remain, so the footer must not claim the end
        ListView list = fragment.getListView();
        // Selecting the last row is the scroll that makes the list load its next page.
        list.setSelection(list.getCount() - 1);
        BrowseTestSupport.settle(3);
        // 8 + 48 = 56; with 60 in the category 12 remain, so the footer must not yet show the
        // no-more text.
        assertEquals(8 + 48, videoCount(fragment.getAdapter()));
        String noMore = activity.getString(R.string.emoticon__no_more_data);
        assertFalse(noMore.equals(loadingText(fragment)));

        // scrolling to the end loads the rest, then an empty page ends the list
        int inCategory = 0;
        for (JSONObject v : stub.store().videos.values()) {
            inCategory += v.optInt("typeid") == 28 ? 1 : 0;
        }
        // With exactly 60 in the category, the first scroll adds the last 12 and the next gets an
        // empty page that ends the list; the third finds nothing more to load.
        for (int i = 0; i < 3; i++) {
            list.setSelection(list.getCount() - 1);
            BrowseTestSupport.settle(3);
        }
        // The 8 recommended rows are counted on top of every video in the category.
        assertEquals(8 + inCategory, videoCount(fragment.getAdapter()));
        assertEquals(noMore, loadingText(fragment));

        // the order spinner rebuilds the pages: "hot" lists by plays under the order's name
        Spinner spinner = (Spinner) activity.getSupportActionBar().getCustomView();
        // The spinner starts on the local default order.
        assertEquals(activity.getString(R.string.BiliApi_ListOrder_local_default),
                ((TextView) spinner.getSelectedView().findViewById(android.R.id.text1)).getText().toString());
        spinner.setSelection(1);
        BrowseTestSupport.settle(4);
        // The fragment is looked up again because the order change rebuilds the pages.
        fragment = listOf(activity, 28);
        texts = BrowseTestSupport.texts(fragment.getView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.BiliApi_ListOrder_hot)));
        assertTrue(texts.toString(), texts.contains("Pager song 60"));
        // The hot order shows one page of 24 and no recommended rows.
        assertEquals(24, videoCount(fragment.getAdapter()));
    }

    static String loadingText(Fragment fragment) {
        // R.id.text in the fragment's view is the footer whose text the paging tests compare.
        return ((TextView) fragment.getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Returns the first CategoryVideoListFragment whose tid matches, or null if none does.
     */
    static CategoryVideoListFragment listOf(CategoryPager2Activity activity, int tid) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryVideoListFragment && ((CategoryVideoListFragment) f).getTid() == tid) {
                return (CategoryVideoListFragment) f;
            }
        }
        return null;
    }

    /**
     * Counts only VideoListItemVideo rows, so section titles and other rows are left out.
     */
    static int videoCount(VideoListAdapter adapter) {
        int n = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof VideoListItemVideo) {
                n++;
            }
        }
        return n;
    }
}
