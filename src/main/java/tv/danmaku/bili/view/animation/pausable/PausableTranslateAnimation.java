/*
 * Makes a TranslateAnimation pausable by routing its timing through a PauseHelper. Before each
 * frame is computed, the helper sees the animation and the frame time. pause and resume only
 * change the helper's state.
 */
package tv.danmaku.bili.view.animation.pausable;

import android.view.animation.TranslateAnimation;
import android.view.animation.Transformation;

public class PausableTranslateAnimation extends TranslateAnimation implements Pausable {

	/**
	 * The only pause state this class has; each animation owns its own helper.
	 */
	private PauseHelper mPauseHelper = new PauseHelper();

	public PausableTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue,
			int fromYType, float fromYValue, int toYType, float toYValue) {
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		// Runs before the superclass so that the frame is computed after the helper has had its
		// chance to shift the animation's timing.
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
