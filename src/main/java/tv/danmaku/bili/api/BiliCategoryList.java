/*
 * Holds per-category video lists and reports whether any category is present.
 */
package tv.danmaku.bili.api;

import java.util.ArrayList;

public class BiliCategoryList {
    public ArrayList<BiliCategory> mList = new ArrayList<BiliCategory>();

    public boolean isValidResult() {
        return (mList != null && !mList.isEmpty());
    }
}
