/*
 * Holds the category index result. The result is valid only if the base check passes, mData is
 * non-null, its list exists, and the list object reports itself valid.
 */
package tv.danmaku.bili.fragments.categorylist;

import android.os.Bundle;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.BiliCategoryList;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class CategoryListIndexLoaderContext extends
		AbsDataLoaderContext<BiliCategoryList> {

	public CategoryListIndexLoaderContext(Bundle args,
			Object jobDataContext) {
		super(args, jobDataContext);
	}

	@Override
	public boolean isValidResult() {
		if (!super.isValidResult()) {
			return false;
		}

		Assure.checkNotNull(mData);
		if (mData.mList == null) {
			return false;
		}

		if (!mData.isValidResult()) {
			return false;
		}

		return true;
	}
}
