/*
 * Fills a drop-down with the direct children of one category and shows each entry by its name
 * string resource, or by its plain name when it has none. setRootTid loads the entries. getView
 * and getDropDownView both go through bindView, so the closed spinner and its open list show the
 * same text.
 */
package tv.danmaku.bili.fragments.categoryvideolist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import tv.danmaku.bili.api.category.CategoryManager;
import tv.danmaku.bili.api.category.CategoryMeta;

public class CategoryNavAdapter extends ArrayAdapter<CategoryNavItem> {

	public CategoryNavAdapter(Context context, int resource) {
		super(context, resource);
	}
	
	/**
	 * Appends one item per child, in the order getChildrenArray returns them. Nothing is added for
	 * an unknown category. Existing items are kept, so calling this twice lists the children
	 * twice.
	 */
	public void setRootTid(int tid) {
		CategoryMeta meta = CategoryManager.getCategoryMeta(getContext(), tid);
		if (meta != null) {
			for (CategoryMeta subMeta : meta.getChildrenArray()) {
				add(new CategoryNavItem(subMeta.mTid, subMeta.mNameResId,
						subMeta.mNameString));
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}
	
	private final View bindView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the row from the constructor's resource and fills it
		// with the item's toString; that text is replaced below.
		final View v = super.getView(position, convertView, parent);
		if (v == null) {
			return null;
		}
		
		final CategoryNavItem item = this.getItem(position);
		final TextView textView = (TextView) v.findViewById(android.R.id.text1);
		if (item != null && textView != null) {
			// A nonzero resource id wins; 0 means there is no resource, so mName is shown instead.
			if (item.mNameId != 0) {
				textView.setText(item.mNameId);
			} else {
				textView.setText(item.mName);
			}
		}
		
		return v;
	}
}
