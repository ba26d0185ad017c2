/*
 * Base for the rows of the category list. Each row reports a view type and builds its own view.
 * Rows reach their adapter, and through it the fragment, by a weak reference, so a row never keeps
 * either of them alive.
 */
package tv.danmaku.bili.fragments.categorylist;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public abstract class AbsCategoryListItem {

	public int mTid;

	static int VIEW_TYPE_HEADER = 0;
	static int VIEW_TYPE_CONTENT = 1;
	static int VIEW_TYPE_CONTENT_LIVE = 2;
	static int VIEW_TYPE_COUNT = 3;

	private WeakReference<CategoryListAdapter> mWeakAdapter;

	public AbsCategoryListItem(int tid) {
		mTid = tid;
	}

	abstract int getItemViewType();

	abstract View getView(int position, View convertView, ViewGroup parent,
			int itemsPerRow);

	public final void setAdapter(WeakReference<CategoryListAdapter> weakAdapter) {
		mWeakAdapter = weakAdapter;
	}

	public final CategoryListAdapter getAdapter() {
		return mWeakAdapter == null ? null : mWeakAdapter.get();
	}

	/**
	 * Returns null when no adapter was set or the adapter has been collected.
	 */
	public final CategoryListFragment getFragment() {
		final CategoryListAdapter adapter = getAdapter();
		return adapter == null ? null : adapter.getFragment();
	}
}
