/*
 * Hides the system navigation bar during playback when the player params ask for it, and keeps it
 * hidden as the controllers come and go. One shared runnable performs the deferred hide. It is
 * cancelled and posted again with different delays: 100 ms after the controllers hide, 3000 ms
 * after window focus returns, and 4000 ms after the system UI becomes fully visible. It hides the
 * bar only if the window has focus and the controllers are hidden. The controller view's padding
 * is captured on the first show and restored on hide, while simplified seeking mode zeroes it
 * instead.
 */
package tv.danmaku.bili.activities.playernew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.support.SystemUIHelper;
import tv.danmaku.android.support.SystemUINavHider;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;

public class NaviHiderPlayerAdapter extends BasePlayerAdapter {
    protected static final String TAG = NaviHiderPlayerAdapter.class.getSimpleName();
    private SystemUINavHider mNavHider;
    private ViewGroup mControllerViewGroup;
    private boolean mPaddingRetrieved;
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        mControllerViewGroup = (ViewGroup) findViewById(R.id.controller_view);

        mNavHider = SystemUINavHider.create(getActivity());
        // With no params, hiding stays off, and every later method checks isEnableHide before
        // acting.
        mNavHider.setEnableHide(getPlayerParams() != null ? getPlayerParams().mHideNavigation : false);
        // The visibility listener is registered only on API 14 and later.
        if (BuildHelper.isApi14_IceCreamSandwichOrLater()) {
            mNavHider.setOnSystemUiVisibilityChangeListener(new SystemUINavHider.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (DebugLog.ENABLE_VERBOSE) {
                        String visibilityVerbose = SystemUIHelper.getVisibilityVerbose(visibility);
                        DebugLog.v(TAG, "onSystemUiVisibilityChange " + visibilityVerbose);
                    }

                    // TODO:这里要修改一下state判断的方式
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        // Full visibility schedules a hide 4 s later. Removing the callback first
                        // keeps at most one hide pending.
                        if (mNavHider.isEnableHide()) {
                            removeCallbacks(mCheckNavigationRunnable);
                            postDelay(mCheckNavigationRunnable, 4000);
                        }
                    } else {
                        // navigation bar shown again while other flags are set: hide it once more
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 && mNavHider.isEnableHide() &&
                                mNavHider.shouldHide()) {
                            mNavHider.hide();
                        }
                    }
                }
            });
        }
        super.onActivityCreate(savedInstanceState);
    }

    @Override
    protected void onPlayerControllersShow() {
        if (mNavHider.isEnableHide()) {
            // Padding is read once, before any setPadding here changes it, so the saved values are
            // the layout's own. The runnable later restores these values.
            if (!mPaddingRetrieved) {
                mPaddingLeft = mControllerViewGroup.getPaddingLeft();
                mPaddingTop = mControllerViewGroup.getPaddingTop();
                mPaddingRight = mControllerViewGroup.getPaddingRight();
                mPaddingBottom = mControllerViewGroup.getPaddingBottom();
                mPaddingRetrieved = true;
            }
            removeCallbacks(mCheckNavigationRunnable);
            // In normal mode the bar is shown together with the controllers. In simplified seeking
            // mode it is forced hidden and the padding zeroed, but only if the controllers are
            // shown at that moment.
            if (!isSimplifiedSeekingUIMode()) {
                mNavHider.show();
            } else {
                if (isPlayerControllersShown()) {
                    mNavHider.forceHideImmediately();
                    if (null != mControllerViewGroup) {
                        mControllerViewGroup.setPadding(0, 0, 0, 0);
                    }
                }
            }
        }

        super.onPlayerControllersShow();
    }

    @Override
    protected void onPlayerControllersHide() {
        if (mNavHider.isEnableHide()) {
            removeCallbacks(mCheckNavigationRunnable);
            // The short delay lets the hide run after the controllers are gone. The runnable
            // checks again that they are hidden.
            postDelay(mCheckNavigationRunnable, 100);
        }

        super.onPlayerControllersHide();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (mNavHider.isEnableHide() && hasFocus) {
            removeCallbacks(mCheckNavigationRunnable);
            postDelay(mCheckNavigationRunnable, 3000);
        }
    }

    @Override
    public int getType() {
        return 0;
    }

    private Runnable mCheckNavigationRunnable = new Runnable() {
        @Override
        public void run() {
            Activity a = getActivity();
            // All conditions are checked again when the post fires, since focus or the controllers
            // may have changed during the delay. If the padding was never captured, zero padding
            // is restored.
            if (a != null && a.hasWindowFocus() && !isPlayerControllersShown() && mNavHider.isEnableHide()) {
                mNavHider.forceHideImmediately();
                if (null != mControllerViewGroup) {
                    mControllerViewGroup.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
                }
            }
        }
    };
}
