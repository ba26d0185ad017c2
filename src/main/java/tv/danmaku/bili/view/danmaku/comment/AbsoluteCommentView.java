/*
 * Plays one comment placed at absolute coordinates. inflateComment stores the AbsoluteCommentItem,
 * and startDanmakuAnimation reads it to build one animation set. The set holds an optional matrix
 * and fixed z and y rotations as zero-length steps, plus an alpha fade over the whole duration.
 * The translation is split into a wait at the start point, a linear move, and a hold at the end
 * point. inflateComment must run first, since the animation reads mItem.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.content.Context;
import android.graphics.Matrix;
import android.view.animation.Animation;

import tv.danmaku.bili.view.animation.ConstantInterpolator;
import tv.danmaku.bili.view.animation.StepInterpolator;
import tv.danmaku.bili.view.animation.pausable.PausableAlphaAnimation;
import tv.danmaku.bili.view.animation.pausable.PausableAnimationSet;
import tv.danmaku.bili.view.animation.pausable.PausableConstantAnimation;
import tv.danmaku.bili.view.animation.pausable.PausableRotate3dAnimation;
import tv.danmaku.bili.view.animation.pausable.PausableRotateAnimation;
import tv.danmaku.bili.view.animation.pausable.PausableTranslateAnimation;
import tv.danmaku.bili.view.danmaku.DanmakuAnimationTicker;
import tv.danmaku.bili.view.danmaku.DanmakuConfig;
import tv.danmaku.bili.view.danmaku.DanmakuLayout;
import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

public final class AbsoluteCommentView extends CommentView {
    private static final boolean ENABLE_VERBOSE = false;
    public static final String TAG = CommentView.class.getName();

    public static final float START_DISTANCE = 0.15f;
    AbsoluteCommentItem mItem = null;
    
	public AbsoluteCommentView(Context context) {
		super(context);
	}
	
    @Override
    public void inflateComment(DanmakuPlayer parent, int viewPortWidth, int viewPortHeight, CommentItem item) {
        super.inflateComment(parent, viewPortWidth, viewPortHeight, item);

        // Any item that is not an AbsoluteCommentItem throws ClassCastException here.
        mItem = (AbsoluteCommentItem) item;
    }

	@Override
	public int getCommentType() {
		return DanmakuConfig.COMMENT_TYPE_ABSOLUTE;
	}

    @Override
    public void startDanmakuAnimation(DanmakuLayout layout, DanmakuAnimationTicker ticker) {  
    	assert (mItem != null);
    	PausableAnimationSet anim = new PausableAnimationSet(false);
        
        long animDurationMillis =  mItem.durationMillis;
        
    	/**
    	 * Setup matrix
    	 */
        Matrix dmkMatrix = getDmkMatrix();
        if (dmkMatrix != null) {
        	PausableConstantAnimation dmkMatrixAnim = new PausableConstantAnimation(dmkMatrix);
        	dmkMatrixAnim.setInterpolator(new ConstantInterpolator(1.0f));
        	// Duration 0 with a constant interpolator makes the matrix act as a fixed transform
        	// rather than a tween.
        	dmkMatrixAnim.setDuration(0);
        	anim.addAnimation(dmkMatrixAnim);
        }
        
        /**
         * Setup Rotation along z
         */
        int rotateAloneZ = mItem.rotateAlongZ;
        if (rotateAloneZ != 0) { // 旋转弹幕
            // The start and end angles are equal, so this is a fixed tilt held for the whole
            // comment, not a spin.
            PausableRotateAnimation rotate = new PausableRotateAnimation(rotateAloneZ, rotateAloneZ);
            rotate.setInterpolator(getContext(), android.R.anim.linear_interpolator);
            rotate.setDuration(0);
            anim.addAnimation(rotate);
        }
        
        /**
         * Setup rotation along y
         */
        int rotateAloneY = mItem.rotateAlongY;
        if (rotateAloneY != 0) { // 旋转弹幕
            // The y angle is negated, and the pivot sits at half the expected comment height.
            PausableRotate3dAnimation rotate = new PausableRotate3dAnimation(-rotateAloneY, -rotateAloneY,
                    0, this.getExpectedCommentHeight() / 2, 0, false);
            rotate.setInterpolator(getContext(), android.R.anim.linear_interpolator);
            rotate.setDuration(0);
            anim.addAnimation(rotate);
        }

        /**
         * Setup Alpha
         */
        if (mItem.hasAlphaDelta) {
            PausableAlphaAnimation alpha = new PausableAlphaAnimation(mItem.fromAlpha, mItem.toAlpha);
            alpha.setInterpolator(getContext(), android.R.anim.linear_interpolator);
            // Only the alpha fade spans the full duration; the rotations are fixed.
            alpha.setDuration(animDurationMillis);
            anim.addAnimation(alpha);
        }
        
        /**
         * Setup Translation
         * 运动分三个阶段
         * 出现 - 移动 - 消失
         */
        int fromX = mItem.fromX;
        int toX = mItem.toX;
        int fromY = mItem.fromY;
        int toY = mItem.toY;

        /**
         * 出现
         */
        long moveDelayMillis = Math.min(animDurationMillis, mItem.moveDelayMillis); // 往后面挤是肯定不行的
        moveDelayMillis = Math.max(0, moveDelayMillis);
        
        /**
         * 移动
         */
        long moveDurationMillis = Math.min(animDurationMillis - moveDelayMillis, mItem.moveDurationMillis);
        moveDurationMillis = Math.max(0, moveDurationMillis);
        
        /**
         * 消失
         */
        long stayAfterMoveMillis = animDurationMillis - moveDelayMillis - moveDurationMillis;
        stayAfterMoveMillis = Math.max(0, stayAfterMoveMillis);

        PausableTranslateAnimation translate = new PausableTranslateAnimation(
                Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX,
                Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
        
        // 默认停在终点，然后按阶段插值
        StepInterpolator stepInterpolator = new StepInterpolator(new ConstantInterpolator(1.0f));
        float step = 0;
        // These guards also avoid dividing by zero. With duration 0 both phases clamp to 0, so no
        // step is added.
        if (0 != moveDelayMillis) {
            // Steps are cumulative fractions of the duration. With 3000, 500 and 1000, the first
            // step ends at about 0.167 and the second at 0.5.
            step += (float) moveDelayMillis / animDurationMillis; 
            stepInterpolator.addStep(step,  new ConstantInterpolator(0.0f)); // 在这个阶段，停在起点
        }
        if (0 != moveDurationMillis) {
            step += (float) moveDurationMillis / animDurationMillis;
            stepInterpolator.addStep(step,  getContext(), android.R.anim.linear_interpolator); // 在这个阶段，线性移动到终点
        }
        
        translate.setInterpolator(stepInterpolator);
        translate.setDuration(animDurationMillis);
        	
        anim.addAnimation(translate);
        
        // start animation
        anim.setFillEnabled(false);  
        startAnimation(anim);
    }
}
