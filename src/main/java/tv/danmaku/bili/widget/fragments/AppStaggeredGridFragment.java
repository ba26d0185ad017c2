/*
 * Staggered-grid variant of the list-adapter fragment: a StaggeredGridViewBuilder makes the base
 * view a StaggeredGridView, whose adapter is set in the same way as the other list fragments. The
 * adapter is always stored in a field and passed to the grid only when getListView returns one.
 */
package tv.danmaku.bili.widget.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.etsy.android.grid.StaggeredGridView;

import tv.danmaku.bili.widget.fragments.builder.StaggeredGridViewBuilder;

public class AppStaggeredGridFragment extends AppListAdapterFragment {

    private ListAdapter mAdapter;

    @Override
    protected StaggeredGridViewBuilder onCreateViewBuilder(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StaggeredGridViewBuilder builder = new StaggeredGridViewBuilder(inflater, container, savedInstanceState);
        return builder;
    }

    @Override
    public StaggeredGridView getListView() {
        // The cast holds because onCreateViewBuilder supplies a StaggeredGridViewBuilder.
        return (StaggeredGridView) super.getListView();
    }

    /**
     * TargetApi tells Android lint to check this method's calls against Honeycomb rather than the
     * minimum SDK.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Kept even when no grid exists yet, so getListAdapter returns the latest adapter.
        this.mAdapter = adapter;
        final StaggeredGridView listView = getListView();
        if (null != listView) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public ListAdapter getListAdapter() {
        return this.mAdapter;
    }
}
