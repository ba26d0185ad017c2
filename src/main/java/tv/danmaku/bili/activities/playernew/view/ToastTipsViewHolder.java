/*
 * Manages a tips panel with a text, a positive button and a close icon, inflated once into a
 * FrameLayout parent. initView inflates the panel, wires the listeners and loads the slide-in and
 * slide-out animations. show sets the text and plays the slide-in. The shared animation listener
 * enables and focuses the controls when the slide-in starts and disables them when the slide-out
 * starts. When the slide-in ends, the listener schedules dismissRunnable; when the slide-out ends,
 * it hides the panel. The show and dismiss calls do nothing until initView has inflated the panel.
 */
package tv.danmaku.bili.activities.playernew.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tv.danmaku.bili.R;

public class ToastTipsViewHolder implements View.OnClickListener, View.OnKeyListener {
    /**
     * Delay before auto-dismiss, passed to postDelayed in milliseconds (30000 = 30 s). It is
     * replaced by each show(String, long) and reused by later show() and startFadeDismiss calls.
     */
    private long FADE_OUT_DELAYED_TIME = 30000;
    private static final long COMMON_FADE_OUT_DELAYED_TIME = 30000;

    public static final int BUTTON_POSITIVE = -1;
    public static final int BUTTON_NEUTRAL  = -2;
    public static final int BUTTON_NEGATIVE = -3;
    private FrameLayout mParentView;
    private TextView mTipTextView;
    private ImageView mCloseView;
    private ViewGroup mTipViewRoot;
    private TextView  mPositiveButton;
    private FrameLayout.LayoutParams lp;

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Controls are enabled and focused as the slide-in starts, and disabled as the
            // slide-out starts, so a click during slide-out cannot act again.
            if (animation == mAnimIn) {
                mPositiveButton.setEnabled(true);
                mPositiveButton.requestFocus();

                mCloseView.setEnabled(true);
                mCloseView.setFocusable(true);
            } else if (animation == mAnimOut) {
                mPositiveButton.setEnabled(false);

                mCloseView.setFocusable(false);
                mCloseView.setEnabled(false);

            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == mAnimIn) {
                mPositiveButton.requestFocus();

                mTipViewRoot.setVisibility(View.VISIBLE);
                // The auto-dismiss timer starts only after the slide-in finishes.
                startFadeDismiss();
            } else if (animation == mAnimOut) {
                mTipViewRoot.setVisibility(View.GONE);
            }
        }
    };

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // A panel that is no longer shown is not animated out again.
            if (mTipViewRoot != null && mTipViewRoot.isShown()) {
                dismiss();
            }
        }
    };

    private void startFadeDismiss() {
        // Nothing is scheduled if the panel is hidden or detached; any earlier timer is removed
        // before the new one is posted.
        if (mTipViewRoot != null && mTipViewRoot.isShown()) {
            mTipViewRoot.removeCallbacks(dismissRunnable);
            mTipViewRoot.postDelayed(dismissRunnable, FADE_OUT_DELAYED_TIME);
        }
    }


    private Animation mAnimIn;
    private Animation mAnimOut;

    public void initView(Activity activity, ViewGroup parentView) {
        // The panel is inflated only once, and only into a FrameLayout; any other parent leaves it
        // uninitialized, so the show calls do nothing.
        if (!ininted() && activity != null && parentView instanceof FrameLayout) {
            mParentView = (FrameLayout) parentView;
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The panel is inflated without attaching, then added with wrap-content size, centered
            // vertically on the left edge.
            mTipViewRoot = (ViewGroup) inflater.inflate(R.layout.bili_app_player_toast_tips, mParentView, false);
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            mParentView.addView(mTipViewRoot, lp);

            if (mTipViewRoot != null) {
                mTipTextView = (TextView) mTipViewRoot.findViewById(R.id.tips_view);

                mPositiveButton = (TextView) mTipViewRoot.findViewById(R.id.resume_play_view);
                mPositiveButton.setOnClickListener(this);
                mPositiveButton.setOnKeyListener(this);

                mCloseView = (ImageView) mTipViewRoot.findViewById(R.id.close);
                mCloseView.setOnClickListener(this);
                mCloseView.setOnKeyListener(this);

                loadAnimations(activity);
            }
        }
    }

    private boolean ininted() {
        return mTipViewRoot != null;
    }


    private void loadAnimations(Activity activity) {
        mAnimIn = AnimationUtils.loadAnimation(activity, R.anim.push_left_in);
        mAnimOut = AnimationUtils.loadAnimation(activity, R.anim.push_left_out);

        mAnimIn.setAnimationListener(animationListener);
        mAnimOut.setAnimationListener(animationListener);

        mAnimIn.setFillEnabled(true);
        mAnimOut.setFillEnabled(true);
    }



    public void show(int messageResId) {
        show(messageResId, COMMON_FADE_OUT_DELAYED_TIME);
    }

    public void show(int messageResId, long fadeOutTime) {
        if (mTipViewRoot != null && mTipTextView != null) {
            // The string resource is resolved through the text view's context, so it is looked up
            // only once the panel exists.
            show(mTipTextView.getContext().getString(messageResId), fadeOutTime);
        }
    }

    public void show(String message) {
        show(message, COMMON_FADE_OUT_DELAYED_TIME);
    }

    public void show(String message, long fadeOutTime) {
        if (mTipViewRoot!= null && mTipTextView != null) {
            FADE_OUT_DELAYED_TIME = fadeOutTime;
            mTipTextView.setText(message);
            // Stops a running slide-out so that showing again mid-dismiss restarts the slide-in
            // cleanly.
            mTipViewRoot.clearAnimation();
            mTipViewRoot.setVisibility(View.VISIBLE);
            mTipViewRoot.startAnimation(mAnimIn);
        }
    }

    /**
     * Only restarts the auto-dismiss timer with the current delay; the text and the animation are
     * left unchanged.
     */
    public void show() {
        if (mTipTextView != null) {
            mTipViewRoot.removeCallbacks(dismissRunnable);
            mTipViewRoot.postDelayed(dismissRunnable, FADE_OUT_DELAYED_TIME);
        }
    }

    /**
     * The panel becomes GONE only when the slide-out animation ends, through the listener.
     */
    public void dismiss() {
        if (mTipViewRoot!= null && mTipTextView != null) {
            mTipViewRoot.clearAnimation();
            mTipViewRoot.startAnimation(mAnimOut);
        }
    }

    private View.OnClickListener mPositiveButtonClickListener;

    @Override
    public void onClick(View view) {
        // Both controls dismiss the panel; the positive button also runs the listener given to
        // setPositiveButton.
        if (view == mCloseView || view == mPositiveButton) {
            dismiss();
        }

        if (mPositiveButtonClickListener != null && view == mPositiveButton) {
            mPositiveButtonClickListener.onClick(view);
        }
    }

    public void release() {
        if (mAnimIn != null) {
            mAnimIn.cancel();
            mAnimIn = null;
        }

        if (mAnimOut != null) {
            mAnimOut.cancel();
            mAnimOut = null;
        }

        // Cancels the pending auto-dismiss and detaches the panel from its parent.
        if (mTipViewRoot != null && mParentView != null) {
            mTipViewRoot.removeCallbacks(dismissRunnable);
            mParentView.removeView(mTipViewRoot);
        }
    }

    /**
     * The text comes from the button's context; this does nothing before initView.
     */
    public void setPositiveButton(int textId, View.OnClickListener listener) {
        if (mPositiveButton != null) {
            String positiveText = mPositiveButton.getContext().getString(textId);
            setPositiveButton(positiveText, listener);
        }
    }

    public void setPositiveButton(String textId, View.OnClickListener listener){
        if (mPositiveButton != null) {
            mPositiveButton.setText(textId);
            mPositiveButtonClickListener = listener;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean consume = false;
        // Only the first press and one repeat are handled. Back dismisses from either control,
        // left moves focus from the positive button to close, and right moves it back.
        if (keyEvent.getRepeatCount() <= 1) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss();
                consume = true;
            } else if (view == mPositiveButton) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    mCloseView.requestFocus();
                    consume = true;
                }
            } else if(view == mCloseView) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mPositiveButton.requestFocus();
                    consume = true;
                }
            }
        }
        return consume;
    }

    public boolean isShow() {
        // isShown is true only if the panel and all of its ancestors are visible and attached to a
        // window.
        return mTipViewRoot!= null && mTipViewRoot.isShown();
    }

}
