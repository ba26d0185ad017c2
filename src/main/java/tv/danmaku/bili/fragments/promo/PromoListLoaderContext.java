/*
 * Validates a loaded promo list. A result counts only if the base check passes, the data holds a
 * non-null list, and the data's own isValidResult also agrees.
 */
package tv.danmaku.bili.fragments.promo;

import android.os.Bundle;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.api.BiliPromoList;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class PromoListLoaderContext extends AbsDataLoaderContext<BiliPromoList> {

    public PromoListLoaderContext(Bundle args, Object extra) {
        super(args, extra);
    }

    @Override
    public boolean isValidResult() {
        if (!super.isValidResult()) {
            return false;
        }
        
        // Once the base check has passed, data is asserted to be present before its list is read.
        Assure.checkNotNull(mData);
        if (mData.mList == null) {
            return false;
        }
        
        return mData.isValidResult();
    }
}
