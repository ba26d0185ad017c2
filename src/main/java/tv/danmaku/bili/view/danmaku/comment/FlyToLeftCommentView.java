/*
 * View that crosses the screen at constant speed, from just past the right edge to fully past the
 * left edge. startDanmakuAnimation asks the layout for a vertical slot and, only if it gets one,
 * starts a linear pausable translation at that y for the whole duration. getTakeOffDuration uses
 * the measured width to tell how long the tail needs to enter the screen.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.content.Context;
import android.view.animation.Animation;

import tv.danmaku.android.util.IntRange;
import tv.danmaku.bili.view.animation.pausable.PausableTranslateAnimation;
import tv.danmaku.bili.view.danmaku.DanmakuAnimationTicker;
import tv.danmaku.bili.view.danmaku.DanmakuConfig;
import tv.danmaku.bili.view.danmaku.DanmakuLayout;
import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

public final class FlyToLeftCommentView extends CommentView {
    public static final String TAG = FlyToLeftCommentView.class.getName();

    public FlyToLeftCommentView(Context context) {
        super(context);
    }

    @Override
    public void inflateComment(DanmakuPlayer parent,
            int viewPortWidth, int viewPortHeight, CommentItem item) {
        super.inflateComment(parent, viewPortWidth, viewPortHeight, item);
    }

    @Override
    public int getCommentType() {
        return DanmakuConfig.COMMENT_TYPE_FLY_TO_LEFT;
    }

    @Override
    public void startDanmakuAnimation(DanmakuLayout rootView, DanmakuAnimationTicker ti) {
        // A null range means no slot was given, and the view is then not animated.
        IntRange yRect = rootView.add(this);
        if (yRect != null) {
            // X runs from the parent's full width to minus the view's own width, so it starts just
            // off-screen right and ends just off-screen left.
            PausableTranslateAnimation animation = new PausableTranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.ABSOLUTE, yRect.start,
                    Animation.ABSOLUTE, yRect.start);
            animation.setDuration(mDuration);
            animation.setInterpolator(getContext(), android.R.anim.linear_interpolator);
            // Applies the start position before the first frame so the view does not show at its
            // layout position.
            animation.setFillBefore(true);
            startAnimation(animation);
        }
    }

    /*
     * 匀速飞行：(视口宽度 + 自身宽度) / 时长
     */
    public float getMeasuredSpeed() {
        float wholeDistance = 1.0f * getViewPortWidth() + getMeasuredWidth();
        return wholeDistance / mDuration;
    }

    @Override
    public float getTakeOffDuration() {
        // Example: a 1000 px viewport, 200 px width and 8000 ms duration give 0.15 px/ms, so the
        // tail enters after about 1333 ms. Below 0.1 px/ms, or when the result is negative or not
        // below the full duration, the full duration is used; shorter results are raised to at
        // least MIN_TAKE_OFF_DURATION.
        float measuredSpeed = getMeasuredSpeed();
        if (measuredSpeed < 1e-1) {
            measuredSpeed = super.getTakeOffDuration();
        } else {
            float takeOffDuration = (float) getMeasuredWidth() / measuredSpeed;
            if (takeOffDuration >= super.getTakeOffDuration() || takeOffDuration < 0) {
                measuredSpeed = super.getTakeOffDuration();
            } else {
                measuredSpeed = takeOffDuration < DanmakuConfig.MIN_TAKE_OFF_DURATION ? DanmakuConfig.MIN_TAKE_OFF_DURATION : takeOffDuration;
            }
        }
        return measuredSpeed;
    }
}
