/*
 * Carries the state of one paged video-list load: the result list, its order, a title and any
 * exception from the load. Both the validity check and the login check read fields filled in by
 * the base loader context.
 */
package tv.danmaku.bili.fragments.videolist;

import android.os.Bundle;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.BiliApi.ListOrder;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.loaders.AbsPagedDataLoaderContext;

public class VideoListLoaderContext
		extends AbsPagedDataLoaderContext<BiliVideoDataList> {
	enum ErrorCode {
		Unknown,
		NeedLogin,
	}
	
	public String mPageTitle;
	public VideoListLoaderContext.ErrorCode mErrorCode;
	public ListOrder mOrder;
	
	public VideoListLoaderContext(Bundle args, Object tag, int page, int pageSize) {
		this(args, tag, page, pageSize, null);
	}
	
	public VideoListLoaderContext(Bundle args, Object tag, int page, int pageSize, String title) {
		super(args, tag, page, pageSize);
		
		mOrder = ListOrder.DEFAULT;
		mPageTitle = title;
	}
	
	/**
	 * Loads everything as one page: page 1, with Integer.MAX_VALUE as the page size.
	 */
	public VideoListLoaderContext(Bundle args, Object tag) {
		this(args, tag, 1, Integer.MAX_VALUE);
	}

	@Override
	public boolean isValidResult() {
		if (super.isValidResult()) {
			Assure.checkNotNull(mData);
			if (mData.mList == null || mData.isValidResult() == false) {
				return false;
			}
		}
		else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * True only when the load failed with a BiliApiException whose code is -101 or -403; any other
	 * exception, or none, gives false.
	 */
	public final boolean needLoginIn() {
        boolean bNeedLogin = false;

        if (null != mException) {
            if (mException instanceof BiliApiException) {
                BiliApiException bae = (BiliApiException) mException;
                switch (bae.mCode) {
                case -101:
                case -403:
                    bNeedLogin = true;
                    break;
                default:
                    break;
                }
            }
        }

        return bNeedLogin;
    }
}
