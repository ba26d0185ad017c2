/*
 * Pairs each search order with the string resource for its label. SearchListFragment turns the
 * entries of getSearchOrderList into radio buttons, in array order.
 */
package tv.danmaku.bili.activities.search;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliApi.SearchOrder;

public class SearchOrderSpinnerItem {
	/**
	 * The fragment uses this order's ordinal as the button's view id.
	 */
	public final SearchOrder mSearchOrder;
	public final int mItemTextId;

	public SearchOrderSpinnerItem(SearchOrder searchOrder, int itemTextId) {
		this.mSearchOrder = searchOrder;
		this.mItemTextId = itemTextId;
	}

	/**
	 * Callers get the full list; a list can be switched here without touching them.
	 */
	public static SearchOrderSpinnerItem[] getSearchOrderList() {
		return getFullSearchOrderList();
	}

	/**
	 * Differs from the full list in that it includes SENDDATE and puts CLICK before SCORES.
	 */
	public static SearchOrderSpinnerItem[] getSimpleSearchOrderList() {
		SearchOrderSpinnerItem[] list = new SearchOrderSpinnerItem[] { //
				new SearchOrderSpinnerItem(SearchOrder.DEFAULT,
						R.string.BiliApi_SearchOrder_default),//
				new SearchOrderSpinnerItem(SearchOrder.RANKLEVEL,
						R.string.BiliApi_SearchOrder_ranklevel),//
				new SearchOrderSpinnerItem(SearchOrder.SENDDATE,
						R.string.BiliApi_SearchOrder_senddate),//
				new SearchOrderSpinnerItem(SearchOrder.PUBDATE,
						R.string.BiliApi_SearchOrder_pubdate), //
				new SearchOrderSpinnerItem(SearchOrder.CLICK,
						R.string.BiliApi_SearchOrder_click), //
				new SearchOrderSpinnerItem(SearchOrder.SCORES,
						R.string.BiliApi_SearchOrder_scores), //
				new SearchOrderSpinnerItem(SearchOrder.DM,
						R.string.BiliApi_SearchOrder_dm), //
				new SearchOrderSpinnerItem(SearchOrder.STOW,
						R.string.BiliApi_SearchOrder_stow), //
		};
		return list;
	}

	/**
	 * Omits SENDDATE and puts SCORES before CLICK; a new array is built on each call.
	 */
	public static SearchOrderSpinnerItem[] getFullSearchOrderList() {
		SearchOrderSpinnerItem[] list = new SearchOrderSpinnerItem[] {//
				new SearchOrderSpinnerItem(SearchOrder.DEFAULT,
						R.string.BiliApi_SearchOrder_default),//
				new SearchOrderSpinnerItem(SearchOrder.RANKLEVEL,
						R.string.BiliApi_SearchOrder_ranklevel),//
				new SearchOrderSpinnerItem(SearchOrder.PUBDATE,
						R.string.BiliApi_SearchOrder_pubdate), //
				new SearchOrderSpinnerItem(SearchOrder.SCORES,
						R.string.BiliApi_SearchOrder_scores), //
				new SearchOrderSpinnerItem(SearchOrder.CLICK,
						R.string.BiliApi_SearchOrder_click), //
				new SearchOrderSpinnerItem(SearchOrder.DM,
						R.string.BiliApi_SearchOrder_dm), //
				new SearchOrderSpinnerItem(SearchOrder.STOW,
						R.string.BiliApi_SearchOrder_stow), //
		};
		return list;
	}

}
