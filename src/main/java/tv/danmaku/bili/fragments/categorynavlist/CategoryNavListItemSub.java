/*
 * Builds a list row showing one category's name from the sub-item layout, tagged with view type
 * ITEM_TYPE_LEVEL3 so an adapter keeps it apart from section rows. Binding mirrors the section
 * item: reuse the view passed in, cache the text view in a ViewHolder tag, then set the name.
 */
package tv.danmaku.bili.fragments.categorynavlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.danmaku.bili.R;

public class CategoryNavListItemSub extends CategoryNavListItem {

    public CategoryNavListItemSub(Context context, int tid) {
        super(context, tid, ITEM_TYPE_LEVEL3, true);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final Context context = parent.getContext();
        // Returns null when the parent has no context, since inflation needs one.
        if (context == null) {
            return null;
        }

        if (v == null) {
            v = LayoutInflater.from(context)
                              .inflate(R.layout.bili_app_category_nav_item_sub,
                                       null,
                                       false);
        }

        // Reused views keep their ViewHolder, avoiding another findViewById each time the row is
        // bound.
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = new ViewHolder(v, position);
            v.setTag(holder);
        }

        // A nonzero resource id is used first; otherwise the plain name string fills the row.
        if (mNameId != 0) {
            holder.mText.setText(mNameId);
        } else {
            holder.mText.setText(mNameString);
        }

        return v;
    }

    public static class ViewHolder {
        public TextView mText;

        public ViewHolder(View v, int position) {
            mText = (TextView) v.findViewById(android.R.id.text1);
        }
    }
}
