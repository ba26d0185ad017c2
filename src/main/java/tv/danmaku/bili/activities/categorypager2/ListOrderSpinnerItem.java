/*
 * Spinner entries pairing a list order with the string resource shown for it. getListOrderList
 * returns the full set of seven orders labelled through ListOrderMeta; the simple set of two uses
 * alias strings instead.
 */
package tv.danmaku.bili.activities.categorypager2;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliApi;

public class ListOrderSpinnerItem {
    public final BiliApi.ListOrder mListOrder;
    public final int mItemTextId;

    /**
     * Takes the label from ListOrderMeta, giving -1 for an unregistered order; every order in the
     * full list is registered there.
     */
    public ListOrderSpinnerItem(BiliApi.ListOrder listOrder) {
        mListOrder = listOrder;
        mItemTextId = ListOrderMeta.getOrderNameId(listOrder, -1);
    }

    public ListOrderSpinnerItem(BiliApi.ListOrder listOrder, int itemTextId) {
        mListOrder = listOrder;
        mItemTextId = itemTextId;
    }

    public static ListOrderSpinnerItem[] getListOrderList() {
        return getFullListOrderList();
    }

    public static ListOrderSpinnerItem[] getSimpleListOrderList() {
        // @formatter:off
        return new ListOrderSpinnerItem[] {
                new ListOrderSpinnerItem(BiliApi.ListOrder.LOCAL_DEFAULT, R.string.BiliApi_ListOrderAlias_time),
                new ListOrderSpinnerItem(BiliApi.ListOrder.HOT, R.string.BiliApi_ListOrderAlias_hot)
        };
        // @formatter:on
    }

    /**
     * LOCAL_DEFAULT comes first, matching the activity's initial order, so the spinner's first
     * selection causes no reload.
     */
    public static ListOrderSpinnerItem[] getFullListOrderList() {
        // @formatter:off
        return new ListOrderSpinnerItem[] {
                new ListOrderSpinnerItem(BiliApi.ListOrder.LOCAL_DEFAULT),
                new ListOrderSpinnerItem(BiliApi.ListOrder.HOT),
                new ListOrderSpinnerItem(BiliApi.ListOrder.REVIEW),
                new ListOrderSpinnerItem(BiliApi.ListOrder.STOW),
                new ListOrderSpinnerItem(BiliApi.ListOrder.COIN),
                new ListOrderSpinnerItem(BiliApi.ListOrder.CREDIT),
                new ListOrderSpinnerItem(BiliApi.ListOrder.DAMKU)
        };
        // @formatter:on
    }
}
