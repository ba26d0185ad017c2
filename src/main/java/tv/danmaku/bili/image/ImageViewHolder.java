/*
 * Wraps an ImageView in a weak reference so a pending image load does not keep the view alive, and
 * puts a loaded or fallback image into it. Every method does nothing, or returns null, once the
 * view has been collected.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import tv.danmaku.bili.R;

public class ImageViewHolder {

	private WeakReference<ImageView> mWeakImageView;
	
	public ImageViewHolder(ImageView imageView){
		mWeakImageView = new WeakReference<ImageView>(imageView);
	}
	
	/**
	 * Always false here, so nothing counts as recycled unless a subclass overrides it; the
	 * argument is unused.
	 */
	public boolean isRecycled(String TAG){
		return false;
	}
	
	public void inflateDrawable(Drawable drawable){
		ImageView imageView = getImageView();
		if(imageView != null){
			imageView.setImageDrawable(drawable);
			// The fade-in plays on every inflate, including repeated ones on the same view.
			imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in));
		}
	}
	
	public void inflateFailedDrawable(){
		ImageView imageView = getImageView();
		if(imageView != null){
			imageView.setImageResource(R.drawable.bili_default_image_tv_with_bg);
		}
	}
	
	protected final ImageView getImageView(){
		return mWeakImageView.get();
	}
	
	public Context getContext(){
		ImageView imageView = getImageView();
		
		return imageView == null ? null : imageView.getContext();
	}
}
