/*
 * Builds a ListView holder, inflating the default list layout when no root view was set. Dividers
 * are removed unless showListDivider(true) was called.
 */
package tv.danmaku.bili.widget.fragments.builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;

public class ListViewBuilder extends AbsListViewBuilder
{
    public ListViewBuilder(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super(inflater, container, savedInstanceState);
    }

    @Override
    public ListViewHolder build()
    {
        // Narrows the return type for callers. The cast holds because onCreateViewHolder here only
        // returns a ListViewHolder.
        return (ListViewHolder)super.build();
    }

    @Deprecated
    @Override
    protected AbsListViewHolder onCreateViewHolder(View rootView)
    {
        if (mRootView == null)
        {
            inflateView(R.layout.bili_fragment_list_view);
        }

        Assure.checkNotNull(mRootView);
        ListViewHolder viewHolder = new ListViewHolder(mRootView);
        if (!mShowListDivider)
        {
            viewHolder.mListView.setDivider(null);
            viewHolder.mListView.setDividerHeight(0);
        }

        return viewHolder;
    }
}
