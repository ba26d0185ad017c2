/*
 * Shows a dismissible tip over the player, attached to a FrameLayout root, that offers to resume
 * playback. initView must run first; until it has, show and dismiss do nothing. The slide-in
 * animation enables and focuses the resume button and, when finished, schedules an automatic
 * dismiss 30 seconds later. The slide-out animation disables the controls and then hides the tip.
 * Clicks or BACK dismiss it, resume clicks are also forwarded to the listener, and D-pad
 * left/right moves focus between the two controls.
 */
package tv.danmaku.bili.activities.player.view;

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

public class PlayerBreakPointViewHolder implements View.OnClickListener, View.OnKeyListener {
    private FrameLayout.LayoutParams lp;
    private TextView mTipTextView;
    private TextView mRestartButton;
    private ViewGroup mTipViewRoot;
    private ImageView mCloseView;
    private FrameLayout mParentView;
    private Animation mAnimIn;
    private Animation mAnimOut;
    private View.OnClickListener mRestartButtonClickListener;

    /**
     * Schedules dismiss 30000 ms after the slide-in ends, but only if the tip is actually on
     * screen.
     */
    private void startFadeDismiss() {
        if (mTipViewRoot != null && mTipViewRoot.isShown()) {
            mTipViewRoot.postDelayed(dismissRunnable, 30000);
        }
    }

    private Runnable dismissRunnable = new Runnable() {

        @Override
        public void run() {
            // Re-checks visibility, since the tip may have been dismissed by hand before the delay
            // ran out.
            if (mTipViewRoot != null && mTipViewRoot.isShown()) {
                dismiss();
            }
        }
    };

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Controls are enabled when slide-in starts so focus can land on resume at once. They
            // are disabled when slide-out starts so the leaving tip cannot be clicked again.
            if (animation == mAnimIn) {
                mRestartButton.setEnabled(true);

                mRestartButton.requestFocus();

                mCloseView.setEnabled(true);
                mCloseView.setFocusable(true);
            } else if (animation == mAnimOut) {
                mRestartButton.setEnabled(false);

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
                mRestartButton.requestFocus();
                mTipViewRoot.setVisibility(View.VISIBLE);
                startFadeDismiss();
            } else if (animation == mAnimOut) {
                mTipViewRoot.setVisibility(View.GONE);
            }
        }
    };

    public void initView(Activity activity, ViewGroup rootView) {
        // Once the tip exists, further calls are ignored. A root that is not a FrameLayout leaves
        // the holder uninitialised, so show and dismiss stay no-ops.
        if (ininted() || activity == null || !(rootView instanceof FrameLayout)) {
            return;
        }
        mParentView = (FrameLayout) rootView;

        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTipViewRoot = (ViewGroup) layoutInflater.inflate(R.layout.bili_app_player_break_point_tips,
                mParentView, false);
        // Wraps its content and is pinned to the left edge, vertically centred, matching the
        // push-left animations.
        lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        mParentView.addView(mTipViewRoot, lp);

        if (mTipViewRoot != null) {
            mTipTextView = (TextView) mTipViewRoot.findViewById(R.id.tips_view);
            mRestartButton = (TextView) mTipViewRoot.findViewById(R.id.resume_play_view);
            mRestartButton.setOnClickListener(this);
            mRestartButton.setOnKeyListener(this);
            mCloseView = (ImageView) mTipViewRoot.findViewById(R.id.close);
            mCloseView.setOnClickListener(this);
            mCloseView.setOnKeyListener(this);
            loadAnimations(activity);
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

    public void setResumePlayClickListener(View.OnClickListener onClickListener) {

        this.mRestartButtonClickListener = onClickListener;
    }

    public void show(String breakPointTips) {
        if (mTipViewRoot == null || mTipTextView == null) {
            return;
        }

        mTipTextView.setText(breakPointTips);
        // Cancels any slide still running so a new show or dismiss starts from a clean state.
        mTipViewRoot.clearAnimation();
        mTipViewRoot.startAnimation(mAnimIn);
    }

    public void dismiss() {
        if (mTipViewRoot == null || mTipTextView == null) {
            return;
        }
        mTipViewRoot.clearAnimation();
        mTipViewRoot.startAnimation(mAnimOut);
    }

    @Override
    public void onClick(View v) {
        // Resume first dismisses the tip, then forwards the click to the listener.
        if (v == mCloseView || v == mRestartButton) {
            dismiss();
        }
        if (mRestartButtonClickListener != null && v == mRestartButton) {
            mRestartButtonClickListener.onClick(v);
        }
    }

    /**
     * Cancels both animations, drops the pending auto-dismiss and detaches the tip. mTipViewRoot
     * stays set, so a later initView will not rebuild the view.
     */
    public void release() {
        if (mAnimIn != null) {
            mAnimIn.cancel();
            mAnimIn = null;
        }
        if (mAnimOut != null) {
            mAnimOut.cancel();
            mAnimOut = null;
        }

        if (mTipViewRoot != null && mParentView != null) {
            mTipViewRoot.removeCallbacks(dismissRunnable);
            mParentView.removeView(mTipViewRoot);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Events with a repeat count of 0 or 1 are handled; longer key holds pass through
        // unconsumed.
        if (event.getRepeatCount() > 1) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        } else if (v == mRestartButton) {
            switch (keyCode) {
            // D-pad left from resume moves focus to close, and D-pad right from close moves it
            // back. Other keys fall through unconsumed.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mCloseView.requestFocus();
                return true;
            }
        } else if (v == mCloseView) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mRestartButton.requestFocus();
                return true;
            }
        }
        return false;
    }
}
