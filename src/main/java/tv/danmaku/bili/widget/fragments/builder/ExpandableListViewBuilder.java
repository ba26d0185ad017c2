/*
 * Builds an ExpandableListView holder, inflating the default expandable-list layout unless a root
 * was set. It then applies the group-indicator and divider flags recorded on the base builder.
 */
package tv.danmaku.bili.widget.fragments.builder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;

public class ExpandableListViewBuilder extends AbsListViewBuilder
{
    public ExpandableListViewBuilder(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super(inflater, container, savedInstanceState);
    }

    @Deprecated
    @Override
    protected AbsListViewHolder onCreateViewHolder(View rootView)
    {
        // Reads the field rather than the parameter; build() passes this same field, so both
        // agree.
        if (mRootView == null)
        {
            inflateView(R.layout.bili_fragment_expandable_list_view);
        }

        Assure.checkNotNull(mRootView);
        ExpandableListViewHolder viewHolder = new ExpandableListViewHolder(mRootView);
        ExpandableListView listView = viewHolder.mExpandableListView;
        if (!mShowGroupIndicator)
        {
            listView.setGroupIndicator(null);
        }

        if (!mShowListDivider)
        {
            // Clears both the divider drawable and its height. This happens by default, since
            // mShowListDivider starts false.
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }

        return viewHolder;
    }
}
