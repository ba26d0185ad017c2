/*
 * Plays videos in PlayerActivity from the detail screen's play button and checks playback and
 * danmaku: comments appear and fly left, a sent comment reaches the stub server and shows at once,
 * quality and page switches resolve again, and blocking a sender hides their later comments.
 * Before each test serveClips pauses the Choreographer and makes every MediaPlayer data source
 * report 3000 ms, so time moves only through PlayerHost.settleMillis. The helpers
 * playUntilDanmaku, waitPlaying, playerContext, findComment and translateX poll or inspect the
 * player and its danmaku view; PlayerControlsTest reuses them. serverDanmakuCount reads the
 * danmaku list the stub store keeps for a cid.
 */
package tv.danmaku.bili.activities.playernew;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.danmakufilter.BlockListStorageUtils;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerHost;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;
import tv.danmaku.bili.view.danmaku.comment.CommentView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() {
        // Runs before every test so that media durations and frame timing are set before any
        // player is created.
        PlayerHost.serveClips();
    }

    @Test
    public void playButtonPlaysTheVideoAndItsDanmakuFly() throws Exception {
        // With the default mode preference the play button of video 10001 starts PlayerActivity
        // directly.
        Intent intent = PlayerHost.pressPlayOnDetailScreen(10001);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().visible().get();
        CommentView first = null;
        // Polls up to 60 times at 100 ms, six seconds of app time, for the "first!" comment to
        // appear.
        for (int i = 0; i < 60 && first == null; i++) {
            PlayerHost.settleMillis(100);
            first = findComment((ViewGroup) player.findViewById(R.id.danmaku_view), "first!");
        }
        SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
        assertEquals(SimplePlayerVideoView.STATE_PLAYING, video.getState());
        // The failure message lists every text on the danmaku view, showing which comments did
        // appear.
        assertNotNull(BrowseTestSupport.texts(player.findViewById(R.id.danmaku_view)).toString(), first);

        // the comment flies right to left
        Animation fly = first.getAnimation();
        assertNotNull(fly);
        // Both samples use the animation clock, which the settle advances by 500 ms; a smaller
        // translation the second time means the comment moved left.
        float x0 = translateX(fly, AnimationUtils.currentAnimationTimeMillis());
        PlayerHost.settleMillis(500);
        float x1 = translateX(fly, AnimationUtils.currentAnimationTimeMillis());
        assertTrue(x0 + " -> " + x1, x1 < x0);
    }


    @Test
    public void sentDanmakuReachesTheServerAndShowsAtOnceButEmptyTextIsNotSent() throws Exception {
        PlayerActivity player = playUntilDanmaku(10001, "first!");
        // Read after playback started, so only the comment sent below can change the count.
        int before = serverDanmakuCount(20001);

        // send_danmaku opens the input field that the text and the send button below belong to.
        player.findViewById(R.id.send_danmaku).performClick();
        ((EditText) player.findViewById(R.id.input)).setText("hello from the test");
        player.findViewById(R.id.send).performClick();
        CommentView mine = null;
        // Loops until both the comment is on screen and the server count has changed, since either
        // can happen first; it gives up after 30 steps of 100 ms.
        for (int i = 0; i < 30 && (mine == null || serverDanmakuCount(20001) == before); i++) {
            PlayerHost.settleMillis(100);
            mine = findComment((ViewGroup) player.findViewById(R.id.danmaku_view), "hello from the test");
        }
        assertNotNull(mine);
        assertEquals(before + 1, serverDanmakuCount(20001));

        // A second send with empty text; after a full second the count must still be before + 1.
        player.findViewById(R.id.send_danmaku).performClick();
        ((EditText) player.findViewById(R.id.input)).setText("");
        player.findViewById(R.id.send).performClick();
        PlayerHost.settle(1);
        assertEquals(before + 1, serverDanmakuCount(20001));
    }

    @Test
    public void qualityAndPageSwitchesResolveAgain() throws Exception {
        PlayerActivity player = playUntilDanmaku(10002, "great song");
        PlayerContext context = playerContext(player);
        // Type tag of the quality now playing; after a different quality is picked it must differ.
        String firstTag = context.mParams.mMediaResource.mPlayIndex.mTypeTag;

        // quality: the menu lists the qualities; picking another one resolves that type tag
        player.findViewById(R.id.media_quality).performClick();
        ViewGroup qualities = (ViewGroup) player.findViewById(R.id.media_quality_options);
        TextView other = null;
        // Keeps the last unselected TextView among the options; the selected one is the quality
        // already playing.
        for (int i = 0; i < qualities.getChildCount(); i++) {
            View v = qualities.getChildAt(i);
            if (v instanceof TextView && !v.isSelected()) {
                other = (TextView) v;
            }
        }
        assertNotNull(other);
        other.performClick();
        // waitPlaying returns after at most six seconds without failing; the assertion that
        // follows does the checking.
        waitPlaying(player, 60);
        assertTrue(firstTag + " -> " + context.mParams.mMediaResource.mPlayIndex.mTypeTag,
                !firstTag.equals(context.mParams.mMediaResource.mPlayIndex.mTypeTag));

        // page: the second part of the page list resolves and plays its own cid
        player.findViewById(R.id.page_list_selector).performClick();
        // The page list opens in a popup window, so its GridView is searched in the latest popup's
        // content.
        GridView pages = BrowseTestSupport.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), GridView.class);
        assertNotNull(pages);
        pages.performItemClick(null, 1, 1);
        // The cid switches to 20003 as soon as the page is picked; the check after playback shows
        // it was kept through the resolve.
        assertEquals("20003", context.mParams.obtainResolveParams().mCid);
        waitPlaying(player, 60);
        assertEquals("20003", context.mParams.obtainResolveParams().mCid);
        // The first segment URL containing cid=20003 shows the new play index was resolved for the
        // new page.
        assertTrue(context.mParams.mMediaResource.mPlayIndex.getFirstSegmentUrl(),
                context.mParams.mMediaResource.mPlayIndex.getFirstSegmentUrl().contains("cid=20003"));
    }

    @Test
    public void blockingASenderHidesTheirDanmaku() throws Exception {
        // Adds two comments on cid 20001 at 4.5 s and 4.6 s, after "first!", from sender 1002 and
        // from sender 1003.
        stub.store().load("{\"danmaku\":[{\"cid\":20001,\"time\":\"4.5\",\"mode\":1,\"size\":25,"
                + "\"color\":16777215,\"mid\":1002,\"msg\":\"again from 1002\"},"
                + "{\"cid\":20001,\"time\":\"4.6\",\"mode\":1,\"size\":25,"
                + "\"color\":16777215,\"mid\":1003,\"msg\":\"from 1003\"}]}");
        PlayerActivity player = playUntilDanmaku(10001, "first!");

        // options menu -> block panel: check the row of "first!" (sender 1002) and block
        player.findViewById(R.id.options_menu).performClick();
        player.findViewById(R.id.options_menu_item_block).performClick();
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView rows = (ListView) panel.findViewById(R.id.listView);
        int row = -1;
        // Finds the row whose CommentItem text is "first!"; if several match, the last one wins.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("first!".equals(((CommentItem) rows.getAdapter().getItem(i)).mText)) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        View rowView = rows.getAdapter().getView(row, null, rows);
        rowView.performClick();
        panel.findViewById(R.id.btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        ViewGroup danmaku = (ViewGroup) player.findViewById(R.id.danmaku_view);
        boolean sawOther = false;
        // Up to eight seconds, asserting at every step that 1002's later comment is absent; it
        // stops once 1003's comment shows, which proves playback passed the point where both would
        // appear.
        for (int i = 0; i < 80 && !sawOther; i++) {
            PlayerHost.settleMillis(100);
            assertNull(findComment(danmaku, "again from 1002"));
            sawOther = findComment(danmaku, "from 1003") != null;
        }
        assertTrue(sawOther);
        // The blocked sender is also stored, as the string "1002", in the block list.
        assertTrue(BlockListStorageUtils.readUserIds(player).contains("1002"));
    }

    /**
     * Uses no instance state, which is why PlayerControlsTest can call it on a fresh instance of
     * this class.
     */
    PlayerActivity playUntilDanmaku(int avid, String text) throws Exception {
        Intent intent = PlayerHost.pressPlayOnDetailScreen(avid);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().visible().get();
        CommentView found = null;
        for (int i = 0; i < 60 && found == null; i++) {
            PlayerHost.settleMillis(100);
            found = findComment((ViewGroup) player.findViewById(R.id.danmaku_view), text);
        }
        assertNotNull(text, found);
        return player;
    }

    /**
     * tenths counts 100 ms steps to wait at most; on timeout it returns silently and leaves the
     * check to the caller.
     */
    static void waitPlaying(PlayerActivity player, int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            PlayerHost.settleMillis(100);
            SimplePlayerVideoView video = (SimplePlayerVideoView) player.findViewById(R.id.video_view);
            // A position above zero is also needed, so a player that reports playing but has not
            // advanced yet does not count.
            if (video.getState() == SimplePlayerVideoView.STATE_PLAYING && video.getCurrentPosition() > 0) {
                return;
            }
        }
    }

    static PlayerContext playerContext(PlayerActivity player) throws Exception {
        // Reads the private mPlayerAdapter field by reflection; renaming the field makes this
        // throw NoSuchFieldException.
        Field adapter = PlayerActivity.class.getDeclaredField("mPlayerAdapter");
        adapter.setAccessible(true);
        return ((BasePlayerAdapter) adapter.get(player)).getPlayerContext();
    }

    int serverDanmakuCount(int cid) {
        // The store keeps danmaku per cid; a cid without a list counts as zero.
        java.util.List<?> list = stub.store().danmaku.get(cid);
        return list == null ? 0 : list.size();
    }

    /**
     * Only direct children are checked, and only CommentView ones; the first whose text equals the
     * given string is returned, otherwise null.
     */
    public static CommentView findComment(ViewGroup danmakuView, String text) {
        for (int i = 0; i < danmakuView.getChildCount(); i++) {
            if (danmakuView.getChildAt(i) instanceof CommentView) {
                CommentView v = (CommentView) danmakuView.getChildAt(i);
                if (text.contentEquals(v.getText())) {
                    return v;
                }
            }
        }
        return null;
    }

    static float translateX(Animation animation, long time) {
        Transformation t = new Transformation();
        animation.getTransformation(time, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        // In Matrix's row-major 3x3 values, index 2 is the x translation.
        return values[2];
    }
}
