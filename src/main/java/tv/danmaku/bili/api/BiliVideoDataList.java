/*
 * Holds one page of video results plus a more-data flag. isValidResult requires a non-null,
 * non-empty list.
 */
package tv.danmaku.bili.api;

import java.util.ArrayList;

public class BiliVideoDataList {

    public ArrayList<BiliVideoData> mList = new ArrayList<BiliVideoData>();
    public boolean mHasMoreData;
    
    public final boolean isValidResult() {
        return mList != null && !mList.isEmpty();
    }

}
