/*
 * Declares how expandable-list fragments get and set their ExpandableListAdapter.
 */
package tv.danmaku.bili.widget.fragments;

import android.widget.ExpandableListAdapter;

abstract public class AppExpandableListAdapterFragment extends AppAbsListBuilderFragment {

    abstract public ExpandableListAdapter getListAdapter();

    abstract public void setListAdapter(ExpandableListAdapter adapter);
}
