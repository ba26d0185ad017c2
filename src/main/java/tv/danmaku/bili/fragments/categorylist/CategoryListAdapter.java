/*
 * Turns the category items into one flat row list in which each item comes right after a header
 * row built from its name and tid. Each row draws itself through getView, using the current count
 * of items per row. All rows share one weak reference back to this adapter.
 */
package tv.danmaku.bili.fragments.categorylist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class CategoryListAdapter extends BaseAdapter {

	/**
	 * One weak reference is handed to every row, so rows reach the adapter without keeping it
	 * alive.
	 */
	private WeakReference<CategoryListAdapter> mWeakThis = new WeakReference<CategoryListAdapter>(
			this);
	private WeakReference<CategoryListFragment> mFragment;
	private ArrayList<AbsCategoryListItem> mItems;
	private int mItemPerRow;

	public CategoryListAdapter(CategoryListFragment fragment,
			int textViewResourceId, CategoryListItem[] items) {
		mFragment = new WeakReference<CategoryListFragment>(fragment);

		mItems = new ArrayList<AbsCategoryListItem>(items.length * 2);
		for (CategoryListItem i : items) {
			final CategroyListItemHeader catHeader = new CategroyListItemHeader(
					i.mNameId, i.mName, i.mTid);
			i.setAdapter(mWeakThis);
			catHeader.setAdapter(mWeakThis);
			mItems.add(catHeader);
			mItems.add(i);

			// If mPosition held the item's order k, it becomes 2k+1, its row index just after its
			// header; for example, 3 becomes 7. The fragment later passes this value to getItem.
			i.mPosition = i.mPosition * 2 + 1;
		}
	}

	public void nofityItemsPerRowChanged(int itemPerRow) {
		// A redraw happens only when the count actually changes, so repeated calls with the same
		// value do nothing.
		if (itemPerRow != mItemPerRow) {
			mItemPerRow = itemPerRow;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getItemViewType();
	}

	@Override
	public int getViewTypeCount() {
		return AbsCategoryListItem.VIEW_TYPE_COUNT;
	}

	@Override
	public final int getCount() {
		return mItems.size();
	}

	@Override
	public final AbsCategoryListItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	public final CategoryListFragment getFragment() {
		return mFragment == null ? null : mFragment.get();
	}

	public final Activity getActivity() {
		final CategoryListFragment fragment = getFragment();
		return (fragment == null ? null : fragment.getActivity());
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return mItems == null ? null : getItem(position).getView(position,
				convertView, parent, mItemPerRow);
	}
}
