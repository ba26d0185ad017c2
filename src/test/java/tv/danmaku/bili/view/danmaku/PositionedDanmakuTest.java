/*
 * Parses a mode 7 comment, builds its CommentView through a DanmakuPlayer set up on a FrameLayout,
 * and starts its animation. It then samples the PausableTranslateAnimation inside the resulting
 * AnimationSet at chosen times. x() returns the X translation of that animation's matrix at a
 * given time.
 */
package tv.danmaku.bili.view.danmaku;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.view.animation.pausable.PausableTranslateAnimation;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;
import tv.danmaku.bili.view.danmaku.comment.CommentView;

import static org.junit.Assert.assertEquals;

/** Mode 7: a comment placed in the 539x385 space that waits, then moves, then stays. */
@RunWith(RobolectricTestRunner.class)
public class PositionedDanmakuTest {

    @Test
    public void aPositionedCommentWaitsThenMovesToItsEndPoint() {
        // 4 s on screen, from x=0 to x=100: wait 1 s, move during 1 s, then stay
        CommentItem item = DanmakuDocument.parseDanmakuItem("1.0,7,25,16777215,0,0,1001,9",
                "[0,0,\"1-1\",4,\"moving\",0,0,100,0,1000,1000]");
        DanmakuPlayer player = new DanmakuPlayer();
        player.mPlayerParams = new PlayerParams();
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        player.initView(root, 0);
        CommentView view = item.getView(player, root, 539, 385, null);
        view.startDanmakuAnimation(new DanmakuLayout(), null);

        Animation move = null;
        // If the set held more than one translate animation, the last one found would be sampled.
        for (Animation a : ((AnimationSet) view.getAnimation()).getAnimations()) {
            if (a instanceof PausableTranslateAnimation) {
                move = a;
            }
        }
        // Initialized as a 10x10 view in the 539x385 parent; start time 0 makes the sample times
        // milliseconds since start.
        move.initialize(10, 10, 539, 385);
        move.setStartTime(0);
        assertEquals(0f, x(move, 500), 0.5f);    // still waiting
        // At 1500 ms the move is 500 ms into its 1000 ms, so a linear move gives 0.5 × 100 = 50.
        assertEquals(50f, x(move, 1500), 0.5f);  // half way
        assertEquals(100f, x(move, 3000), 0.5f); // arrived and staying
    }

    private static float x(Animation animation, long time) {
        Transformation t = new Transformation();
        animation.getTransformation(time, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        // Index 2 of the 3x3 matrix values is Matrix.MTRANS_X, the X translation.
        return values[2];
    }
}
