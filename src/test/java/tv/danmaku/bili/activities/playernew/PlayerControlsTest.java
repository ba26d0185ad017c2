/*
 * Drives the player's controls during playback: controller buttons, touch gestures on the
 * controller underlay, options menu panels, keys and back, and also a live stream started from a
 * live room. Each video test starts with PlayerActivityTest.playUntilDanmaku on video 10001, whose
 * two 3000 ms clips make a 6 s video, then acts through clicks, synthetic touch events from tap
 * and drag, direct seekbar listener calls from dragSeekbar and key events from press. Every action
 * is followed by PlayerHost.settleMillis so posted work and the paused Choreographer advance by a
 * known amount before state is checked.
 */
package tv.danmaku.bili.activities.playernew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.live.LiveRoomActivity;
import tv.danmaku.bili.activities.player.PlayerHost;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.view.danmaku.comment.CommentView;
import tv.danmaku.bili.widget.LabelSeekbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() {
        // Sets 3000 ms per clip and pauses the Choreographer before each test, as in
        // PlayerActivityTest.
        PlayerHost.serveClips();
    }

    @Test
    public void controllersPauseHideDanmakuSeekAndLock() throws Exception {
        // The helper uses only static host calls and this class's stub rule is the one serving, so
        // a fresh PlayerActivityTest instance is enough.
        PlayerActivity player = new PlayerActivityTest().playUntilDanmaku(10001, "first!");
        SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
        ImageView playPause = (ImageView) player.findViewById(R.id.play_pause);
        CommentView first = PlayerActivityTest.findComment((ViewGroup) player.findViewById(R.id.danmaku_view), "first!");

        // a tap on the player shows the controllers
        player.findViewById(R.id.controller_underlay).performClick();
        PlayerHost.settleMillis(100);
        assertTrue(player.findViewById(R.id.controller_view).isShown());
        playPause.performClick();
        PlayerHost.settleMillis(200);
        assertEquals(SimplePlayerVideoView.STATE_PAUSED, video.getState());
        // Level 0 of the play/pause drawable is the paused look; level 1, checked later, is the
        // playing one.
        assertEquals(0, playPause.getDrawable().getLevel());
        int pausedAt = video.getCurrentPosition();
        // An unchanged position after 500 ms shows the paused player does not advance.
        PlayerHost.settleMillis(500);
        assertEquals(pausedAt, video.getCurrentPosition());

        // danmaku off and on again
        player.findViewById(R.id.toggle_danmaku_button).performClick();
        // The comment's isShown follows the visibility of the danmaku view, so it shows the
        // toggle's effect.
        assertFalse(first.isShown());
        player.findViewById(R.id.toggle_danmaku_button).performClick();
        assertTrue(first.isShown());

        // dragging the seekbar to 40% seeks the paused video to 2.4 s of 6 s (inside its first 3 s segment)
        dragSeekbar(player, 2 / 5f);
        // Allows 100 ms either side; the time label shows 00:02 because 2.4 s is shown in whole
        // seconds.
        assertEquals(2400, video.getCurrentPosition(), 100);
        assertEquals("00:02", ((TextView) player.findViewById(R.id.time_current)).getText().toString());

        playPause.performClick();
        PlayerHost.settleMillis(300);
        assertEquals(SimplePlayerVideoView.STATE_PLAYING, video.getState());
        assertEquals(1, playPause.getDrawable().getLevel());
        // A position past 2400 shows playback resumed from the sought point, not from where it was
        // paused.
        assertTrue(video.getCurrentPosition() > 2400);

        // ratio: the next one is applied and named on screen
        player.findViewById(R.id.toggle_aspect_ratio_button).performClick();
        PlayerHost.settleMillis(100);
        // Searches all texts in the window for the adjust-screen ratio name rather than one fixed
        // view.
        assertTrue(BrowseTestSupport.texts(player.getWindow().getDecorView()).contains(
                player.getString(R.string.PlayerController_toast_message_aspect_ratio_adjust_screen)));

        // lock covers the player until an unlock button is pressed
        player.findViewById(R.id.lock_player).performClick();
        View lock = player.findViewById(R.id.lock_view);
        assertTrue(lock.isShown());
        // Either unlock button would do; pressing the left one hides the lock cover.
        lock.findViewById(R.id.unlock_left).performClick();
        assertFalse(lock.isShown());
    }

    @Test
    public void dragsOnThePlayerPauseSeekAndChangeVolumeAndBrightness() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume starts at a third of its maximum, by integer division, so a swipe up has room
        // to raise it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 3, 0);
        PlayerActivity player = new PlayerActivityTest().playUntilDanmaku(10001, "first!");
        SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
        View underlay = player.findViewById(R.id.controller_underlay);
        float w = underlay.getWidth();
        float h = underlay.getHeight();
        // Width and height are only nonzero because the player was made visible and laid out.
        assertTrue(w > 0 && h > 0);

        // double tap pauses
        long t = SystemClock.uptimeMillis();
        // Both taps carry explicit times 100 ms apart, since the clock does not move while the
        // events are sent.
        tap(underlay, t, w / 2, h / 2);
        tap(underlay, t + 100, w / 2, h / 2);
        PlayerHost.settleMillis(200);
        assertEquals(SimplePlayerVideoView.STATE_PAUSED, video.getState());
        int before = video.getCurrentPosition();

        // finger right over a fifth of the width: +a fifth of the 6 s (a full swipe covers up to 90 s)
        drag(underlay, w * 0.3f, h / 2, w * 0.5f, h / 2);
        PlayerHost.settleMillis(200);
        // Allows 100 ms either side of the 1200 ms step.
        assertEquals(before + 1200, video.getCurrentPosition(), 100);
        View root = player.getWindow().getDecorView();

        // up on the right third: volume, shown on the volume bar
        drag(underlay, w * 0.85f, h * 0.7f, w * 0.85f, h * 0.3f);
        PlayerHost.settleMillis(100);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(volume + " of " + maxVolume, volume > maxVolume / 3);
        assertTrue(player.findViewById(R.id.volume_bar).isShown());
        assertEquals(volume, ((ProgressBar) player.findViewById(R.id.volume_level)).getProgress());
        // The shown text is the volume as a percentage by integer division: for example volume 8
        // of 15 gives 53.
        assertTrue(BrowseTestSupport.texts(root).toString(), BrowseTestSupport.texts(root).contains(
                player.getString(R.string.PlayerController_toast_message_volume_state_fmt, volume * 100 / maxVolume)));

        // up on the left third with the screen at full brightness: the level stays at the top
        Settings.System.putInt(player.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        drag(underlay, w * 0.15f, h * 0.7f, w * 0.15f, h * 0.3f);
        PlayerHost.settleMillis(100);
        // The bar has 15 levels, so 15 means the level stayed at the top.
        assertEquals(15, ((ProgressBar) player.findViewById(R.id.brightness_level)).getProgress());

        // down on the left third: brightness, in 15 levels on the brightness bar
        drag(underlay, w * 0.15f, h * 0.3f, w * 0.15f, h * 0.7f);
        PlayerHost.settleMillis(100);
        int level = ((ProgressBar) player.findViewById(R.id.brightness_level)).getProgress();
        assertTrue(player.findViewById(R.id.brightness_bar).isShown());
        // Window brightness is the level over 15 with a floor of 0.01: level 9 gives 0.6, level 0
        // gives 0.01.
        assertEquals(Math.max(0.01f, level / 15f), player.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(String.valueOf(level), level < 15);

        // After 600 more ms both bars are hidden again, so they hide by themselves shortly after a
        // gesture.
        PlayerHost.settleMillis(600);
        assertFalse(player.findViewById(R.id.volume_bar).isShown());
        assertFalse(player.findViewById(R.id.brightness_bar).isShown());
    }

    @Test
    public void optionsMenuPanelsSetDanmakuTransparencyAndShowMediaInfo() throws Exception {
        // A comment at 3.5 s, later than "first!", so it is created after the transparency has
        // changed.
        stub.store().load("{\"danmaku\":[{\"cid\":20001,\"time\":\"3.5\",\"mode\":1,\"size\":25,"
                + "\"color\":16777215,\"mid\":1003,\"msg\":\"later one\"}]}");
        PlayerActivity player = new PlayerActivityTest().playUntilDanmaku(10001, "first!");

        player.findViewById(R.id.options_menu).performClick();
        View items = player.findViewById(R.id.options_menu_items);
        assertTrue(items.isShown());

        // danmaku panel: transparency slider let go at 50%
        player.findViewById(R.id.options_menu_item_danmaku).performClick();
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        LabelSeekbar transparency = (LabelSeekbar) panel.findViewById(R.id.option_danmaku_transparency);
        SeekBar slider = (SeekBar) transparency.getChildAt(0);
        // The listener is called directly in start, change and stop order with fromUser true, as a
        // finger drag would call it.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(slider.getMax() / 2);
        drag.onProgressChanged(slider, slider.getProgress(), true);
        drag.onStopTrackingTouch(slider);
        assertTrue(BrowseTestSupport.texts(transparency).toString(), BrowseTestSupport.texts(transparency).toString().contains("50"));
        // The slider at half its range is stored as an alpha factor of 0.5.
        assertEquals(0.5f, BiliPreferences.getDefaultSharedPreferences(player).getFloat("danmaku_alpha_factor", 1f), 0.001f);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // a comment shown after that is half transparent
        CommentView later = null;
        for (int i = 0; i < 40 && later == null; i++) {
            PlayerHost.settleMillis(100);
            later = PlayerActivityTest.findComment((ViewGroup) player.findViewById(R.id.danmaku_view), "later one");
        }
        assertNotNull(later);
        // The top byte of the text colour is its alpha: 0x7F is 127, half of 255 rounded down.
        assertEquals(0x7F, later.getCurrentTextColor() >>> 24);

        // info: the media info rows of the playing video
        player.findViewById(R.id.options_menu).performClick();
        player.findViewById(R.id.options_menu_item_info).performClick();
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        // The dialog's info table holds the resolution and player rows of the playing video.
        String rows = BrowseTestSupport.texts(info.findViewById(R.id.info_table)).toString();
        assertTrue(rows, rows.contains(player.getString(R.string.VideoView_resolution)));
        assertTrue(rows, rows.contains(player.getString(R.string.VideoView_player)));
    }

    @Test
    public void blockingTopCommentsInTheDanmakuPanelHidesThem() throws Exception {
        PlayerActivity player = new PlayerActivityTest().playUntilDanmaku(10001, "first!");
        player.findViewById(R.id.options_menu).performClick();
        player.findViewById(R.id.options_menu_item_danmaku).performClick();
        PlayerHost.settleMillis(100);
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A click turns on the block for top comments; the panel is then closed.
        panel.findViewById(R.id.option_block_top).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // "top comment" (1.5 s, top) never shows; "bottom comment" (2.5 s) does
        ViewGroup danmaku = (ViewGroup) player.findViewById(R.id.danmaku_view);
        boolean sawBottom = false;
        // Up to four seconds, asserting at every step that the top comment is absent, until the
        // bottom comment at 2.5 s shows.
        for (int i = 0; i < 40 && !sawBottom; i++) {
            PlayerHost.settleMillis(100);
            assertNull(PlayerActivityTest.findComment(danmaku, "top comment"));
            sawBottom = PlayerActivityTest.findComment(danmaku, "bottom comment") != null;
        }
        assertTrue(sawBottom);
    }

    @Test
    public void gesturesSwitchedOffInThePlayerPanelDoNotSeek() throws Exception {
        PlayerActivity player = new PlayerActivityTest().playUntilDanmaku(10001, "first!");
        SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
        player.findViewById(R.id.options_menu).performClick();
        player.findViewById(R.id.options_menu_item_player).performClick();
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((CheckBox) panel.findViewById(R.id.player_options_enable_gesture)).setChecked(false);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // taps still work: a double tap pauses; the drag then does nothing
        View underlay = player.findViewById(R.id.controller_underlay);
        long t = SystemClock.uptimeMillis();
        tap(underlay, t, underlay.getWidth() / 2, underlay.getHeight() / 2);
        tap(underlay, t + 100, underlay.getWidth() / 2, underlay.getHeight() / 2);
        PlayerHost.settleMillis(200);
        assertEquals(SimplePlayerVideoView.STATE_PAUSED, video.getState());
        int before = video.getCurrentPosition();
        // A drag over half the width, which would seek with gestures on.
        drag(underlay, underlay.getWidth() * 0.3f, underlay.getHeight() / 2, underlay.getWidth() * 0.8f, underlay.getHeight() / 2);
        PlayerHost.settleMillis(200);
        assertEquals(before, video.getCurrentPosition());
        assertFalse(BiliPreferences.getDefaultSharedPreferences(player).getBoolean("pref_player_enable_gesture", true));
    }

    @Test
    public void blockPanelLeavesALiveStreamPlaying() throws Exception {
        // Opens live room 301 and waits up to ten seconds for its description to load before
        // pressing play.
        Activity room = Robolectric.buildActivity(LiveRoomActivity.class,
                LiveRoomActivity.createIntent(RuntimeEnvironment.getApplication(), 301)).setup().get();
        TextView description = (TextView) room.findViewById(R.id.description);
        for (int i = 0; i < 100 && description.getText().length() == 0; i++) {
            PlayerHost.settleMillis(100);
        }
        room.findViewById(R.id.play).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().visible().get();
        // waitPlaying gives up silently after six seconds; the assertion below is the real check.
        PlayerActivityTest.waitPlaying(player, 60);
        SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
        assertEquals(SimplePlayerVideoView.STATE_PLAYING, video.getState());

        player.findViewById(R.id.options_menu).performClick();
        player.findViewById(R.id.options_menu_item_block).performClick();
        // The block panel is open, and 200 ms later the live stream is still playing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PlayerHost.settleMillis(200);
        assertEquals(SimplePlayerVideoView.STATE_PLAYING, video.getState());
    }

    @Test
    public void aPausedVideoSeekedIntoItsNextSegmentStaysPaused() throws Exception {
        PlayerActivity player = new PlayerActivityTest().playUntilDanmaku(10001, "first!");
        SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
        player.findViewById(R.id.controller_underlay).performClick();
        PlayerHost.settleMillis(100);
        player.findViewById(R.id.play_pause).performClick();
        PlayerHost.settleMillis(100);

        // Two thirds of 6 s is 4000 ms, inside the second 3 s clip, so the seek changes clips
        // while paused.
        dragSeekbar(player, 2 / 3f);
        // Waits up to two seconds for the position to come within 100 ms of 4000, then a second
        // more to show the player stays paused after the clip switch.
        for (int i = 0; i < 20 && Math.abs(video.getCurrentPosition() - 4000) > 100; i++) {
            PlayerHost.settleMillis(100);
        }
        PlayerHost.settleMillis(1000);
        assertEquals(SimplePlayerVideoView.STATE_PAUSED, video.getState());
        assertEquals(4000, video.getCurrentPosition(), 100);

        player.findViewById(R.id.play_pause).performClick();
        PlayerHost.settleMillis(500);
        // Above 4100 after 500 ms shows playing resumes from the sought point.
        assertTrue(video.getCurrentPosition() > 4100);
    }

    @Test
    public void keysPauseSeekChangeVolumeAndBackTwiceExits() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 3 so one DPAD_UP is expected to give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        PlayerActivity player = new PlayerActivityTest().playUntilDanmaku(10001, "first!");
        SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);

        press(player, KeyEvent.KEYCODE_SPACE);
        assertEquals(SimplePlayerVideoView.STATE_PAUSED, video.getState());
        int before = video.getCurrentPosition();
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        // One DPAD_RIGHT press is expected to move a paused video 60 ms, within 10 ms.
        assertEquals(before + 60, video.getCurrentPosition(), 10);
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(player.findViewById(R.id.volume_bar).isShown());
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(SimplePlayerVideoView.STATE_PLAYING, video.getState());

        // The first back only shows the press-back-to-exit toast and leaves the player open; the
        // second finishes it.
        player.onBackPressed();
        assertEquals(player.getString(R.string.PreloadingView_press_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    private static void press(PlayerActivity player, int keyCode) throws InterruptedException {
        // Down and up are both dispatched, then 200 ms are settled so the key's effect is visible.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        PlayerHost.settleMillis(200);
    }

    /** the user drags the controller seekbar to a fraction of the video and lets go */
    private static void dragSeekbar(PlayerActivity player, float fraction) throws InterruptedException {
        SeekBar seekbar = (SeekBar) player.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekbar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekbar);
        // The fraction scales the seekbar's max and is cut to an int, so a partial step is
        // dropped.
        seekbar.setProgress((int) (seekbar.getMax() * fraction));
        drag.onProgressChanged(seekbar, seekbar.getProgress(), true);
        drag.onStopTrackingTouch(seekbar);
        PlayerHost.settleMillis(200);
    }

    private static void tap(View view, long t, float x, float y) {
        // Both events share the down time t; the up is stamped 50 ms later at the same point.
        send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        send(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** a drag in ten moves, sent without letting the clock run (no long press) */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Moves are stamped 20 ms apart and the up at 220 ms; the ten positions step evenly, so
        // for 0.3 to 0.5 of the width step i lies at 0.3 + 0.02 i.
        long t = SystemClock.uptimeMillis();
        send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            send(view, MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        send(view, MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void send(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        // Each event goes back to MotionEvent's pool once dispatch returns.
        event.recycle();
    }
}
