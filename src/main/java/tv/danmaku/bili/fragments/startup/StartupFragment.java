/*
 * Runs one-time application startup work from a retained fragment that has no view and is added
 * once by tag. onCreate refreshes preferences and the online analytics config, attaches an
 * auto-update fragment, and then init queues work on a Handler. An upgrade check runs at once;
 * plugin, network, storage and push setup run after 3 seconds; the download service is started and
 * bound after 10 seconds. onDestroy cancels whatever is still queued and unbinds the download
 * handler, so the queued runnables and the binding share the fragment's lifetime.
 */
package tv.danmaku.bili.fragments.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.MainApp;
import tv.danmaku.bili.activities.preferences.BiliPrefHelper;
import tv.danmaku.bili.activities.preferences.binders.DisablePushPrefBinder;
import tv.danmaku.bili.fragments.autoupdate.AutoUpdateFragment;
import tv.danmaku.bili.pluginapk.PluginApkManager;
import tv.danmaku.bili.services.main.handlers.IntentUpgradeHandler;
import tv.danmaku.bili.services.storage.StorageStateService;
import tv.danmaku.bili.services.videodownload.VideoDownloadClientHandler;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.umeng.UMengListener;
import tv.danmaku.bili.umeng.UMengVar;
import tv.danmaku.bili.utils.PushAgent;
import tv.danmaku.bili.widget.fragments.AppFragment;

public class StartupFragment extends AppFragment {
    private static final String TAG = "StartupFragment";
    private static final String TAG_UPDATE = "StartupFragment.update";

    public static void initFragment(FragmentManager fm) {
        initFragment(fm, TAG);
    }

    public static void initFragment(FragmentManager fm, String tag) {
        // The tag lookup stops repeated calls, for example on each activity recreation, from
        // adding a second copy and running the startup work again.
        if (null == fm.findFragmentByTag(tag)) {
            fm.beginTransaction().add(newInstance(), tag)
            .commit();
        }
    }

    /**
     * Created on the thread that constructs the fragment, so posted runnables run on that thread's
     * looper; all three delayed steps and the cancellation in onDestroy go through this one
     * handler.
     */
    private Handler mHandler = new Handler();
    private DownloadHandler mDownloadHandler = new DownloadHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance means onCreate and the queued work are not repeated when the
        // activity is recreated for a configuration change.
        super.setRetainInstance(true);

        try {
            final Activity activity = getActivity();
            final BiliPrefHelper prefHelper = BiliPrefHelper.getDefaultHelper(getActivity());
            prefHelper.updatePreference();

            MobclickAgent.updateOnlineConfig(activity);
            MobclickAgent.setOnlineConfigureListener(UMengListener.sUmengOnlineConfigureListener);
            // Uses its own tag, so the auto-update fragment is found and not added twice to the
            // same fragment manager.
            AutoUpdateFragment.initFragment(getFragmentManager(), TAG_UPDATE);

            UMeng.feedEvent_LoginTokenActive(activity);

            // Kept in its own try block so a failure setting the SAX driver property is only
            // logged and init still runs.
            try {
                System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            } catch (Exception e) {
                DebugLog.printStackTrace(e);
            }

            init(activity);
        } catch (Exception e) {
            // Any startup exception is logged and swallowed rather than failing the fragment's
            // creation.
            DebugLog.printStackTrace(e);
        }
    }

    /**
     * Each runnable reads getActivity again when it runs, because the fragment may have been
     * detached by then, and skips its work if so. The activity parameter is only used for the
     * synchronous dump at the end, which happens before any posted runnable gets a turn.
     */
    private void init(final Activity activity) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity != null) {
                    IntentUpgradeHandler.runOnMainService(activity);
                }
            }
        });

        // Catches Throwable, so a failing step ends the rest of this block without touching the
        // other scheduled work.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (null != activity) {
                    try {
                        PluginApkManager.checkPluginApkUpdate(activity, false);
                        MainApp.warnIfNetworkMeteredLong(activity);

                        activity.startService(new Intent(activity.getApplicationContext(), StorageStateService.class));

                        // Push is only switched on here when the disable preference is false;
                        // nothing in this block turns it off.
                        final boolean disablePush = DisablePushPrefBinder.getPrefValue(activity,
                                BiliPrefHelper.getDefaultHelper(getActivity()).getSharedPreferences());
                        final PushAgent agent = PushAgent.getInstance(activity);
                        if (!disablePush) {
                            agent.enable();
                        }
                    } catch (Throwable e) {
                        DebugLog.printStackTrace(e);
                    }
                }
            }
        }, 3000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (null != activity) {
                    // The download service is started and bound with the application context,
                    // which outlives the activity.
                    final Context context = getApplicationContext();

                    VideoDownloadClientHandler.startService(context);
                    mDownloadHandler.bindService(context);
                }
            }
        }, 10000);

        UMengVar.dumpVars(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending runnable, so work not yet run at destruction is
        // dropped; the handler is then unbound with the same application context used to bind it.
        mHandler.removeCallbacksAndMessages(null);
        mDownloadHandler.unbindService(getApplicationContext());
    }

    public static StartupFragment newInstance() {
        final StartupFragment fragment = new StartupFragment();
        return fragment;
    }

    /**
     * Only keeps a client connection to the download service; both callbacks are empty, so list
     * replies and change notices are discarded.
     */
    public class DownloadHandler extends VideoDownloadClientHandler {

        @Override
        protected void onMsgReplyListDownloading(ArrayList<VideoDownloadEntry> entryList) {
        }

        @Override
        protected void onMsgNotifyEntryChanged(VideoDownloadEntry entry) {
        }
    }
}
