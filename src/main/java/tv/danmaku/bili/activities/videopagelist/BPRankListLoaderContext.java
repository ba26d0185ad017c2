/*
 * Holds the rank list result and adds one validity rule on top of the base loader context: the
 * rank list must be present and non-empty.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.os.Bundle;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.bp.BPRankListInfo;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class BPRankListLoaderContext extends AbsDataLoaderContext<BPRankListInfo> {

    public BPRankListLoaderContext(Bundle args, Object tag) {
        super(args, tag);
    }

    @Override
    public boolean isValidResult() {
        if (!super.isValidResult()) {
            return false;
        }

        Assure.checkNotNull(mData);
        // A null or empty rank list is rejected, which makes the loader abort and the list
        // fragment show its failure state.
        if (mData.mRankList == null || mData.mRankList.isEmpty()) {
            return false;
        }

        return true;
    }
}
