/*
 * Banner entry that pairs a promo with its loaded drawable and builds the image view the flipper
 * shows. Clicks on that view pass the promo to the listener given when the view was created.
 */
package tv.danmaku.bili.fragments.banner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.image.ScalableImageView;

/**
 * One banner entry. mLoaded is set by BannerAdapter once the item has been added to the flipper,
 * or when its image failed and it is skipped.
 */
public class BannerItem {
    public int mPosition;
    public BiliPromo mData;
    public Drawable mImageDrawable;

    public boolean mLoaded;
    
    private ScalableImageView mImageView;
    
    public BannerItem(int position, BiliPromo data) {
        mPosition = position;
        mData = data;
    }
    
    public View createView(Context context, 
            final BannerAdapter.OnBannerClickListener onBannerClickListener) {
        
        // A view can have only one parent, so a cached view that is already attached is replaced
        // with a freshly inflated one rather than reused.
        if (mImageView == null || mImageView.getParent() != null) {
            mImageView = (ScalableImageView) LayoutInflater.from(context).
                    inflate(R.layout.bili_app_banner_item_view, null);
            // The drawable is applied only when a view is inflated, so mImageDrawable must be set
            // before createView for the image to show.
            mImageView.setImageDrawable(mImageDrawable);
            mImageView.setOnClickListener(new View.OnClickListener() {
                
                
                public void onClick(View v) {
                    if (mData != null && onBannerClickListener != null) {
                        onBannerClickListener.onIntentToPromo(mData);
                    }
                }
            });
        }
        return mImageView;
    }
}
