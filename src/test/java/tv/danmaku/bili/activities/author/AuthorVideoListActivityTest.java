/*
 * Tests the author space screen for user 1001 ("alice"), opened while user 1002 is signed in. The
 * test seeds three videos, saves a token for 1002 straight through BLAClient, opens the screen and
 * lets it settle. It then checks that the author's name is shown and that the body fragment lists
 * the seeded titles. Two clicks on the follow button must remove 1001 from 1002's follows in the
 * store and then add it back, with the button's label following each change. The titles helper
 * collects the titles of video rows only.
 */
package tv.danmaku.bili.activities.author;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo;
import tv.danmaku.stub.server.StubStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthorVideoListActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void authorSpaceShowsInfoAndVideosAndFollowToggles() throws Exception {
        // Loads three videos titled "Alice song 1" to "Alice song 3" into the store.
        stub.store().load(BrowseTestSupport.videos(83001, 3, 28, "Alice song"));
        // signed in as bob (1002), who already follows alice (1001) in the seed
        BLAToken token = new BLAToken();
        token.mMid = "1002";
        // The access key is the one the store holds for 1002, so this saved token makes requests
        // as 1002.
        token.mAccessKey = stub.store().tokenFor(1002);
        BLAClient.defaultClient(app).saveToken(token);

        AuthorVideoListActivity activity = Robolectric.buildActivity(AuthorVideoListActivity.class,
                AuthorVideoListActivity.createIntent(app, 1001, "alice")).setup().visible().get();
        // Lets the author info and video list loads finish before any view is read.
        BrowseTestSupport.settle(5);

        View decor = activity.getWindow().getDecorView();
        List<String> texts = BrowseTestSupport.texts(decor);
        // The full text list is the failure message, so a miss shows what was on screen.
        assertTrue(texts.toString(), texts.contains("alice"));
        AuthorVideoListFragment list = (AuthorVideoListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.body);
        assertTrue(titles(list).containsAll(Arrays.asList("Alice song 1", "Alice song 2", "Alice song 3")));

        TextView follow = (TextView) decor.findViewById(R.id.author_add_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals(activity.getString(R.string.author_alreay_follow), follow.getText().toString());

        // The seed has 1002 following 1001, so the first click unfollows: the store's set for 1002
        // loses 1001 and the label becomes "add follow".
        follow.performClick();
        BrowseTestSupport.settle(2);
        assertFalse(StubStore.set(stub.store().follows, 1002).contains(1001));
        assertEquals(activity.getString(R.string.author_add_follow), follow.getText().toString());

        // The second click follows again, bringing back the store entry and the "already follow"
        // label.
        follow.performClick();
        BrowseTestSupport.settle(2);
        assertTrue(StubStore.set(stub.store().follows, 1002).contains(1001));
        assertEquals(activity.getString(R.string.author_alreay_follow), follow.getText().toString());
    }

    /**
     * Adapter rows of other types are skipped, so only video titles are returned.
     */
    static List<String> titles(AuthorVideoListFragment list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof VideoListItemVideo) {
                out.add(((VideoListItemVideo) list.getAdapter().getItem(i)).mData.mTitle);
            }
        }
        return out;
    }
}
