/*
 * Downloads through the app's screens and service against the stub server, then checks the files
 * on external storage. Static helpers set a Wi-Fi network, open a video's page list in download
 * mode and tap each page, and read the single list row and its state text; DownloadedPlaybackTest
 * reuses them. The tests cover a two-page download with its segments, index and danmaku, and a
 * pause and resume that continues after the verified blocks. They also cover the custom-storage
 * option with no folder set, the storage service's handling of media broadcasts, and a Sina FLV
 * stream opened at an offset.
 */
package tv.danmaku.bili.services.videodownload;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.videodownload.VideoDownloadListActivity;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironment;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageListFragment;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.download.DownloadStoragePrefBinder2;
import tv.danmaku.bili.services.storage.StorageStateService;
import tv.danmaku.bili.services.videodownload.stream.BaseDownloadInputStream;
import tv.danmaku.bili.services.videodownload.stream.DownloadInputStreamFactoryCallback;
import tv.danmaku.bili.services.videodownload.stream.SinaFlvDownloadInputStreamFactory;
import tv.danmaku.bili.utils.ExternalStorageHelper;
import tv.danmaku.stub.server.Req;
import tv.danmaku.stub.server.Resp;
import tv.danmaku.stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    static File pageDir(int avid, int page) {
        // One page's folder is download/<avid>/<page> on external storage; pageDir(0, 0) is used
        // only to reach the download root two levels up.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/tv.danmaku.bili/download/" + avid + "/" + page);
    }

    static VideoPageListFragment pageList(VideoPageListActivity activity) {
        // Returns the first attached VideoPageListFragment, or null before one is added; callers
        // poll until it appears.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoPageListFragment) {
                return (VideoPageListFragment) f;
            }
        }
        return null;
    }

    /** the device is on Wi-Fi (Robolectric's default network is a metered mobile one) */
    static void onWifi(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are the detailed state, type Wi-Fi, subtype 0, available, and connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** the video detail in download mode, each page tapped to start its download */
    static void queueAllPages(Application app, int avid) throws Exception {
        // Binds the download service before the taps below queue any work.
        BrowseTestSupport.bindDownloadService(app);
        final VideoPageListActivity activity = Robolectric.buildActivity(VideoPageListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("abiliav://av" + avid))).setup().visible().get();
        // Waits until the fragment has its view and a list of more than two rows.
        BrowseTestSupport.settleUntil(20, new Callable<Boolean>() {
            public Boolean call() {
                VideoPageListFragment f = pageList(activity);
                return f != null && f.getView() != null && f.getListView().getCount() > 2;
            }
        });
        VideoPageListFragment fragment = pageList(activity);
        // The download menu item puts the fragment into download mode, which is asserted below; in
        // that mode a tap on a page queues it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download));
        BrowseTestSupport.settle(1);
        assertTrue(fragment.isDownloadingMode());
        ListView list = fragment.getListView();
        // List positions include header rows, so the loop starts after them and stops before the
        // footers, clicking each page row once.
        int first = list.getHeaderViewsCount();
        for (int i = first; i < list.getCount() - list.getFooterViewsCount(); i++) {
            fragment.onAbsListItemClick(list, null, i, 0);
        }
    }

    @Test
    public void queuingTwoPagesDownloadsTheirSegmentsAndDanmaku() throws Exception {
        onWifi(app);
        queueAllPages(app, 10002);
        // Each page's danmaku.xml is taken as the sign that the page finished.
        boolean ok = (BrowseTestSupport.settleUntil(25, new Callable<Boolean>() {
            public Boolean call() {
                return new File(pageDir(10002, 1), "danmaku.xml").isFile()
                        && new File(pageDir(10002, 2), "danmaku.xml").isFile();
            }
        }));
        assertTrue(ok);
        for (int page = 1; page <= 2; page++) {
            File segment = new File(pageDir(10002, page), "lua.hdflv/0.flv");
            // The test expects page 1's first segment to be as long as clip.mp4 and page 2's as
            // long as seg1.flv.
            assertEquals(stub.store().media(page == 1 ? "clip.mp4" : "seg1.flv").length(), segment.length());
            assertTrue(new File(pageDir(10002, page), "lua.hdflv/index.json").isFile());
        }

        // the download manager lists both pages as completed
        VideoDownloadListActivity list = Robolectric.buildActivity(VideoDownloadListActivity.class).setup().visible().get();
        BrowseTestSupport.settle(3);
        List<String> texts = BrowseTestSupport.texts(list.getWindow().getDecorView());
        // Exactly two texts must equal the completed label, one per page.
        assertEquals(texts.toString(), 2, Collections.frequency(texts, list.getString(R.string.DownloadState_completed)));
    }

    @Test
    public void aPagePausedMidFileShowsStoppedKeepsItsVerifiedBlocksAndResumesFromThem() throws Exception {
        // a 9 MB segment (three 4 MB blocks) over a slow link
        byte[] content = new byte[9 << 20];
        for (int i = 0; i < content.length; i++) {
            // Values 1 to 251 repeat every 251 bytes and are never zero, so a misplaced or
            // zero-filled range fails the final comparison.
            content[i] = (byte) (1 + i % 251);
        }
        final File big = new File(stub.store().media("seg1.flv").getParentFile(), "big.flv");
        java.nio.file.Files.write(big.toPath(), content);
        // Seeds one video with one page whose single segment is big.flv.
        stub.store().load("{\"videos\":[{\"aid\":83001,\"typeid\":28,\"title\":\"Long one\",\"mid\":1001,"
                + "\"pages\":[{\"cid\":83011,\"part\":\"All\",\"from\":\"vupload\","
                + "\"segments\":[{\"file\":\"big.flv\",\"length\":3000}]}]}]}");
        // Synchronized because the handler adds to it while the test thread reads it.
        final List<String> ranges = Collections.synchronizedList(new java.util.ArrayList<String>());
        stub.server().route("/media/big.flv", false, new StubServer.Handler() {
            public Resp handle(Req r) {
                // Records each request's Range header, or "null" when there is none, so the resume
                // request can be checked.
                ranges.add(String.valueOf(r.header("Range")));
                Resp resp = Resp.file("video/x-flv", big);
                // 2 << 20 is 2 MiB per second, so the file takes about 4.5 seconds and a pause can
                // land mid-file.
                resp.bytesPerSecond = 2 << 20;
                return resp;
            }
        });
        BiliVideoPageData page = new BiliVideoPageData(83001, 1);
        page.mCid = "83011";
        page.mFrom = "vupload";
        VideoDownloadEnvironment env = new VideoDownloadEnvironment(pageDir(0, 0).getParentFile().getParentFile(), true);
        env.mAvid = 83001;
        env.mPage = 1;
        // A saved entry that has not been started yet; the list must show it as stopped.
        env.saveEntry(new VideoDownloadEntry(83001, "lua.hdflv", "Long one", page));
        onWifi(app);
        // the download manager lists the stopped page; its button starts it
        BrowseTestSupport.bindDownloadService(app);
        final VideoDownloadListActivity list = Robolectric.buildActivity(VideoDownloadListActivity.class).setup().visible().get();
        BrowseTestSupport.settle(3);
        assertTrue(state(list).startsWith(list.getString(R.string.DownloadState_stopped)));
        row(list).findViewById(R.id.pause_resume).performClick();
        assertTrue(BrowseTestSupport.settleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                // Waits for a whole-string match of 50 to 99 percent; 50% of 9,437,184 is
                // 4,718,592 bytes, past the first 4 MiB block.
                return state(list).matches("([5-9]\\d)%");
            }
        }));

        // paused mid-file: the row shows it stopped, and its records keep the verified blocks
        row(list).findViewById(R.id.pause_resume).performClick();
        assertTrue(BrowseTestSupport.settleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                return state(list).startsWith(list.getString(R.string.DownloadState_stopped));
            }
        }));
        File typed = new File(pageDir(83001, 1), "lua.hdflv");
        assertTrue(new File(pageDir(83001, 1), "entry.json").length() > 0);
        // The .4m.sum file beside the segment lists verified blocks in block_list, and at least
        // one must survive the pause.
        int blocks = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                new File(typed, "0.flv.4m.sum").toPath()), "UTF-8")).getJSONArray("block_list").length();
        assertTrue(blocks >= 1);

        // its button resumes it: only the rest comes from the server
        ranges.clear();
        row(list).findViewById(R.id.pause_resume).performClick();
        final File done = new File(typed, "0.flv");
        assertTrue(BrowseTestSupport.settleUntil(30, new Callable<Boolean>() {
            public Boolean call() {
                return new File(pageDir(83001, 1), "danmaku.xml").isFile();
            }
        }));
        // The resume asks for an open range from the end of the kept blocks: blocks << 22 is
        // blocks times 4 MiB, so one block gives bytes=4194304-.
        assertEquals("bytes=" + (blocks << 22) + "-", ranges.get(0));
        // The whole file must equal the source, so the kept blocks and the new tail meet with no
        // gap or overlap.
        assertTrue(java.util.Arrays.equals(content, java.nio.file.Files.readAllBytes(done.toPath())));
    }

    /** the list's row of the one page */
    static android.view.View row(VideoDownloadListActivity list) {
        // The row is built from the adapter with no view to reuse, so each call reflects the
        // current state.
        android.widget.ExpandableListView rows = (android.widget.ExpandableListView) list.findViewById(android.R.id.list);
        return rows.getExpandableListAdapter().getChildView(0, 0, true, null, rows);
    }

    static String state(VideoDownloadListActivity list) {
        return ((android.widget.TextView) row(list).findViewById(R.id.state)).getText().toString();
    }

    @Test
    public void aCustomStorageWithoutFolderDownloadsToThePrimaryStorage() throws Exception {
        // Selects the custom-folder storage option with no custom folder set; page 1 must still
        // arrive under pageDir on the primary storage.
        BiliPreferences.getDefaultSharedPreferences(app).edit().putString(DownloadStoragePrefBinder2.getPrefKey(app),
                String.valueOf(DownloadStoragePrefBinder2.DOWNLOAD_STORAGE_CUSTOM_FOLDER)).commit();
        onWifi(app);
        queueAllPages(app, 10001);
        assertTrue(BrowseTestSupport.settleUntil(25, new Callable<Boolean>() {
            public Boolean call() {
                return new File(pageDir(10001, 1), "danmaku.xml").isFile();
            }
        }));
    }

    @Test
    public void theStorageServiceHearsTheSystemsMediaBroadcasts() throws Exception {
        // The storage is mounted before the service is created, so the helper starts out ready.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildService(StorageStateService.class).create();
        ExternalStorageHelper helper = ExternalStorageHelper.getStorageHelper(app);
        assertTrue(helper.isPrimaryExternalReady());
        Uri primary = Uri.fromFile(Environment.getExternalStorageDirectory());
        // Ejecting the primary storage's URI must make the helper not ready, and mounting it again
        // makes it ready; each broadcast is settled first.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, primary));
        BrowseTestSupport.settle(1);
        assertFalse(helper.isPrimaryExternalReady());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, primary));
        BrowseTestSupport.settle(1);
        assertTrue(helper.isPrimaryExternalReady());
    }

    @Test
    public void aSinaFlvResumeTheServerSeeksExactlyContinuesAtTheOffset() throws Exception {
        // the flv host answers ?start=N with the bytes from N on
        final byte[] flv = new byte[100000];
        stub.server().route("/sina/tail.flv", false, new StubServer.Handler() {
            public Resp handle(Req req) {
                // Serves the bytes from the start parameter on, default 0, so a request at 60000
                // gets the last 40000 bytes.
                return Resp.bytes("video/x-flv", java.util.Arrays.copyOfRange(flv, req.intParam("start", 0), flv.length));
            }
        });
        // The callback methods do nothing: no closeables are tracked and no cancellation or
        // network checks run.
        BaseDownloadInputStream in = SinaFlvDownloadInputStreamFactory.getInstance().requestDownload(
                new DownloadInputStreamFactoryCallback() {
                    public void recycleCloseable(java.io.Closeable closeable) {
                    }

                    public void checkCancellation() {
                    }

                    public void checkNetwork() {
                    }
                }, app, "sina-flv", "http://cdn.example/sina/tail.flv", 60000, flv.length);
        // The stream must report the 60000 start it was asked for and the full 100000 length, not
        // the 40000 bytes it receives.
        assertEquals(60000, in.getStartOffset());
        assertEquals(flv.length, in.getTotalLength());
        in.close();
    }
}
