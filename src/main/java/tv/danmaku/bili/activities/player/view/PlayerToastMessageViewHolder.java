/*
 * A single message view is built once in initView, added to the parent at centre gravity and
 * hidden, and then reused for every message. show moves it to the centre or near the bottom, makes
 * it visible and posts mDismissRunnable on the view's own queue. When the runnable fires, dismiss
 * plays a 300 ms fade, and the animation listener hides the view when the fade ends.
 * forceDismissImmediately skips the fade, and release also detaches the view so that a later
 * initView can build a new one. Calls to show and dismiss before initView, or after release, do
 * nothing.
 */
package tv.danmaku.bili.activities.player.view;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A short text message over the player, at the bottom or in the centre of the parent, that fades
 * out after the given time.
 */
public class PlayerToastMessageViewHolder {
    private static final long FADE_OUT_ANIMATION_TIME = 300;

    private ViewGroup mParentView;
    private TextView mMessageView;
    private Animation mFadeOut;

    /**
     * One shared instance, so that removeCallbacks can cancel a timer posted by an earlier show.
     */
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public void initView(Activity activity, ViewGroup parentView) {
        // A second call keeps the first view. After release, mMessageView is null again, so a new
        // view is built.
        if (mMessageView != null || activity == null || parentView == null) {
            return;
        }
        mParentView = parentView;
        mMessageView = new TextView(activity);
        mMessageView.setTextColor(Color.WHITE);
        mMessageView.setBackgroundColor(0xB0000000);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Converts 8 dp to pixels for this screen. On a density of 2.0 that is 16 px, which gives
        // 32 px of padding left and right and 16 px top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                activity.getResources().getDisplayMetrics());
        mMessageView.setPadding(padding * 2, padding, padding * 2, padding);
        mMessageView.setVisibility(View.GONE);
        mParentView.addView(mMessageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mFadeOut = new AlphaAnimation(1.0f, 0.0f);
        mFadeOut.setDuration(FADE_OUT_ANIMATION_TIME);
        mFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view may have been released before the fade ends.
                if (mMessageView != null) {
                    mMessageView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void show(String message, int durationMillis, boolean showAtBottom) {
        if (mMessageView == null) {
            return;
        }
        ViewGroup.LayoutParams lp = mMessageView.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.gravity = showAtBottom ? (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) : Gravity.CENTER;
            // A bottom message sits a sixth of the parent's current height above its edge, so a
            // 720 px parent gives 120 px. A parent that has not been laid out yet has height 0, so
            // the margin is 0.
            flp.bottomMargin = showAtBottom ? mParentView.getHeight() / 6 : 0;
            mMessageView.setLayoutParams(flp);
        }
        // Cancels the previous message's timer and fade first, so the new message gets its full
        // duration and the old message cannot hide it.
        mMessageView.removeCallbacks(mDismissRunnable);
        mMessageView.clearAnimation();
        mMessageView.setText(message);
        mMessageView.setVisibility(View.VISIBLE);
        mMessageView.bringToFront();
        mMessageView.postDelayed(mDismissRunnable, durationMillis);
    }

    public void dismiss() {
        // A hidden view is not faded again, so a second dismiss, or one after
        // forceDismissImmediately, does nothing.
        if (mMessageView != null && mMessageView.getVisibility() == View.VISIBLE) {
            mMessageView.removeCallbacks(mDismissRunnable);
            mMessageView.clearAnimation();
            mMessageView.startAnimation(mFadeOut);
        }
    }

    public void forceDismissImmediately() {
        if (mMessageView != null) {
            mMessageView.removeCallbacks(mDismissRunnable);
            mMessageView.clearAnimation();
            mMessageView.setVisibility(View.GONE);
        }
    }

    public void release() {
        forceDismissImmediately();
        if (mMessageView != null && mParentView != null) {
            mParentView.removeView(mMessageView);
        }
        mMessageView = null;
        mParentView = null;
    }
}
