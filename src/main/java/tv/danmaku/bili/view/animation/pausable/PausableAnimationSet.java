/*
 * AnimationSet that can pause as a whole. Its own PauseHelper holds the set's elapsed time, and
 * pause and resume are also forwarded to every child that implements Pausable, so those children
 * stop their own clocks too.
 */
package tv.danmaku.bili.view.animation.pausable;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import java.util.ArrayList;

public class PausableAnimationSet extends AnimationSet implements Pausable {

	private PauseHelper mPauseHelper = new PauseHelper();

	private ArrayList<Pausable> mPausableArray = new ArrayList<Pausable>();

	public PausableAnimationSet(boolean shareInterpolator) {
		super(shareInterpolator);
	}

	public void addAnimation(Animation a) {
		// Only Pausable children are recorded; other children still join the set but get no pause
		// calls of their own.
		if (a != null && a instanceof Pausable) {
			mPausableArray.add((Pausable) a);
		}
		super.addAnimation(a);
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		mPauseHelper.applyPauseTimeShift(this, currentTime);
		return super.getTransformation(currentTime, outTransformation);
	}

	@Override
	public void pause() {
		mPauseHelper.pause();
		// The set pauses itself first, then each recorded child, in the order they were added.
		for (Pausable pausable : mPausableArray) {
			pausable.pause();
		}
	}

	@Override
	public void resume() {
		mPauseHelper.resume();
		for (Pausable pausable : mPausableArray) {
			pausable.resume();
		}
	}

}
