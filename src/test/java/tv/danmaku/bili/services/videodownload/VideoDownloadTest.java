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
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    static File pageDir(int avid, int page) {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/tv.danmaku.bili/download/" + avid + "/" + page);
    }

    static VideoPageListFragment pageList(VideoPageListActivity activity) {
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
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** the video detail in download mode, each page tapped to start its download */
    static void queueAllPages(Application app, int avid) throws Exception {
        BrowseTestSupport.bindDownloadService(app);
        final VideoPageListActivity activity = Robolectric.buildActivity(VideoPageListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("abiliav://av" + avid))).setup().visible().get();
        BrowseTestSupport.settleUntil(20, new Callable<Boolean>() {
            public Boolean call() {
                VideoPageListFragment f = pageList(activity);
                return f != null && f.getView() != null && f.getListView().getCount() > 2;
            }
        });
        VideoPageListFragment fragment = pageList(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download));
        BrowseTestSupport.settle(1);
        assertTrue(fragment.isDownloadingMode());
        ListView list = fragment.getListView();
        int first = list.getHeaderViewsCount();
        for (int i = first; i < list.getCount() - list.getFooterViewsCount(); i++) {
            fragment.onAbsListItemClick(list, null, i, 0);
        }
    }

    @Test
    public void queuingTwoPagesDownloadsTheirSegmentsAndDanmaku() throws Exception {
        onWifi(app);
        queueAllPages(app, 10002);
        boolean ok = (BrowseTestSupport.settleUntil(25, new Callable<Boolean>() {
            public Boolean call() {
                return new File(pageDir(10002, 1), "danmaku.xml").isFile()
                        && new File(pageDir(10002, 2), "danmaku.xml").isFile();
            }
        }));
        assertTrue(ok);
        for (int page = 1; page <= 2; page++) {
            File segment = new File(pageDir(10002, page), "lua.hdflv/0.flv");
            assertEquals(stub.store().media(page == 1 ? "clip.mp4" : "seg1.flv").length(), segment.length());
            assertTrue(new File(pageDir(10002, page), "lua.hdflv/index.json").isFile());
        }

        // the download manager lists both pages as completed
        VideoDownloadListActivity list = Robolectric.buildActivity(VideoDownloadListActivity.class).setup().visible().get();
        BrowseTestSupport.settle(3);
        List<String> texts = BrowseTestSupport.texts(list.getWindow().getDecorView());
        assertEquals(texts.toString(), 2, Collections.frequency(texts, list.getString(R.string.DownloadState_completed)));
    }
}
