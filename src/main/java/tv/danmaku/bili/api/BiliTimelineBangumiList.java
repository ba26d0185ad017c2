/*
 * Holds the timeline bangumi entries with a server date; a result is valid only when the list is
 * non-empty.
 */
package tv.danmaku.bili.api;

import java.util.ArrayList;
import java.util.Date;

public class BiliTimelineBangumiList {
    
    public Date mServerDate;
    public ArrayList<BiliTimelineBangumi> mList = new ArrayList<BiliTimelineBangumi>();
    
    public BiliTimelineBangumiList() {}
    
    public boolean isValidResult() {
        return (mList != null) && !mList.isEmpty();
    }

}
