/*
 * Downloads the seeded two-segment video 10001 through the page list and the download service,
 * then checks what a finished download allows; the tests run in name order. The first test remuxes
 * from the download list: it expects one MP4 in place of the segment folder, no MP4 for a page
 * still downloading, and the resolver pointing at the MP4. The second stops the server after the
 * download and expects the segments to resolve to local files and play in PlayerActivity.
 */
package tv.danmaku.bili.services.videodownload;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.player.PlayerHost;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.bili.activities.playernew.PlayerActivity;
import tv.danmaku.bili.activities.videodownload.VideoDownloadListActivity;
import tv.danmaku.bili.activities.videodownload.VideoDownloadListAdapter;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.api.mediaresource.MediaResourcesResolver;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironment;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.Segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** the seeded two-segment video 10001, downloaded, then remuxed and played from its folder */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadedPlaybackTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Shared by both tests: sets Wi-Fi, queues every page of 10001, and waits for page 1's
     * danmaku.xml as the sign that it finished.
     */
    private void download() throws Exception {
        VideoDownloadTest.onWifi(app);
        VideoDownloadTest.queueAllPages(app, 10001);
        assertTrue(BrowseTestSupport.settleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                return new File(VideoDownloadTest.pageDir(10001, 1), "danmaku.xml").isFile();
            }
        }));
    }

    @Test
    public void a_remuxMakesOneMp4AndSkipsAPageStillDownloading() throws Exception {
        download();
        // another page, still downloading
        BiliVideoPageData page = new BiliVideoPageData(10002, 1);
        page.mCid = "20002";
        page.mFrom = "vupload";
        // pageDir(0, 0) is download/0/0, so two getParentFile calls reach the download folder that
        // the environment takes as its root.
        VideoDownloadEnvironment env = new VideoDownloadEnvironment(VideoDownloadTest.pageDir(0, 0).getParentFile().getParentFile(), true);
        env.mAvid = 10002;
        env.mPage = 1;
        env.saveEntry(new VideoDownloadEntry(10002, "lua.hdflv", "Still coming", page));

        VideoDownloadListActivity list = Robolectric.buildActivity(VideoDownloadListActivity.class).setup().visible().get();
        BrowseTestSupport.settle(3);
        VideoDownloadListAdapter adapter = (VideoDownloadListAdapter) ((android.widget.ExpandableListView)
                list.findViewById(android.R.id.list)).getExpandableListAdapter();
        adapter.selectAll();
        // Both the finished page and the unfinished one are selected, so the remux gets both.
        assertEquals(2, adapter.getSelectedEntries().size());
        list.findViewById(R.id.menu_download_remux_selected).performClick();
        // The MP4 sits beside the segment folder and is named after the type tag with _remux.mp4.
        File mp4 = new File(VideoDownloadTest.pageDir(10001, 1), "lua.hdflv_remux.mp4");
        final File segments = new File(VideoDownloadTest.pageDir(10001, 1), "lua.hdflv");
        // The segment folder disappearing marks the remux finishing; the extra settle lets the
        // remaining work run before the size check.
        assertTrue(BrowseTestSupport.settleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                return !segments.exists();
            }
        }));
        BrowseTestSupport.settle(2);
        // More than 1 KB, so an empty or header-only file does not pass.
        assertTrue(mp4.length() > 1024);
        // The unfinished page is skipped and gets no MP4.
        assertFalse(new File(VideoDownloadTest.pageDir(10002, 1), "lua.hdflv_remux.mp4").exists());
        // the remuxed page still counts as downloaded and plays its MP4
        MediaResource mr = MediaResourcesResolver.resolveDownloaded(app, "vupload", 10001, 1, "20001");
        // The resolver now returns the MP4's file URI as the play address.
        assertEquals(Uri.fromFile(mp4).toString(), mr.mPlayIndex.mNormalMrl);
    }

    @Test
    public void b_aCompletedPagePlaysWithTheNetworkGone() throws Exception {
        PlayerHost.serveClips();
        download();
        // With the server stopped, any step below that still needed the network would fail.
        stub.server().stop();

        MediaResource mr = MediaResourcesResolver.resolveDownloaded(app, "vupload", 10001, 1, "20001");
        assertNotNull(mr);
        assertTrue(mr.mPlayIndex.mIsDownloaded);
        // One entry per seeded segment; each must point at a non-empty file on disk.
        assertEquals(2, mr.mPlayIndex.mSegmentList.size());
        for (Segment segment : mr.mPlayIndex.mSegmentList) {
            // Segment URLs are file URIs, and their path is the file on disk.
            File file = new File(Uri.parse(segment.mUrl).getPath());
            assertTrue(segment.mUrl, file.length() > 0);
        }

        // the download list's play button plays it in the player
        VideoDownloadListActivity list = Robolectric.buildActivity(VideoDownloadListActivity.class).setup().visible().get();
        BrowseTestSupport.settle(3);
        android.widget.ExpandableListView rows = (android.widget.ExpandableListView) list.findViewById(android.R.id.list);
        // Takes the first group's first child row from the adapter and clicks its play button.
        rows.getExpandableListAdapter().getChildView(0, 0, true, null, rows).findViewById(R.id.play).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().visible().get();
        SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
        // Polls up to 60 times at 100 ms, about six seconds, until the video reports it is
        // playing.
        for (int i = 0; i < 60 && video.getState() != SimplePlayerVideoView.STATE_PLAYING; i++) {
            PlayerHost.settleMillis(100);
        }
        assertEquals(SimplePlayerVideoView.STATE_PLAYING, video.getState());
    }
}
