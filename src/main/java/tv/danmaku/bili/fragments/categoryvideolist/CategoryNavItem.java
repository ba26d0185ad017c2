/*
 * Holds one navigation entry: a category id plus a name resource id or a fallback name.
 */
package tv.danmaku.bili.fragments.categoryvideolist;

public class CategoryNavItem {
	
	public final int mTid;
	public final int mNameId;
	public String mName;
	
	public CategoryNavItem(int tid, int nameId, String name) {
		mTid = tid;
		mNameId = nameId;
		mName = name;
	}
}
