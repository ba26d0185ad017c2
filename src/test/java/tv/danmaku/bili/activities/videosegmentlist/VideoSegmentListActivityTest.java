/*
 * Opens the segment list for page 1 (cid 20001) of the seeded video 10001, using player params
 * read from preferences. It waits until the grid has rows, expects two segments, then taps the
 * second and checks that a player activity starts. The resolve fields are set on params before
 * createIntent, which takes those params to build the intent.
 */
package tv.danmaku.bili.activities.videosegmentlist;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoSegmentListActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void segmentsOfThePageAreListedAndATapPlaysThatSegment() throws Exception {
        // seeded video 10001: one page (cid 20001) served as two FLV segments
        PlayerParams params = PlayerStrategy.createParamsFromPreferences(app);
        // The fields below go into the resolve params held by params, the object passed to
        // createIntent.
        ResolveParams resolve = params.obtainResolveParams();
        resolve.mAvid = 10001;
        resolve.mPage = 1;
        resolve.mCid = "20001";
        resolve.mFrom = "vupload";
        VideoSegmentListActivity activity = Robolectric.buildActivity(VideoSegmentListActivity.class,
                VideoSegmentListActivity.createIntent(app, params)).setup().visible().get();
        final GridView grid = (GridView) activity.findViewById(R.id.seg_list);
        // Polls up to 15 rounds for the first rows; the result is not asserted, because the count
        // check below fails if nothing arrived.
        BrowseTestSupport.settleUntil(15, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() > 0;
            }
        });

        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is the second of the two segments.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertTrue(player.getComponent().getClassName(), player.getComponent().getClassName().endsWith("PlayerActivity"));
    }
}
