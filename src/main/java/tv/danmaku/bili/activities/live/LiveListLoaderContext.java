/*
 * Paged loader context for the live room list that accepts a result only when the base check
 * passes, the data has a non-null list, and the data itself reports being valid.
 */
package tv.danmaku.bili.activities.live;

import android.os.Bundle;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.loaders.AbsPagedDataLoaderContext;

public class LiveListLoaderContext extends AbsPagedDataLoaderContext<BiliVideoDataList> {

	public LiveListLoaderContext(Bundle args, Object tag, int page,
			int pageSize) {
		super(args, tag, page, pageSize);
	}

	@Override
	public boolean isValidResult() {
		boolean valid = super.isValidResult();
		if (!valid) {
			return false;
		}
		
		// Once the base check has passed, missing data is treated as an assertion failure rather
		// than as an invalid result.
		Assure.checkNotNull(mData);
		if (mData.mList == null) {
			return false;
		}
		return mData.isValidResult();
	}
}
