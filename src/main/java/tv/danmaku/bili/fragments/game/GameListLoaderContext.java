/*
 * Holds a promo list loader result. A result counts as valid only when the base check passes, the
 * list is non-null and the data's own validity check also passes.
 */
package tv.danmaku.bili.fragments.game;

import android.os.Bundle;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.BiliPromoList;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class GameListLoaderContext extends AbsDataLoaderContext<BiliPromoList> {

    public GameListLoaderContext(Bundle args, Object tag) {
        super(args, tag);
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
        return mData.isValidResult();
    }
}
