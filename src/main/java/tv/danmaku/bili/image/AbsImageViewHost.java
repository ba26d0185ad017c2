/*
 * A FrameLayout that hosts a ScalableImageView and forwards image, height-ratio and animation
 * calls to it. Call setScalableImageView before any of these methods, because they all dereference
 * mImageView. inflateImage(String, ImageLruCache) shows a cached drawable on a hit and otherwise
 * shows the default image. setRemark, setRemark2 and setData do nothing here, so subclasses
 * override them to show extra data.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;

public class AbsImageViewHost extends FrameLayout {

	public AbsImageViewHost(Context context) {
		super(context);
	}

	public AbsImageViewHost(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbsImageViewHost(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	///////////////////////////////////////////////////////////////////////////
	// Image View

	private ScalableImageView mImageView;

	/**
	 * Zero means no default has been set, and inflateDefaultImage then uses
	 * bili_default_image_tv_with_bg. Android resource ids are never 0.
	 */
	private int mDefaultImageResourceId;

	public final void setDefaultImageResource(int resId) {
		mDefaultImageResourceId = resId;
	}

	public final void setScalableImageView(ScalableImageView imageView) {
		mImageView = imageView;
	}

	public final void setImageViewHeightRatio(double ratio) {
		mImageView.setHeightRatio(ratio);
	}

	public final ScalableImageView getScalableImageView() {
		return mImageView;
	}

	public final void setImageDrawable(Drawable drawable) {
		mImageView.setImageDrawable(drawable);
	}

	public final void setImageResource(int resId) {
		mImageView.setImageResource(resId);
	}

	public final void inflateImage(Drawable drawable) {
		mImageView.setImageDrawable(drawable);
	}

	/**
	 * Returns true only on a cache hit. On a miss it shows the default image and returns false, so
	 * the caller can start a real load.
	 */
	public final boolean inflateImage(String key, ImageLruCache lruCache) {
		boolean ret = false;
		Drawable current = lruCache.get(key);
		if (current == null) {
			inflateDefaultImage();
		} else {
			ret = true;
			mImageView.setImageDrawable(current);
		}
		return ret;
	}

	public final void inflateDefaultImage() {
		if (mDefaultImageResourceId == 0) {
			mImageView.setImageResource(R.drawable.bili_default_image_tv_with_bg);
		} else {
			mImageView.setImageResource(mDefaultImageResourceId);
		}
	}

	public final void startImageAnimation(Animation animation) {
		mImageView.startAnimation(animation);
	}

	public final void startImageAnimation(int resId) {
		// Loads the animation resource through this view's own context.
		startImageAnimation(AnimationUtils.loadAnimation(getContext(), resId));
	}

	public final void startImageAnimationFadeIn() {
		startImageAnimation(android.R.anim.fade_in);
	}

	///////////////////////////////////////////////////////////////////////////
	// Misc

	// Empty by default.
	public void setRemark(String remark) {
	}

	// Empty by default.
	public void setRemark2(String remark) {
	}

	// Empty by default.
	public void setData(BiliPromo mData) {
	}
}
