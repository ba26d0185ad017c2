/*
 * Typed holder for an ExpandableListView that adds the stored header and footer views to the list
 * and removes footers by view.
 */
package tv.danmaku.bili.widget.fragments.builder;

import android.view.View;
import android.widget.ExpandableListView;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.widget.ListLoadingViewHolder;

public class ExpandableListViewHolder extends AbsListViewHolder
{
    public ExpandableListView mExpandableListView;
    public ListLoadingViewHolder mLoadingViewHolder;

    public ExpandableListViewHolder(View root)
    {
        super(root);
        // Throws ClassCastException if the view under android.R.id.list is another kind of list.
        mExpandableListView = (ExpandableListView) mAbsListView;
        Assure.checkNotNull(mExpandableListView);
    }

    @Override
    public final void attachHeaderFooter(boolean isHeaderFocusable)
    {
        if (mHeaderView != null)
        {
            mExpandableListView.addHeaderView(mHeaderView, null, isHeaderFocusable);
        }

        if (mFooterView != null)
        {
            // The footer, which is the loading view in the footer style, is added with no data and
            // as non-selectable.
            mExpandableListView.addFooterView(mFooterView, null, false);
        }
    }

    @Override
    public final void removeFooterView(View view)
    {
        mExpandableListView.removeFooterView(view);
    }
}
