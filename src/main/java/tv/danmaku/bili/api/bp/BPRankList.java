/*
 * One page of rank entries plus the server's total page count.
 */
package tv.danmaku.bili.api.bp;

import java.util.List;

public class BPRankList {
    public List<BPRank> mRankList;
    public int mPages;
}
