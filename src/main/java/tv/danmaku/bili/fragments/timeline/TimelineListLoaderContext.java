/*
 * Adds list-specific checks to the base loader's result test: the base check must pass, the list
 * inside the result must be non-null, and the result object must then judge itself valid.
 */
package tv.danmaku.bili.fragments.timeline;

import android.os.Bundle;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.BiliTimelineBangumiList;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class TimelineListLoaderContext extends AbsDataLoaderContext<BiliTimelineBangumiList> {

    public TimelineListLoaderContext(Bundle args, Object pageParam) {
        super(args, pageParam);
    }

    @Override
    public boolean isValidResult() {
        if (!super.isValidResult())
            return false;

        Assure.checkNotNull(mData);
        if (mData.mList == null)
            return false;

        return mData.isValidResult();
    }
}
