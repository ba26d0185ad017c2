package tv.danmaku.bili.activities.player;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import tv.danmaku.bili.AppHost;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.services.videodownload.VideoDownloadService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host side of the player tests: Robolectric's MediaPlayer shadow plays the clips the stand-in
 * serves (each segment 3 s), and the detail screen's play button gives the player intent.
 */
public class PlayerHost {
    public static final int SEGMENT_MS = 3000;

    public static void serveClips() {
        // frames run only as the test moves the clock, as on a device (else a paused danmaku
        // animation would drive the clock by itself)
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(SEGMENT_MS, 100);
            }
        });
    }

    /** opens the detail screen of the video, presses its play button and returns the intent started */
    public static Intent pressPlayOnDetailScreen(int avid) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        new AppHost().serveBindings(VideoDownloadService.class);
        Activity detail = (Activity) Robolectric.buildActivity((Class) VideoPageListActivity.class,
                VideoPageListActivity.createIntent(app, avid)).setup().visible().get();
        String playText = detail.getString(R.string.click_to_play);
        TextView play = null;
        for (int i = 0; i < 300 && (play == null || !playText.contentEquals(play.getText())); i++) {
            settleMillis(100);
            play = (TextView) detail.findViewById(R.id.play);
        }
        play.performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** runs the app's clock forward while network and background work complete */
    public static void settle(int seconds) throws InterruptedException {
        settleMillis(seconds * 1000);
    }

    public static void settleMillis(int millis) throws InterruptedException {
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
    }
}
