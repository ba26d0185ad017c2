/*
 * Interpolator that ignores progress and always returns the constructor's value.
 */
package tv.danmaku.bili.view.animation;

import android.view.animation.Interpolator;

public class ConstantInterpolator implements Interpolator {
	
	private float mConstant = 0;
	
	public ConstantInterpolator(final float constant) {
		mConstant = constant;
	}
	
	public float getInterpolation(float input) {				
		return mConstant;
	}
	
}
