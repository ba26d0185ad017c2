/*
 * Animation that applies one fixed matrix on every frame, whatever the elapsed time.
 */
package tv.danmaku.bili.view.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ConstantAnimation extends Animation {
	
	/**
	 * Only the reference is kept, so changes to the caller's matrix show in later frames.
	 */
	private Matrix mMatrix;
	
	public ConstantAnimation(Matrix matrix) {
		mMatrix = matrix;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		t.getMatrix().set(mMatrix);
	}
	
}
