/*
 * Typed holder for a ListView that adds the header and footer views stored by the builder and
 * removes footers by view.
 */
package tv.danmaku.bili.widget.fragments.builder;

import android.view.View;
import android.widget.ListView;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.widget.ListLoadingViewHolder;

public class ListViewHolder extends AbsListViewHolder
{
    public ListView mListView;
    public ListLoadingViewHolder mLoadingViewHolder;

    public ListViewHolder(View root)
    {
        super(root);
        mListView = (ListView) mAbsListView;
        Assure.checkNotNull(mListView);
    }

    @Override
    public final void attachHeaderFooter(boolean isHeaderFocusable)
    {
        // On older platform releases, ListView refuses headers added after setAdapter, so call
        // this before setting an adapter.
        if (mHeaderView != null)
        {
            mListView.addHeaderView(mHeaderView, null, isHeaderFocusable);
        }

        if (mFooterView != null)
        {
            // The footer is added with no data and as non-selectable.
            mListView.addFooterView(mFooterView, null, false);
        }
    }

    @Override
    public final void removeFooterView(View view)
    {
        mListView.removeFooterView(view);
    }
}
