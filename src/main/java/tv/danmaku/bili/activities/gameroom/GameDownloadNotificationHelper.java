/*
 * Keeps one NotificationManager wrapper for the whole process, created by initHelper from the
 * application context. On API 26 and above it registers a low-importance channel once, at
 * creation. Every later notify builds against that channel. Each call posts or replaces the notice
 * for the given id, and can add a progress bar.
 */
package tv.danmaku.bili.activities.gameroom;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import tv.danmaku.bili.R;

/**
 * Posts the notices of the game APK downloads (progress, paused, done, error, installed), one per
 * notification id, on their own channel.
 */
public class GameDownloadNotificationHelper {
    /**
     * The channel is created in createChannel and passed to every builder on API 26 and above.
     */
    private static final String CHANNEL_ID = "game_download";

    /**
     * Set once by initHelper; later calls return the same instance and ignore the context they are
     * given.
     */
    private static GameDownloadNotificationHelper sInstance;

    private final Context mContext;
    private final NotificationManager mManager;

    private GameDownloadNotificationHelper(Context context) {
        // The application context is kept so that the singleton does not hold the caller's
        // context.
        mContext = context.getApplicationContext();
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; older systems build without one.
        if (Build.VERSION.SDK_INT >= 26) {
            createChannel();
        }
    }

    /**
     * Synchronized so that two threads calling it at the same time cannot create two helpers.
     */
    public static synchronized GameDownloadNotificationHelper initHelper(Context context) {
        if (sInstance == null) {
            sInstance = new GameDownloadNotificationHelper(context);
        }
        return sInstance;
    }

    @TargetApi(26)
    private void createChannel() {
        // IMPORTANCE_LOW shows the notices without a sound.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                mContext.getString(R.string.game_list), NotificationManager.IMPORTANCE_LOW);
        mManager.createNotificationChannel(channel);
    }

    /**
     * A max of 0 shows no progress bar.
     */
    @SuppressWarnings("deprecation")
    public void notify(int id, boolean autoCancel, boolean ongoing, String title, String text,
            int max, int progress, boolean indeterminate, PendingIntent contentIntent) {
        // Without a NotificationManager the call does nothing.
        if (mManager == null) {
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(mContext, CHANNEL_ID)
                : new Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.ic_notify_msg)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(autoCancel)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent);
        // Example: max 0 with indeterminate false adds no bar. Indeterminate true adds a moving
        // bar whatever max is. Max 100 with progress 40 adds a bar 40% full.
        if (max > 0 || indeterminate) {
            builder.setProgress(max, progress, indeterminate);
        }
        // Posting with an id already shown replaces that notice.
        mManager.notify(id, builder.build());
    }
}
