/*
 * RotateAnimation that freezes at its current angle while paused: each frame, a PauseHelper moves
 * the start time so the elapsed time does not grow until resume.
 */
package tv.danmaku.bili.view.animation.pausable;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class PausableRotateAnimation extends RotateAnimation implements Pausable {

	private PauseHelper mPauseHelper = new PauseHelper();

	public PausableRotateAnimation(float fromDegrees, float toDegrees) {
		super(fromDegrees, toDegrees);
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
