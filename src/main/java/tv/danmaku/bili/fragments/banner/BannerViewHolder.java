/*
 * Wraps the inflated banner layout and the Banner flipper found in it under R.id.flipper, which
 * BannerAdapter and its callers reach through getFlipper and startFlipping.
 */
package tv.danmaku.bili.fragments.banner;

import android.view.LayoutInflater;
import android.view.View;

import tv.danmaku.bili.R;
import tv.danmaku.bili.widget.Banner;

public class BannerViewHolder {
    private View mView;
    private Banner mBanner;
    
    public static View inflateView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.bili_app_banner, null);
    }
    
    public static BannerViewHolder inflateViewHolder(LayoutInflater inflater) {
        return new BannerViewHolder(inflateView(inflater));
    }
    
    public BannerViewHolder(View view) {
        mView = view;
        // The layout must hold a Banner under this id; any other view type there fails the cast.
        mBanner = (Banner) view.findViewById(R.id.flipper);
    }

    public final View getView() {
        return mView;
    }

    public final Banner getFlipper() {
        return mBanner;
    }

    public final void startFlipping() {
        mBanner.startFlipping();
    }
}
