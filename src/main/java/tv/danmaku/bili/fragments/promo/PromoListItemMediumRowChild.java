/*
 * Holds one promo for a medium row slot, with its sub-index and a loaded flag.
 */
package tv.danmaku.bili.fragments.promo;

import tv.danmaku.bili.api.BiliPromo;

public class PromoListItemMediumRowChild {
	public BiliPromo mData;
    public boolean mImageLoaded;
    public int mSubIndex;

    public PromoListItemMediumRowChild(int subIndex, BiliPromo data) {
        mData = data;
        mSubIndex = subIndex;
    }
}
