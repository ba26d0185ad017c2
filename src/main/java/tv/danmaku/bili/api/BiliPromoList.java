/*
 * Holds the promo entries and the version number that BiliPromoListResolver fills.
 */
package tv.danmaku.bili.api;

import java.util.ArrayList;

public class BiliPromoList {
    public int mVersion;
    public ArrayList<BiliPromo> mList = new ArrayList<BiliPromo>();
    
    /**
     * True whenever mList is not null.
     */
    public boolean isValidResult() {
        if (null != mList) {
            return true;
        }
        
        return false;
    }
}
