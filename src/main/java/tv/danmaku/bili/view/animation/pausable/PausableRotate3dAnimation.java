/*
 * Rotate3dAnimation with pause support: a PauseHelper shifts its start time on each frame while
 * paused.
 */
package tv.danmaku.bili.view.animation.pausable;

import android.view.animation.Transformation;

import tv.danmaku.bili.view.animation.Rotate3dAnimation;

public class PausableRotate3dAnimation extends Rotate3dAnimation implements Pausable {

	private PauseHelper mPauseHelper = new PauseHelper();

	public PausableRotate3dAnimation(float fromDegrees, float toDegrees, float centerX,
			float centerY, float depthZ, boolean reverse) {
		super(fromDegrees, toDegrees, centerX, centerY, depthZ, reverse);
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		// This must run before super.getTransformation, because the base class reads the start
		// time to compute progress; shifting afterwards would let each paused frame advance once.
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
