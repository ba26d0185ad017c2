/*
 * Grid variant of the list-adapter fragment: a GridViewBuilder makes the base view a GridView, and
 * the adapter is kept in a field and passed to the grid only when one exists.
 */
package tv.danmaku.bili.widget.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import tv.danmaku.bili.widget.fragments.builder.GridViewBuilder;

public class AppGridFragment extends AppListAdapterFragment {

    private ListAdapter mAdapter;

    @Override
    protected GridViewBuilder onCreateViewBuilder(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridViewBuilder builder = new GridViewBuilder(inflater, container, savedInstanceState);
        return builder;
    }

    @Override
    public GridView getListView() {
        // Safe only because onCreateViewBuilder supplies a GridViewBuilder.
        return (GridView) super.getListView();
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Kept even with no grid yet, so getListAdapter returns the last adapter set.
        this.mAdapter = adapter;
        final GridView listView = getListView();
        if (null != listView) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public ListAdapter getListAdapter() {
        return this.mAdapter;
    }
}
