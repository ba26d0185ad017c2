/*
 * AlphaAnimation that can be frozen mid-run. pause and resume only flip a PauseHelper flag, and
 * each frame the helper moves the start time so the elapsed time, and so the alpha, stays fixed
 * while paused.
 */
package tv.danmaku.bili.view.animation.pausable;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class PausableAlphaAnimation extends AlphaAnimation implements Pausable {

	private PauseHelper mPauseHelper = new PauseHelper();

	public PausableAlphaAnimation(float fromAlpha, float toAlpha) {
		super(fromAlpha, toAlpha);
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		mPauseHelper.applyPauseTimeShift(this, currentTime);
		return super.getTransformation(currentTime, outTransformation);
	}

	@Override
	public void pause() {
		mPauseHelper.pause();
	}

	@Override
	public void resume() {
		mPauseHelper.resume();
	}

}
