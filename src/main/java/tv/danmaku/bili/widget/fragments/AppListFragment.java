/*
 * Abstract ListView variant: a ListViewBuilder makes the base view a ListView. setListAdapter
 * always stores the adapter and passes it to the list only if getListView returns one, so
 * getListAdapter reflects the last call even before the view is created.
 */
package tv.danmaku.bili.widget.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import tv.danmaku.bili.widget.fragments.builder.ListViewBuilder;

abstract public class AppListFragment extends AppListAdapterFragment {

    private ListAdapter mAdapter;

    @Override
    protected ListViewBuilder onCreateViewBuilder(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListViewBuilder builder = new ListViewBuilder(inflater, container, savedInstanceState);
        return builder;
    }

    @Override
    public ListView getListView() {
        // Relies on onCreateViewBuilder supplying a ListViewBuilder.
        return (ListView) super.getListView();
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Stored before the null check so the adapter is not lost when no list exists yet.
        this.mAdapter = adapter;
        final ListView listView = getListView();
        if (null != listView) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public ListAdapter getListAdapter() {
        return this.mAdapter;
    }
}
