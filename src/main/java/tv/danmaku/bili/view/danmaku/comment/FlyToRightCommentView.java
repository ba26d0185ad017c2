/*
 * View that moves at constant speed from just left of the viewport to the parent's right edge.
 * inflateComment keeps its own copy of the viewport width, which startDanmakuAnimation uses for
 * the starting x. startDanmakuAnimation animates only when the layout grants a vertical slot,
 * moving linearly at that y for the whole duration. getTakeOffDuration applies the same fallbacks
 * and lower bound as the left-flying view.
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

public final class FlyToRightCommentView extends CommentView {
    public static final String TAG = FlyToRightCommentView.class.getName();

    private int mViewPortWidth;

    public FlyToRightCommentView(Context context) {
        super(context);

        mViewPortWidth = 0;
    }

    @Override
    public void inflateComment(DanmakuPlayer parent,
            int viewPortWidth, int viewPortHeight, CommentItem item) {
        super.inflateComment(parent, viewPortWidth, viewPortHeight, item);

        // Stored after the super call; startDanmakuAnimation reads it to find the start point.
        mViewPortWidth = viewPortWidth;
    }

    @Override
    public int getCommentType() {
        return DanmakuConfig.COMMENT_TYPE_FLY_TO_RIGHT;
    }

    @Override
    public void startDanmakuAnimation(DanmakuLayout rootView, DanmakuAnimationTicker ti) {
        IntRange yRect = rootView.add(this);
        if (yRect != null) {
            // 从视口左边缘之外开始，飞到父布局右侧
            int w = getMeasuredWidth(),
                    start = mViewPortWidth * 0,
                    from = start - w;
            // X runs linearly from minus the measured width, so the view starts fully hidden on
            // the left, to the parent's full width.
            PausableTranslateAnimation animation = new PausableTranslateAnimation(
                    Animation.ABSOLUTE, from,
                    Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.ABSOLUTE, yRect.start,
                    Animation.ABSOLUTE, yRect.start);
            animation.setDuration(mDuration);
            animation.setInterpolator(getContext(), android.R.anim.linear_interpolator);
            animation.setFillBefore(true);
            startAnimation(animation);
        }
    }

    public float getMeasuredSpeed() {
        // Speed in px per ms: viewport width plus own width, divided by the duration.
        float wholeDistance = 1.0f * getViewPortWidth() + getMeasuredWidth();
        return wholeDistance / mDuration;
    }

    @Override
    public float getTakeOffDuration() {
        float measuredSpeed = getMeasuredSpeed();
        // Below 0.1 px/ms, or when the computed time is negative or not below the full duration,
        // the full duration is used; otherwise the result is raised to at least
        // MIN_TAKE_OFF_DURATION.
        if (measuredSpeed < 1e-1) {
            measuredSpeed = super.getTakeOffDuration();
        } else {
            float takeOffDuration = 1.0f * getViewPortWidth() * 0 / measuredSpeed;
            if (takeOffDuration >= super.getTakeOffDuration() || takeOffDuration < 0) {
                measuredSpeed = super.getTakeOffDuration();
            } else {
                measuredSpeed = takeOffDuration < DanmakuConfig.MIN_TAKE_OFF_DURATION ? DanmakuConfig.MIN_TAKE_OFF_DURATION : takeOffDuration;
            }
        }
        return measuredSpeed;
    }
}
