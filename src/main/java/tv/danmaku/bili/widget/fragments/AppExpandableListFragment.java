/*
 * Concrete expandable-list fragment: it supplies an ExpandableListViewBuilder, so the base class's
 * view holds an ExpandableListView. The adapter is always kept in a field and is passed to the
 * list only when one is available, so getListAdapter returns the last adapter set even before the
 * view exists. Clicks from the base class arrive at onAbsListItemClick and are passed on as
 * ListView clicks.
 */
package tv.danmaku.bili.widget.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import tv.danmaku.bili.widget.fragments.builder.ExpandableListViewBuilder;

public class AppExpandableListFragment extends AppExpandableListAdapterFragment {

    private ExpandableListAdapter mAdapter;

    @Override
    protected ExpandableListViewBuilder onCreateViewBuilder(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This builder is the reason the cast in getListView holds.
        ExpandableListViewBuilder builder = new ExpandableListViewBuilder(inflater, container, savedInstanceState);
        return builder;
    }

    @Override
    public ExpandableListView getListView() {
        return (ExpandableListView) super.getListView();
    }

    /**
     * Empty hook; subclasses override it to handle clicks.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    @Override
    public void onAbsListItemClick(AbsListView l, View v, int position, long id) {
        // The cast works because ExpandableListView is a subclass of ListView.
        onListItemClick((ListView) l, v, position, id);
    }

    @Override
    public void setListAdapter(ExpandableListAdapter adapter) {
        // Stored first, so the adapter survives whether or not a list view exists yet.
        this.mAdapter = adapter;
        final ExpandableListView listView = getListView();
        if (null != listView) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public ExpandableListAdapter getListAdapter() {
        return this.mAdapter;
    }
}
