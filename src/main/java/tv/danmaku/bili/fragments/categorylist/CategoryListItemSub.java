/*
 * Pairs a video with its slot index and a flag set once its thumbnail has been requested for
 * display.
 */
package tv.danmaku.bili.fragments.categorylist;

import tv.danmaku.bili.api.BiliVideoData;

public class CategoryListItemSub
{
    public int mSubIndex;
    public BiliVideoData mData;
    public boolean mImageLoaded;

    public CategoryListItemSub(int subIndex, BiliVideoData data)
    {
        mSubIndex = subIndex;
        mData = data;
    }
}
