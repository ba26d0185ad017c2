/*
 * An ImageView that sizes itself from an aspect ratio. onMeasure has two paths. With a positive
 * height ratio in FIT_WIDTH mode, the height comes straight from the width spec. Otherwise
 * ImageView measures first, and then one side is recomputed from the XML aspect pair or, failing
 * that, from the drawable's intrinsic size. The mode and aspect pair come from XML attributes at
 * construction, while setHeightRatio changes the ratio at runtime and requests a new layout.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import tv.danmaku.bili.R;

public class ScalableImageView extends ImageView {

	public static final String TAG = ScalableImageView.class.getName();
	
	public static final int FIT_NONE = 0;
	public static final int FIT_WIDTH = 1;
	public static final int FIT_HEIGHT = 2;
	
	/**
	 * FIT_NONE keeps ImageView's own measurement on the second path. These public fields can be
	 * changed without requestLayout, so a change shows only on the next measure.
	 */
	public int mScaleViewType = FIT_NONE;
	/**
	 * Both aspect fields must be nonzero to take priority over the drawable's intrinsic ratio,
	 * which is width divided by height.
	 */
	public int mAspectRadioWidth;
	public int mAspectRadioHeight;
	
	/**
	 * Height as a multiple of width. It is used only when positive and the mode is FIT_WIDTH; the
	 * default 0 turns it off.
	 */
	private double mHeightRatio;
	
	public ScalableImageView(Context context) {
		super(context);
		initView(null);
	}
	
	public ScalableImageView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    initView(attrs);
	}
	  
	public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs);
	}
	
	private final void initView(AttributeSet attrs) {
		applyAttributes(attrs);
	}
	
	public void setHeightRatio(double ratio) {
		// Layout is requested only when the value changes, compared exactly as a double.
		if (ratio != mHeightRatio) {
			mHeightRatio = ratio;
			requestLayout();
		}
	}
	
	public double getHeightRatio() {
		return mHeightRatio;
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// This path ignores the height spec, the padding and the drawable. For example, width 320
    	// with ratio 0.5 gives height 160; the int cast truncates any fraction.
    	if (mHeightRatio > 0 && mScaleViewType == FIT_WIDTH) {
    		int width = View.MeasureSpec.getSize(widthMeasureSpec);
    		int height = (int)(width * mHeightRatio);
    		setMeasuredDimension(width, height);
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	Drawable d = getDrawable();
	        if (mScaleViewType == FIT_NONE || d == null)
	            return;
	        int width = getMeasuredWidth();
	        int height = getMeasuredHeight();
	        int pl = getPaddingLeft();
	        int pr = getPaddingRight();
	        int pt = getPaddingTop();
	        int pb = getPaddingBottom();
	        // If padding leaves no content area, the view keeps ImageView's measurement rather
	        // than computing from zero or negative space.
	        if (width <= pl + pr || height <= pt + pb)
	            return;
	        double aspectRadio = 0;
	        if (mAspectRadioWidth != 0 && mAspectRadioHeight != 0) {
	        	aspectRadio = (double)mAspectRadioWidth / (double)mAspectRadioHeight;
	        } else {
	        	int dwidth = d.getIntrinsicWidth();
	        	int dheight = d.getIntrinsicHeight();
	        	// A zero intrinsic side would give a zero or infinite ratio, so the view keeps the
	        	// measurement from super.
	        	if (dheight == 0 || dwidth == 0)
	        		return;
	        	aspectRadio = (double)dwidth / (double)dheight;
	        }
	        switch (mScaleViewType) {
	        	case FIT_WIDTH: {
		        	// Content width divided by the ratio gives the content height, and padding is
		        	// added back. Example: width 340 with 10 padding on each side and ratio 1.6
		        	// gives 320 / 1.6 = 200, plus top and bottom padding.
		        	height = (int)Math.floor((width - pl - pr) / aspectRadio + pt + pb);
		        	break;
	        	}
	        	case FIT_HEIGHT: {
		        	// Example: height 110 with 5 padding top and bottom and ratio 1.6 gives 100 ×
		        	// 1.6 = 160, plus left and right padding.
		        	width = (int)Math.floor((height - pt - pb) * aspectRadio + pl + pr);
		        	break;
	        	}
	        }
	        // Unknown mode values skip both cases and reapply the measured size unchanged.
	        setMeasuredDimension(width, height);
    	}
    }
    
    /**
     * This is public so a host view can apply its own XML attributes to an inner image. The
     * current field values serve as defaults, so attributes left out keep them, and null attrs
     * changes nothing.
     */
    public void applyAttributes(AttributeSet attrs) {
        if(attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ScaleImageView);
            if(typedArray != null) {
            	mScaleViewType = typedArray.getInt(R.styleable.ScaleImageView_scaleViewType, mScaleViewType);
            	mAspectRadioWidth = typedArray.getInt(R.styleable.ScaleImageView_aspectRadioWidth, mAspectRadioWidth);
            	mAspectRadioHeight = typedArray.getInt(R.styleable.ScaleImageView_aspectRadioHeight, mAspectRadioHeight);
                typedArray.recycle();
            }
        }
    }
}
