/*
 * Flattens the two levels below one root category into list rows, and leaves each row's view, type
 * and enabled state to its item. For a root with children A (children a1, a2) and B, the rows are
 * A, a1, a2, B.
 */
package tv.danmaku.bili.fragments.categorynavlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import tv.danmaku.bili.api.category.CategoryManager;
import tv.danmaku.bili.api.category.CategoryMeta;

/**
 * The categories under one root: each child of the root as a section row, followed by a row for
 * each of that child's own children.
 */
public class CategoryNavListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<CategoryNavListItem> mItems = new ArrayList<CategoryNavListItem>();

    public CategoryNavListAdapter(Context context) {
        mContext = context;
    }

    public void setRootTid(int rootTid) {
        mItems.clear();
        // An unknown root leaves the list empty, and the change notification still follows.
        CategoryMeta root = CategoryManager.getCategoryMeta(mContext, rootTid);
        if (root != null) {
            for (CategoryMeta child : root.getChildrenArray()) {
                mItems.add(new CategoryNavListItemSection(mContext, child.mTid));
                for (CategoryMeta grandChild : child.getChildrenArray()) {
                    mItems.add(new CategoryNavListItemSub(mContext, grandChild.mTid));
                }
            }
        }
        // Without this the ListView keeps showing the previous root's rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public CategoryNavListItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the category tid, not the position.
        return mItems.get(position).mTid;
    }

    @Override
    public int getViewTypeCount() {
        // Every item's getViewType must stay below this count, as ListView requires.
        return CategoryNavListItem.ITEM_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes ListView ask isEnabled for each row instead of treating all rows as
        // clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mItems.get(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mItems.get(position).getView(position, convertView, parent);
    }
}
