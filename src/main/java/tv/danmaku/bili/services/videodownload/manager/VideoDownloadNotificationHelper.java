/*
 * Posts one system notice per download entry that has finished or failed, taking its text from the
 * same VideoDownloadEntryUIState the download rows use. A single instance is created lazily by
 * initHelper, which on API 26 and later also registers the low-importance channel every notice is
 * posted to; notifyDownloadState can then be called on each entry update.
 */
package tv.danmaku.bili.services.videodownload.manager;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import tv.danmaku.bili.R;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntryUIState;

/**
 * Tells the user when a page finishes downloading or stops on an error: one notice per page,
 * with the page's state text. Progress itself stays in the service's foreground notice.
 */
public class VideoDownloadNotificationHelper {
    /**
     * Used both to create the channel and to build each notice, so the two must stay the same for
     * notices to show on API 26 and later.
     */
    private static final String CHANNEL_ID = "video_download";

    private static VideoDownloadNotificationHelper sInstance;

    private final Context mContext;
    private final NotificationManager mManager;

    private VideoDownloadNotificationHelper(Context context) {
        mContext = context.getApplicationContext();
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            createChannel();
        }
    }

    /**
     * Synchronized so that two first calls still create one instance; the context of any later
     * call is ignored.
     */
    public static synchronized VideoDownloadNotificationHelper initHelper(Context context) {
        if (sInstance == null) {
            sInstance = new VideoDownloadNotificationHelper(context);
        }
        return sInstance;
    }

    @TargetApi(26)
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                mContext.getString(R.string.DownloadState_downloading), NotificationManager.IMPORTANCE_LOW);
        mManager.createNotificationChannel(channel);
    }

    /** Called on any thread; only a completed page or one stopped by an error is announced. */
    @SuppressWarnings("deprecation")
    public void notifyDownloadState(VideoDownloadEntry entry) {
        // An entry that is neither completed nor carries an error code, e.g. one downloading or
        // stopped by the user, is skipped.
        if (mManager == null || entry == null || (!entry.mIsCompleted && entry.mLastErrorCode == 0)) {
            return;
        }
        VideoDownloadEntryUIState state = new VideoDownloadEntryUIState();
        state.refresh(mContext, entry);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(mContext, CHANNEL_ID)
                : new Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.ic_action_bar)
                .setContentTitle(entry.mTitle)
                .setContentText(state.mStateOrProgress)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        // The tag and id pair identifies the notice, so a second notice for the same entry
        // replaces the first instead of adding another.
        mManager.notify(entry.getKeyName(), (int) entry.getKey(), builder.build());
    }
}
