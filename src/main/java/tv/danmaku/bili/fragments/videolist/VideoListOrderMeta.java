/*
 * Maps each list order to the ShowMode its video rows use; for example, the REVIEW order shows the
 * review count and NEW shows the creation time. The table is filled once when the class loads, and
 * lookups go through two synchronized static getters.
 */
package tv.danmaku.bili.fragments.videolist;

import java.util.HashMap;

import tv.danmaku.bili.api.BiliApi.ListOrder;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo.ShowMode;

public class VideoListOrderMeta {
	
	public static HashMap<ListOrder, VideoListOrderMeta> sMetaMap = 
			new HashMap<ListOrder, VideoListOrderMeta>() {
		// Needed because the anonymous class extends HashMap, which is serializable.
		private static final long serialVersionUID = -7758259963463842145L;

		{
			register(ListOrder.LOCAL_DEFAULT, ShowMode.PLAYED);
			register(ListOrder.DEFAULT, ShowMode.PLAYED);
			register(ListOrder.NEW, ShowMode.CREATE_TIME);
			register(ListOrder.HOT, ShowMode.PLAYED);
			register(ListOrder.REVIEW, ShowMode.REVIEW);
			register(ListOrder.STOW, ShowMode.FAVORITE);
			register(ListOrder.CREDIT, ShowMode.CREDIT);
			register(ListOrder.COIN, ShowMode.COIN);
			register(ListOrder.DAMKU, ShowMode.DANMAKU);
		}

		private final void register(ListOrder order, ShowMode mode) {
			put(order, new VideoListOrderMeta(order, mode));
		}
	};
	
	public final ListOrder mListOrder;
	public final ShowMode mShowMode;
	
	
	public VideoListOrderMeta(ListOrder listOrder, ShowMode showMode) {
		mListOrder = listOrder;
		mShowMode = showMode;
	}
	
	public static synchronized VideoListOrderMeta get(ListOrder order) {
		return sMetaMap.get(order);
	}
	
	/**
	 * Returns the registered mode, or defShowMode for an order with no entry, including null.
	 */
	public static synchronized ShowMode getShowMode(ListOrder order, ShowMode defShowMode) {
		VideoListOrderMeta meta = sMetaMap.get(order);
		return (meta != null) ? meta.mShowMode : defShowMode;
	}
}
