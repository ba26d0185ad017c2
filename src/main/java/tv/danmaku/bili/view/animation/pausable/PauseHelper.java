/*
 * Holds an animation's elapsed time while paused. The first frame after pause records the elapsed
 * time, and every later paused frame moves the start time back so that elapsed time stays the
 * same.
 */
package tv.danmaku.bili.view.animation.pausable;

import android.view.animation.Animation;

public class PauseHelper {
	
	private long mElapsedAtPause = 0;
	
	private boolean mPaused = false;
	
	public final void applyPauseTimeShift(final Animation animation, long t) {
		if (mPaused && mElapsedAtPause == 0) {
            // A zero value means nothing is recorded yet. Example: start 1000, first paused frame
            // at 1500 records 500; the frame at 2000 moves the start to 1500.
            mElapsedAtPause = t - animation.getStartTime();
        }
        if (mPaused) {
            animation.setStartTime(t - mElapsedAtPause);
        }
	}
	
	public final void pause() {
		// Clearing the value makes each pause record a fresh elapsed time instead of reusing an
		// earlier one.
		mElapsedAtPause = 0;
		mPaused = true;
	}
	
	public final void resume() {
		mPaused = false;
	}
	
}
