/*
 * One page of orders, built by PayApi.queryOrders.
 */
package tv.danmaku.bili.api.bp;

import java.util.List;

public class BPOrderList {
    public List<BPOrder> mList;
    public int mPage;
    public int mTotalPages;
}
