/*
 * Checks VideoRemuxer.remux on a page laid out on disk the way the downloader leaves it. setUp
 * starts a StubServer over the seeded store and resolves the play index of video 10001 page 1
 * through LuaResolveApi. It then points a VideoDownloadEnvironment under files/download at that
 * page, writes the index, and copies every segment into the environment's segment paths. Each test
 * sets and saves the entry's completion flag, then calls remux, and the shared mCallback leaves
 * what it last saw in mLastProgress.
 */
package tv.danmaku.bili.services.videodownload.downloader;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import tv.danmaku.bili.AppHost;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.api.mediaresource.resolver.lua.LuaResolveApi;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironment;
import tv.danmaku.bili.utils.JSONParcelableStorage;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.stub.server.StubServer;
import tv.danmaku.stub.server.StubStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoRemuxerTest {
    private StubServer mServer;
    private Context mContext;
    private VideoDownloadEntry mEntry;
    /**
     * Slot 0 holds the progress and slot 1 the duration of the latest callback; each call
     * overwrites both, so after remux they hold its final report.
     */
    private long[] mLastProgress = new long[2];

    /**
     * Returning 0 lets remux carry on; stopsWhenTheCallbackSaysSo shows a negative return makes it
     * stop.
     */
    private final VideoRemuxer.VideoRemuxerCallback mCallback = new VideoRemuxer.VideoRemuxerCallback() {
        @Override
        public int onProgressChanged(long progress, long duration) {
            mLastProgress[0] = progress;
            mLastProgress[1] = duration;
            return 0;
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.startDefault(StubStore.seeded());
        mContext = RuntimeEnvironment.getApplication();
        // the host installs the app's native libraries (the stand-in libijkffmpeg.so among them)
        new AppHost();

        // a downloaded page of the seeded video: entry, index and segments as the downloader keeps them
        BiliVideoPageData page = new BiliVideoPageData(10001, 1);
        page.mCid = "20001";
        page.mFrom = "vupload";
        ResolveParams params = new ResolveParams("vupload", "20001", null, null, null, false, 10001, 1, 24);
        PlayIndex index = LuaResolveApi.resolveMediaResource(mContext, params).mPlayIndex;
        mEntry = new VideoDownloadEntry(10001, index.mTypeTag, "Spring MAD mix", page);
        // mAvid and mPage are set right after construction, so the index and segment paths below
        // are those of video 10001 page 1, the ids the page and params carry.
        VideoDownloadEnvironment env = new VideoDownloadEnvironment(new File(mContext.getFilesDir(), "download"), true);
        env.mAvid = 10001;
        env.mPage = 1;
        mEntry.mDownloadEnv = env;
        // The index path and the segment paths take mTypeTag from the resolved index, the tag also
        // given to the entry, so remux finds them under the entry's type tag.
        JSONParcelableStorage.writeToFile(index, env.getIndexFile(true, index.mTypeTag));
        for (int i = 0; i < index.mSegmentList.size(); i++) {
            copy(new URL(index.mSegmentList.get(i).mUrl), env.getSegmentFilePath(true, index.mTypeTag, i));
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void copy(URL url, File to) throws Exception {
        InputStream in = url.openStream();
        OutputStream out = new FileOutputStream(to);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
    }

    @Test
    public void joinsTheSegmentsOfACompletedPageIntoOneMp4() throws Exception {
        mEntry.mIsCompleted = true;
        mEntry.mDownloadEnv.saveEntry(mEntry);

        assertEquals(0, VideoRemuxer.remux(mContext, mCallback, mEntry));

        File mp4 = mEntry.mDownloadEnv.getRemuxFile(mEntry.mTypeTag);
        // An MP4 starts with a box whose first 4 bytes are its size and next 4 its type, so bytes
        // 4 to 7 of the remuxed file must read ftyp.
        assertTrue(mp4.length() > 1024);
        byte[] head = new byte[8];
        InputStream in = new java.io.FileInputStream(mp4);
        in.read(head);
        in.close();
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        // both 3 s segments are in: the progress ends at their joint duration
        assertEquals(mLastProgress[1], mLastProgress[0]);
        // Two 3 s segments give 6 s, which is 6,000,000 in microseconds; the window accepts 5.9 s
        // to 6.2 s.
        assertTrue(mLastProgress[1] >= 5900000 && mLastProgress[1] <= 6200000);
        // a second run finds it done
        assertEquals(VideoRemuxer.RESULT_SKIPPED_ALREADY_REMUX, VideoRemuxer.remux(mContext, mCallback, mEntry));
    }

    @Test
    public void skipsAPageThatIsNotCompleted() throws Exception {
        mEntry.mIsCompleted = false;
        mEntry.mDownloadEnv.saveEntry(mEntry);

        assertEquals(VideoRemuxer.RESULT_SKIPPED_DOWNLOAD_NOT_COMPLETED, VideoRemuxer.remux(mContext, mCallback, mEntry));
        assertFalse(mEntry.mDownloadEnv.getRemuxFile(mEntry.mTypeTag).exists());
    }

    @Test
    public void stopsWhenTheCallbackSaysSo() throws Exception {
        mEntry.mIsCompleted = true;
        mEntry.mDownloadEnv.saveEntry(mEntry);

        // This callback answers -1 to the very first progress report, so remux stops as soon as it
        // reports any.
        int result = VideoRemuxer.remux(mContext, new VideoRemuxer.VideoRemuxerCallback() {
            @Override
            public int onProgressChanged(long progress, long duration) {
                return -1;
            }
        }, mEntry);

        assertTrue(result < 0);
        File mp4 = mEntry.mDownloadEnv.getRemuxFile(mEntry.mTypeTag);
        assertFalse(mp4.exists());
        // Neither the final file nor a tmp.mp4 beside it may remain after a stopped run.
        assertFalse(new File(mp4.getParentFile(), "tmp.mp4").exists());
    }
}
