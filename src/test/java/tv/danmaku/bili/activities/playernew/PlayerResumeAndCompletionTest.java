/*
 * Drives PlayerActivity under Robolectric against a stub server to check three playback
 * behaviours: saving and offering a resume point, moving on to the next part when one ends, and
 * looping when the loop completion action is picked. Each test moves simulated time forward with
 * PlayerHost.settle or settleMillis. It then polls the UI or the PlayerContext until the expected
 * state appears or a fixed number of ticks has passed. setUp calls PlayerHost.serveClips before
 * every test, and the last two tests use PlayerActivityTest.playUntilDanmaku to reach playback
 * first.
 */
package tv.danmaku.bili.activities.playernew;

import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerHost;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.bili.activities.player.saver.VideoBreakPoint;
import tv.danmaku.bili.activities.player.saver.VideoBreakPointStorage;
import tv.danmaku.bili.activities.player.view.TimeFormater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerResumeAndCompletionTest {
    /**
     * The rule gives each test its own stub store, which the tests fill with JSON fixtures through
     * stub.store().load.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() {
        PlayerHost.serveClips();
    }

    @Test
    public void leftPartWayTheVideoOffersToResumeWhereItStopped() throws Exception {
        // a break point needs a video of 7 min or more: two 4-minute segments
        stub.store().load("{\"videos\":[{\"aid\":10020,\"typeid\":24,\"title\":\"Long film\",\"mid\":1001,"
                + "\"pages\":[{\"cid\":20020,\"part\":\"Full\",\"from\":\"vupload\",\"segments\":["
                + "{\"file\":\"seg1.flv\",\"length\":240000},{\"file\":\"seg2.flv\",\"length\":240000}]}]}]}");
        // Every data source reports a duration of 240000 ms to the shadow media player, matching
        // the segment lengths in the fixture, so each of the two segments runs four minutes.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(240000, 100);
            }
        });

        ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class,
                PlayerHost.pressPlayOnDetailScreen(10020)).setup().visible();
        PlayerActivityTest.waitPlaying(first.get(), 60);
        // Settling 35 passes the 30 s save interval at least once, which the later mPosition >=
        // 30000 check relies on.
        PlayerHost.settle(35);
        // Tearing the activity down runs the save-on-leave path; the extra settle lets that work
        // finish before the storage is read.
        first.pause().stop().destroy();
        PlayerHost.settle(1);
        // saved every 30 s while playing and when the player goes
        VideoBreakPoint stored = new VideoBreakPoint("20020");
        // fetchData fills the break point keyed by cid "20020" and returns whether one was stored.
        assertTrue(new VideoBreakPointStorage(first.get()).fetchData(stored));
        assertTrue("stored " + stored.mPosition, stored.mPosition >= 30000);

        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class,
                PlayerHost.pressPlayOnDetailScreen(10020)).setup().visible().get();
        View resume = null;
        // Polls in 100 ms steps, at most 60 times (about 6 s), until the resume view exists and is
        // shown.
        for (int i = 0; i < 60 && (resume == null || !resume.isShown()); i++) {
            PlayerHost.settleMillis(100);
            resume = again.findViewById(R.id.resume_play_view);
        }
        assertNotNull(resume);
        assertTrue(resume.isShown());
        // The tip must be the resume format string filled with TimeFormater's text for the stored
        // position, so a different stored position gives a different tip.
        assertEquals(again.getString(R.string.PlayerBreakPoint_resume_break_poing_fmt2,
                TimeFormater.formatTime(stored.mPosition)), BrowseTestSupport.texts(again.findViewById(R.id.tips_view)).get(0));
        resume.performClick();
        PlayerHost.settle(1);
        SimplePlayerVideoView video = (SimplePlayerVideoView) again.findViewById(R.id.video_view);
        // After resuming, the position must lie within 2000 ms of the stored one, which leaves
        // room for the time that passes while settling.
        assertTrue(stored.mPosition + " -> " + video.getCurrentPosition(),
                Math.abs(video.getCurrentPosition() - stored.mPosition) < 2000);
    }

    @Test
    public void theEndOfAPartPlaysTheNextPart() throws Exception {
        // Plays video 10002 until the "great song" danmaku shows, so part 1 (cid 20002) is the one
        // playing.
        PlayerActivity player = new PlayerActivityTest().playUntilDanmaku(10002, "great song");
        PlayerContext context = PlayerActivityTest.playerContext(player);
        assertEquals("20002", context.mParams.obtainResolveParams().mCid);

        // the only segment of part 1 plays 3 s; the default completion action plays part 2
        for (int i = 0; i < 100 && !"20003".equals(context.mParams.obtainResolveParams().mCid); i++) {
            PlayerHost.settleMillis(100);
        }
        assertEquals("20003", context.mParams.obtainResolveParams().mCid);
        PlayerActivityTest.waitPlaying(player, 60);
        SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
        assertEquals(SimplePlayerVideoView.STATE_PLAYING, video.getState());
        // The first segment URL of the new media resource must carry cid 20003, which shows the
        // play index was resolved again for part 2 rather than kept from part 1.
        assertTrue(context.mParams.mMediaResource.mPlayIndex.getFirstSegmentUrl().contains("cid=20003"));
    }

    @Test
    public void replayPickedInThePlayerPanelStartsThePartAgain() throws Exception {
        PlayerActivity player = new PlayerActivityTest().playUntilDanmaku(10001, "first!");
        // The options menu and then its player item open the panel as a popup window, which is
        // read back from the application shadow.
        player.findViewById(R.id.options_menu).performClick();
        player.findViewById(R.id.options_menu_item_player).performClick();
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        panel.findViewById(R.id.completion_actions_loop).performClick();
        // Clicking the loop entry must set the completion action in the player params to 1.
        assertEquals(1, PlayerActivityTest.playerContext(player).mParams.mPlayerCompletionAction);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // the two 3 s segments end; playback starts over from the beginning of the same part
        SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
        // nearEnd latches once the position reaches 5000 ms, late in the 6 s made up of two 3 s
        // segments; again can only become true after that, when playback is running again between
        // 0 and 2000 ms, so the first start of playback never counts as a replay.
        boolean nearEnd = false;
        boolean again = false;
        for (int i = 0; i < 150 && !again; i++) {
            PlayerHost.settleMillis(100);
            // The view is looked up again on every tick, so the final assert message reports the
            // view that is in the layout at that moment.
            video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
            nearEnd |= video.getCurrentPosition() >= 5000;
            again = nearEnd && video.getState() == SimplePlayerVideoView.STATE_PLAYING
                    && video.getCurrentPosition() > 0 && video.getCurrentPosition() < 2000;
        }
        assertTrue(nearEnd + " " + video.getState() + " " + video.getCurrentPosition(), again);
        // The cid is still 20001, so the loop action replayed the same part instead of moving on
        // to the next.
        assertEquals("20001", PlayerActivityTest.playerContext(player).mParams.obtainResolveParams().mCid);
    }
}
