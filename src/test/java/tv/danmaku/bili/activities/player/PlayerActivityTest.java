/*
 * Selects the older player through the play mode preference, presses play on a video's detail
 * screen and checks that the intent opens PlayerActivity. It then waits until the video is playing
 * and a comment view with the seeded text is on screen and animating.
 */
package tv.danmaku.bili.activities.player;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.ChoosePlayerModePrefBinder;
import tv.danmaku.bili.view.danmaku.comment.CommentView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The older player, chosen by the play mode preference 233. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() {
        // Clips are served and the preference is committed before each test, so the detail screen
        // already sees mode 233 when play is pressed.
        PlayerHost.serveClips();
        Application app = RuntimeEnvironment.getApplication();
        BiliPreferences.getDefaultSharedPreferences(app).edit()
                .putString(ChoosePlayerModePrefBinder.getPrefKey(app), "233").commit();
    }

    @Test
    public void playButtonOpensTheOlderPlayerWhichPlaysWithDanmaku() throws Exception {
        Intent intent = PlayerHost.pressPlayOnDetailScreen(10001);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().visible().get();
        ViewGroup danmaku = (ViewGroup) player.findViewById(R.id.danmaku_view);
        CommentView first = null;
        // Polls up to 60 times, 100 ms apiece, and reuses the comment finder from the newer
        // player's test.
        for (int i = 0; i < 60 && first == null; i++) {
            PlayerHost.settleMillis(100);
            first = tv.danmaku.bili.activities.playernew.PlayerActivityTest.findComment(danmaku, "first!");
        }
        PlayerVideoView video = (PlayerVideoView) player.findViewById(R.id.video_view);
        assertEquals(SimplePlayerVideoView.STATE_PLAYING, video.getState());
        // The failure message lists every text in the danmaku view, to show what was drawn
        // instead.
        assertNotNull(BrowseTestSupport.texts(danmaku).toString(), first);
        // An attached animation shows the comment is moving across the screen, not just placed.
        assertNotNull(first.getAnimation());
    }
}
