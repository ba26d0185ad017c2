/*
 * ConstantAnimation that can be paused through a PauseHelper.
 */
package tv.danmaku.bili.view.animation.pausable;

import android.graphics.Matrix;
import android.view.animation.Transformation;

import tv.danmaku.bili.view.animation.ConstantAnimation;

public class PausableConstantAnimation extends ConstantAnimation implements Pausable {

	private PauseHelper mPauseHelper = new PauseHelper();

	public PausableConstantAnimation(Matrix matrix) {
		super(matrix);
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		// The start time is shifted before super runs, so while paused the base class measures
		// progress from the moved start time and the frame does not advance.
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
