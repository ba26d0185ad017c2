/*
 * Maps each search order to the field a result row shows, for example SENDDATE to creation time.
 * SearchListFragment reads it through getShowMode when it builds its launcher.
 */
package tv.danmaku.bili.activities.search;

import java.util.HashMap;

import tv.danmaku.bili.api.BiliApi.SearchOrder;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo.ShowMode;

public class SearchOrderMeta {
	/**
	 * Filled once by the instance initializer of an anonymous HashMap subclass; register is a
	 * helper on that subclass, which also needs the serialVersionUID as a Serializable class.
	 */
	public static HashMap<SearchOrder, SearchOrderMeta> sMetaMap = new HashMap<SearchOrder, SearchOrderMeta>() {
		private static final long serialVersionUID = -7758259963463842145L;
		{
			register(SearchOrder.LOCAL_DEFAULT, ShowMode.PLAYED);
			register(SearchOrder.DEFAULT, ShowMode.PLAYED);
			register(SearchOrder.RANKLEVEL, ShowMode.PLAYED);
			register(SearchOrder.SENDDATE, ShowMode.CREATE_TIME);
			register(SearchOrder.PUBDATE, ShowMode.PUB_DATE);
			register(SearchOrder.CLICK, ShowMode.PLAYED);
			register(SearchOrder.SCORES, ShowMode.REVIEW);
			register(SearchOrder.DM, ShowMode.DANMAKU);
			register(SearchOrder.STOW, ShowMode.FAVORITE);
		}
		private final void register(SearchOrder searchOrder, ShowMode showMode) {
			put(searchOrder, new SearchOrderMeta(searchOrder, showMode));
		}
	};
	
	public static synchronized SearchOrderMeta get(SearchOrder searchOrder) {
		return sMetaMap.get(searchOrder);
	}
	
	/**
	 * An order with no entry, including null, yields defValue.
	 */
	public static synchronized ShowMode getShowMode(SearchOrder searchOrder, ShowMode defValue) {
		SearchOrderMeta meta = sMetaMap.get(searchOrder);
		return meta != null ? meta.mShowMode : defValue;
	}
	
	public final SearchOrder mSearchOrder;
	public final ShowMode mShowMode;
	
	public SearchOrderMeta(SearchOrder searchOrder, ShowMode showMode) {
		mSearchOrder = searchOrder;
		mShowMode = showMode;
	}
}
