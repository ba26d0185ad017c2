/*
 * Base class for one row in the category navigation list, holding the category tid, its display
 * name and the row's view type. The constructor resolves both a string resource id and a plain
 * name for the tid through CategoryManager, and subclasses pick whichever is available when
 * binding. Subclasses supply getView, while getViewType and isEnabled expose the values fixed at
 * construction.
 */
package tv.danmaku.bili.fragments.categorynavlist;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.bili.activities.categorypager2.CategoryPager2Activity;
import tv.danmaku.bili.api.category.CategoryManager;

public abstract class CategoryNavListItem {
    /**
     * View type ids for an adapter; ITEM_TYPE_COUNT is the number of distinct types, 2.
     */
    protected static final int ITEM_TYPE_SUB = 0;
    protected static final int ITEM_TYPE_LEVEL3 = 1;
    protected static final int ITEM_TYPE_COUNT = 2;

    protected final int mViewType;
    protected final boolean mIsEnabled;
    protected final int mTid;
    /**
     * Zero means no string resource, and then mNameString is shown instead.
     */
    protected final int mNameId;
    protected final String mNameString;

    public CategoryNavListItem(Context context, int tid, int viewType, boolean isEnabled) {
        mTid = tid;
        mNameId = CategoryManager.getStringIdByTid(context, tid);
        mNameString = CategoryManager.getMetaNameByTid(context, tid);
        mViewType = viewType;
        mIsEnabled = isEnabled;
    }

    public final Intent createIntent(Context context) {
        return CategoryPager2Activity.createIntent(context, mTid);
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    public final int getViewType() {
        return mViewType;
    }

    public final boolean isEnabled() {
        return mIsEnabled;
    }
}
