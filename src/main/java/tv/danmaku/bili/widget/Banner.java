package tv.danmaku.bili.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import tv.danmaku.bili.fragments.banner.BannerAdapter;
import tv.danmaku.bili.fragments.banner.BannerItem;

/**
 * The flipper of the home banner: shows one promo image at a time and flips to the next every few
 * seconds. Items report clicks to the listener set before they were added.
 */
public class Banner extends ViewFlipper {
    private static final int FLIP_INTERVAL = 5000;

    private BannerAdapter.OnBannerClickListener mOnBannerClickListener;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(FLIP_INTERVAL);
    }

    public void setOnBannerClickListener(BannerAdapter.OnBannerClickListener listener) {
        mOnBannerClickListener = listener;
    }

    public void addItem(BannerItem item) {
        addView(item.createView(getContext(), mOnBannerClickListener));
    }
}
