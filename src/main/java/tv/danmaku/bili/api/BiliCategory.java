/*
 * Holds the videos listed under one numeric category id.
 */
package tv.danmaku.bili.api;

import java.util.ArrayList;

public class BiliCategory {
    public int mTid;
    public ArrayList<BiliVideoData> mList = new ArrayList<BiliVideoData>();
    
    public BiliCategory(int tid) {
    	mTid  = tid;
    }
}
