/*
 * A compound view that inflates a layout holding a ScalableImageView into itself and hands that
 * image to its AbsImageViewHost base. The ThumbView tag's own XML attributes are applied to the
 * inner image, so the scale mode and aspect pair can be set where the ThumbView is declared.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import tv.danmaku.bili.R;

public class ThumbView extends AbsImageViewHost {
	
	/**
	 * A callback returning a drawable for an offset; this class never calls it.
	 */
	public static interface ImageFactory {
		
		Drawable getThumb(int offset);
		
	}
	
	public ThumbView(Context context) {
		super(context);
		initView(context, null, 0);
	}
	
	public ThumbView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    initView(context, attrs, 0);
	}
	  
	public ThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}
	
	private final void initView(Context context, AttributeSet attrs, int defStyle) {
		ViewGroup rootView = 
			(ViewGroup)LayoutInflater.from(context).inflate(R.layout.bili_view_thumb, this, true);
		ScalableImageView imageView = 
			(ScalableImageView)rootView.findViewById(R.id.thumb_image);
		// defStyle is not passed on, so the attributes are read without a default style.
		imageView.applyAttributes(attrs);
		setScalableImageView(imageView);
	}
	
}
