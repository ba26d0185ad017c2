/*
 * Controls a lock overlay that sits over the player. Once the overlay is up, the two unlock
 * buttons can be shown and then faded after a delay, with FADE_OUT messages sent through
 * LockHandler. Tapping the overlay toggles the buttons, and either unlock button removes the
 * overlay and releases the orientation lock. initView must run before any other call.
 */
package tv.danmaku.bili.activities.player.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import tv.danmaku.android.support.SystemUINavHider;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.OrientationHelper;
import tv.danmaku.bili.R;

public class PlayerLockViewHolder {

    protected static final String TAG = PlayerLockViewHolder.class.getSimpleName();

    private ViewGroup mLockViewLayer;
    private View mUnlockLeft;
    private View mUnlockRight;

    /**
     * Schedules the delayed FADE_OUT that hides the unlock buttons.
     */
    private LockHandler mHandler;
    private SystemUINavHider mNavHider;

    private static final int FADE_OUT = 1;
    private static final int DEFAULT_FADE_DELAY_MS = 5000;

    /**
     * Holds the view holder weakly so a pending delayed message does not keep it alive; a message
     * that arrives after the holder was collected is dropped.
     */
    private static class LockHandler extends Handler {

        private WeakReference<PlayerLockViewHolder> mWeakViewHolder;

        public LockHandler(PlayerLockViewHolder lockViewHolder) {
            mWeakViewHolder = new WeakReference<>(lockViewHolder);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerLockViewHolder viewHolder = mWeakViewHolder.get();
            if (viewHolder == null) {
                return;
            }
            switch (msg.what) {
            case FADE_OUT:
                viewHolder.lockHide();
                break;
            default:
                break;
            }
        }
    }

    private WeakReference<Activity> mWeakActivity;

    /**
     * When false, lock and unlock leave the screen orientation alone and change only the overlay.
     */
    private boolean mEnableLockOrientation = true;

    public void initView(Activity activity, ViewGroup rootView) {
        mWeakActivity = new WeakReference<>(activity);

        mHandler = new LockHandler(this);

        mLockViewLayer = rootView;

        mUnlockLeft = rootView.findViewById(R.id.unlock_left);
        mUnlockRight = rootView.findViewById(R.id.unlock_right);

        // Visible buttons are hidden at once; hidden buttons are shown and then fade after the
        // default delay.
        mLockViewLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.dfmt(TAG, "lock screen");
                if (mUnlockLeft.getVisibility() == View.VISIBLE) {
                    lockHide();
                } else {
                    lockShowAndFade();
                }
            }
        });

        View.OnClickListener onUnlockClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DebugLog.dfmt(TAG, "unlock screen");
                unlock();
            }
        };

        mUnlockLeft.setOnClickListener(onUnlockClickListener);
        mUnlockRight.setOnClickListener(onUnlockClickListener);
    }

    public void setNavHider(SystemUINavHider navHider) {
        mNavHider = navHider;
    }

    public boolean isLocked() {
        // Locked means the overlay is shown, with all its ancestors visible.
        return mLockViewLayer.isShown();
    }

    /**
     * Shared by lockShow and lockHide, so each show or hide keeps the overlay up and, if enabled,
     * reapplies the orientation lock.
     */
    private void lock() {
        Activity activity = mWeakActivity.get();
        if (activity != null && mEnableLockOrientation) {
            OrientationHelper.lockOrientation(activity);
        }
        mLockViewLayer.setVisibility(View.VISIBLE);
    }

    public void lockShow() {
        lock();
        mUnlockLeft.setVisibility(View.VISIBLE);
        mUnlockRight.setVisibility(View.VISIBLE);
    }

    public void lockShowAndFade() {
        lockShowAndFade(DEFAULT_FADE_DELAY_MS);
    }

    public void lockShowAndFade(int delayMs) {
        lockShow();

        Message msg = mHandler.obtainMessage(FADE_OUT);
        // Any earlier FADE_OUT is removed first, so only the newest timer counts: shown at 0 s and
        // tapped again at 3 s, the buttons fade at 8 s. A delay of 0 schedules no fade and leaves
        // the buttons up.
        if (delayMs != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, delayMs);
        }
    }

    public void lockHide() {
        // Hiding the buttons keeps the lock; the system navigation bar is hidden too when a hider
        // was set.
        lock();
        mUnlockLeft.setVisibility(View.GONE);
        mUnlockRight.setVisibility(View.GONE);
        if (mNavHider != null) {
            mNavHider.hide();
        }
    }

    public void unlock() {
        Activity activity = mWeakActivity.get();
        if (activity != null && mEnableLockOrientation) {
            OrientationHelper.unlockOrientation(activity);
        }
        mLockViewLayer.setVisibility(View.GONE);
        // Removes a pending fade, which would otherwise call lockHide and raise the overlay again
        // through lock().
        mHandler.removeMessages(FADE_OUT);
    }

    public void setLockOrientationEnabled(boolean enable) {
        mEnableLockOrientation = enable;
    }
}
