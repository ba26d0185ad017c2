/*
 * Maps each list order to the string resource naming it, through a static map filled once when the
 * class loads. Lookups return the meta, its name id or the resolved string, with a caller default
 * for any order not registered.
 */
package tv.danmaku.bili.activities.categorypager2;

import android.content.Context;

import java.util.HashMap;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliApi;

public class ListOrderMeta {
    /**
     * Filled by an anonymous HashMap subclass whose initializer registers nine orders;
     * serialVersionUID is declared because HashMap is Serializable.
     */
    public static HashMap<BiliApi.ListOrder, ListOrderMeta> sMetaMap = new HashMap<BiliApi.ListOrder, ListOrderMeta>() {
        private static final long serialVersionUID = -7758259963463842145L;
        {
            register(BiliApi.ListOrder.LOCAL_DEFAULT, R.string.BiliApi_ListOrder_local_default);
            register(BiliApi.ListOrder.DEFAULT, R.string.BiliApi_ListOrder_default);
            register(BiliApi.ListOrder.NEW, R.string.BiliApi_ListOrder_new);
            register(BiliApi.ListOrder.HOT, R.string.BiliApi_ListOrder_hot);
            register(BiliApi.ListOrder.REVIEW, R.string.BiliApi_ListOrder_review);
            register(BiliApi.ListOrder.STOW, R.string.BiliApi_ListOrder_stow);
            register(BiliApi.ListOrder.CREDIT, R.string.BiliApi_ListOrder_credit);
            register(BiliApi.ListOrder.COIN, R.string.BiliApi_ListOrder_coin);
            register(BiliApi.ListOrder.DAMKU, R.string.BiliApi_ListOrder_damku);
        }

        private final void register(BiliApi.ListOrder listOrder, int orderNameId) {
            put(listOrder, new ListOrderMeta(listOrder, orderNameId));
        }
    };

    public final BiliApi.ListOrder mListOrder;
    public final int mOrderNameId;

    public ListOrderMeta(BiliApi.ListOrder lo, int orderNameId) {
        mListOrder = lo;
        mOrderNameId = orderNameId;
    }

    public synchronized static ListOrderMeta get(BiliApi.ListOrder listOrder) {
        return sMetaMap.get(listOrder);
    }

    /**
     * Callers pass -1 as defVal so that a negative result means the order has no registered name.
     */
    public synchronized static int getOrderNameId(BiliApi.ListOrder listOrder, int defVal) {
        ListOrderMeta meta = sMetaMap.get(listOrder);
        return meta != null ? meta.mOrderNameId : defVal;
    }

    /**
     * Example: an unregistered order yields id -1, fails the non-negative test and returns defVal;
     * a registered one is resolved through Context.getString.
     */
    public synchronized static String getOrderName(Context c, BiliApi.ListOrder listOrder,
            String defVal) {
        int orderNameId = getOrderNameId(listOrder, -1);
        return orderNameId >= 0 ? c.getString(orderNameId)
                : defVal;
    }
}
