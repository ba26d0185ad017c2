/*
 * Message codes reporting whether a video lookup by avid succeeded or failed.
 */
package tv.danmaku.bili.activities.search;

public class SearchMessages {

	// ========================
	// 按 avid 搜索视频的结果消息
	// ========================
	public final static int SEARCH_VIDEO_BY_AVID__SUCCEEDED = 10000;
	public final static int SEARCH_VIDEO_BY_AVID__FAILED = 10001;
}
