/*
 * Holds one parsed page of comments, a separate hot-comment list, the server's page count and
 * whether later pages exist.
 */
package tv.danmaku.bili.api;

import java.util.ArrayList;

public class BiliFeedbackList {
	public ArrayList<BiliFeedback> mHotList;
	public ArrayList<BiliFeedback> mList;
	public boolean mHasMoreData;
	public int mPages;

	public BiliFeedbackList() {
		mHotList = new ArrayList<BiliFeedback>(3);
		mList = new ArrayList<BiliFeedback>();
	}

	public boolean isValidResult() {
		return null != mList;
	}
}
