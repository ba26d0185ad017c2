/*
 * Hides and restores the status and navigation bars of an activity's window through the decor
 * view's system UI flags, gated by an enable switch. A main-looper Handler holds at most one
 * pending hide runnable. hide() reschedules it a second ahead; forceHideImmediately() and show()
 * cancel it; setEnableHide(false) drops it. The activity is held weakly, so each step first checks
 * that it still exists. Nothing is hidden once the activity is gone or finishing.
 */
package tv.danmaku.android.support;

import java.lang.ref.WeakReference;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Hides the navigation bar of an activity's window (full-screen video) while hiding is enabled.
 * hide() hides after a short delay, so the bar does not flicker while the user still touches
 * the screen; forceHideImmediately() hides at once; show() cancels a pending hide and brings the
 * bars back.
 */
public class SystemUINavHider {
	private static final long HIDE_DELAY_MS = 1000;

	/**
	 * Hides both bars and dims to low profile while laying content out behind them; LAYOUT_STABLE
	 * keeps the insets fixed so the layout doesn't jump.
	 */
	private static final int FLAGS_HIDE = View.SYSTEM_UI_FLAG_LOW_PROFILE
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

	/**
	 * Keeps the same layout flags as FLAGS_HIDE but shows the bars, so content stays full size
	 * behind them instead of being laid out again.
	 */
	private static final int FLAGS_SHOW = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

	public interface OnSystemUiVisibilityChangeListener {
		void onSystemUiVisibilityChange(int visibility);
	}

	/**
	 * Weak, so a pending hide runnable, which reaches this object, doesn't keep a destroyed
	 * activity alive.
	 */
	private final WeakReference<Activity> mActivity;
	/**
	 * Bound to the main looper, so the delayed hide runs on the UI thread whichever thread built
	 * this object.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mEnableHide;

	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			forceHideImmediately();
		}
	};

	private SystemUINavHider(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	public static SystemUINavHider create(Activity activity) {
		return new SystemUINavHider(activity);
	}

	private View getDecorView() {
		Activity activity = mActivity.get();
		if (activity == null || activity.getWindow() == null)
			return null;
		return activity.getWindow().getDecorView();
	}

	public void setEnableHide(boolean enableHide) {
		mEnableHide = enableHide;
		if (!enableHide)
			mHandler.removeCallbacks(mHideRunnable);
	}

	public boolean isEnableHide() {
		return mEnableHide;
	}

	/**
	 * Hiding is enabled and the activity is still there.
	 */
	public boolean shouldHide() {
		Activity activity = mActivity.get();
		return mEnableHide && activity != null && !activity.isFinishing();
	}

	public void hide() {
		// Removing first makes repeated calls push the hide back: calls every half second keep the
		// bars visible until one second after the last.
		mHandler.removeCallbacks(mHideRunnable);
		if (shouldHide())
			mHandler.postDelayed(mHideRunnable, HIDE_DELAY_MS);
	}

	public void forceHideImmediately() {
		// Cancels any pending delayed hide, since this call does the hiding now.
		mHandler.removeCallbacks(mHideRunnable);
		if (!shouldHide())
			return;
		View decorView = getDecorView();
		if (decorView != null)
			decorView.setSystemUiVisibility(FLAGS_HIDE);
	}

	public void show() {
		mHandler.removeCallbacks(mHideRunnable);
		View decorView = getDecorView();
		if (decorView != null)
			decorView.setSystemUiVisibility(mEnableHide ? FLAGS_SHOW : View.SYSTEM_UI_FLAG_VISIBLE);
	}

	public void setOnSystemUiVisibilityChangeListener(final OnSystemUiVisibilityChangeListener listener) {
		View decorView = getDecorView();
		if (decorView == null)
			return;
		if (listener == null) {
			decorView.setOnSystemUiVisibilityChangeListener(null);
			return;
		}
		// Wraps the caller's listener in the platform's interface; a null listener clears it, and
		// without a decor view nothing is registered.
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				listener.onSystemUiVisibilityChange(visibility);
			}
		});
	}
}
