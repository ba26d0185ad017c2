/*
 * Declares how single-list fragments get and set their ListAdapter.
 */
package tv.danmaku.bili.widget.fragments;

import android.widget.ListAdapter;

abstract public class AppListAdapterFragment extends AppAbsListBuilderFragment {

    abstract public ListAdapter getListAdapter();

    abstract public void setListAdapter(ListAdapter adapter);
}
