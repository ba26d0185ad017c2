/*
 * Base class for danmaku comments that stay in place instead of scrolling. After the shared
 * inflation, the view is sized to its content and centred horizontally in its FrameLayout parent.
 * Starting the animation asks the DanmakuLayout for a vertical slot. When one is given, the view
 * is pinned at that slot's top for mDuration by a translate animation whose start and end points
 * are the same; with no slot, nothing animates.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import tv.danmaku.android.util.IntRange;
import tv.danmaku.bili.view.animation.pausable.PausableTranslateAnimation;
import tv.danmaku.bili.view.danmaku.DanmakuAnimationTicker;
import tv.danmaku.bili.view.danmaku.DanmakuLayout;
import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

public abstract class StaticCommentView extends CommentView {
    public static final String TAG = BottomCommentView.class.getName();

    public StaticCommentView(final Context context) {
        super(context);
    }

    // ======================================================================
    // Override Layout to Remove Layouting

    @Override
    public final void inflateComment(final DanmakuPlayer player, final int pageWidth, final int pageHeight,
            final CommentItem comment) {
        super.inflateComment(player, pageWidth, pageHeight, comment);
        // These params replace any that the superclass set during inflation, so the parent places
        // the view only horizontally; its vertical place comes from the animation.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(lp);
    }

    public final float getMeasuredSpeed() {
        // static danmaku do not have speed
        return 0f;
    }

    // ======================================================================
    // Overridden DanmakuAnimation

    @Override
    public final void startDanmakuAnimation(final DanmakuLayout layout, final DanmakuAnimationTicker clock) {
        // A null range means the layout gave this comment no vertical slot, and the view is left
        // unanimated.
        IntRange vRange = layout.add(this);
        if (vRange != null) {
            // X stays at 0, Y stays at the start of the assigned range
            PausableTranslateAnimation animation = new PausableTranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.ABSOLUTE, vRange.start, Animation.ABSOLUTE, vRange.start
                    );
            animation.setDuration(mDuration);
            animation.setInterpolator(getContext(), android.R.anim.linear_interpolator);
            // Applies the start offset before the animation begins, so the view already sits at
            // vRange.start and not at Y 0.
            animation.setFillBefore(true);
            startAnimation(animation);
        }
    }
}
