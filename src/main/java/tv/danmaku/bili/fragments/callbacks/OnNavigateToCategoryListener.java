package tv.danmaku.bili.fragments.callbacks;

/**
 * 在子活动中提供导航到全局分区的功能。
 * 
 */
public interface OnNavigateToCategoryListener {
	/**
	 * 导航到分区
	 * 
	 * @param tid
	 *            分区id。会据此前往到对应的分区界面。
	 */
	void onNavigateToCategory(int tid);
}
