package tv.danmaku.bili.widget.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

/**
 * Base of the list fragments: its view holds an AbsListView with id android.R.id.list, whose
 * item clicks and long clicks go to onAbsListItemClick / onAbsListItemLongClick.
 */
public class AppAbsListFragment extends AppFragment {

    /**
     * Null until the fragment's view exists.
     */
    public AbsListView getListView() {
        View root = getView();
        if (root == null)
            return null;
        View list = root.findViewById(android.R.id.list);
        return list instanceof AbsListView ? (AbsListView) list : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AbsListView listView = getListView();
        if (listView != null) {
            listView.setOnItemClickListener(mOnItemClickListener);
            listView.setOnItemLongClickListener(mOnItemLongClickListener);
        }
    }

    public void onAbsListItemClick(AbsListView l, View v, int position, long id) {
    }

    /**
     * Returns true when the long click was handled; false lets a context menu open.
     */
    public boolean onAbsListItemLongClick(AbsListView l, View v, int position, long id) {
        return false;
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onAbsListItemClick((AbsListView) parent, view, position, id);
        }
    };

    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return onAbsListItemLongClick((AbsListView) parent, view, position, id);
        }
    };
}
