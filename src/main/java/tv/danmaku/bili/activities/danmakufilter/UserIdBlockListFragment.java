/*
 * Lists the blocked user ids and lets the user check rows and delete them through a contextual
 * action mode. IdsLoadTask reads the ids in the background and installs a new IdsAdapter, so
 * mAdapter stays null until that task finishes. Tapping a row toggles its check and either starts
 * the action mode or updates its first menu item. In that menu, one item switches between select
 * all and unselect all, and discard removes the checked ids and saves the rest asynchronously.
 * Removing id "0" also turns off the danmaku_block_guest preference.
 */
package tv.danmaku.bili.activities.danmakufilter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.widget.fragments.AppListFragment;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;
import tv.danmaku.contrib.android.support.v7.appcompat_plus.FragmentCompat;

public class UserIdBlockListFragment extends AppListFragment {
    private IdsAdapter mAdapter;

    @Override
    protected void onBuildListView(AbsListViewBuilder builder) {
        super.onBuildListView(builder);
        builder.showListDivider(true);
        builder.useEmptyLoadingView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no adapter the builder's empty loading view shows until IdsLoadTask installs the
        // real adapter.
        setListAdapter(null);
        loadIds();
    }

    void loadIds() {
        IdsLoadTask t = new IdsLoadTask();
        t.execute();
    }

    public static AppPagerFragmentFactory getFragmentFactory() {
        return new AppPagerFragmentFactory() {
            @Override
            public Fragment newInstance(Context context, Bundle data) {
                return UserIdBlockListFragment.newInstance();
            }

            @Override
            public String getTag(Context context) {
                return "userid";
            }

            @Override
            public String getPageTitle(Context context) {
                return context.getString(R.string.danmaku_block_userid_txt);
            }
        };
    }

    public static Fragment newInstance() {
        return new UserIdBlockListFragment();
    }

    /**
     * 选择id状态为选中或者非选中
     */
    class IdsAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * mIds is the displayed list, and the removal in removeCheckedIds works on it directly.
         * mCheckedIds holds checked ids by value rather than by position, so the checks still
         * match after rows are removed.
         */
        List<String> mIds;
        Set<String> mCheckedIds;

        public IdsAdapter(List<String> ids) {
            mCheckedIds = new HashSet<>();
            mIds = ids;
        }

        public void setIds(List<String> ids) {
            mIds = ids;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mIds.size();
        }

        @Override
        public String getItem(int position) {
            return mIds.get(position).toString();
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are not stable across removals.
            return position;
        }

        boolean isChecked(int position) {
            String id = getItem(position);
            return mCheckedIds.contains(id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder v = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.bili_app_keywords_block_list_item,
                        parent, false);
                v = new ViewHolder(convertView);
                convertView.setTag(v);
            } else {
                v = (ViewHolder) convertView.getTag();
            }
            // The holder's position is refreshed on every bind, so a recycled row's click maps to
            // the row it now shows.
            convertView.setOnClickListener(this);
            v.position = position;
            v.check.setChecked(isChecked(position));
            String id = getItem(position);
            final TextView tv = v.title;
            tv.setText(id.toString());
            return convertView;
        }

        @Override
        public void onClick(View view) {
            ViewHolder v = (ViewHolder) view.getTag();
            int position = v.position;
            String id = getItem(position);
            if (isChecked(position)) {
                v.check.setChecked(false);
                mCheckedIds.remove(id);
            } else {
                v.check.setChecked(true);
                mCheckedIds.add(id);
            }
            // The first click starts the action mode, and onCreateActionMode sets the title. Later
            // clicks update the first item: "select all" when nothing is checked, else "unselect
            // all". Unchecking the last row does not end the mode.
            if (mActionMode == null) {
                mActionMode = FragmentCompat
                        .startSupportActionMode(UserIdBlockListFragment.this, mActionModeCallback);
            } else {
                Menu menuRoot = mActionMode.getMenu();
                if (menuRoot != null && menuRoot.hasVisibleItems()) {
                    final MenuItem menuItem = menuRoot.getItem(0);
                    if (menuItem != null) {
                        menuItem.setTitle(mCheckedIds.isEmpty() ?
                                R.string.menu_download_select_all
                                : R.string.menu_download_unselect_all);
                    }
                }
            }
        }

        void checkAll() {
            mCheckedIds.addAll(mIds);
            notifyDataSetChanged();
        }

        void uncheckAll() {
            mCheckedIds.clear();
            notifyDataSetChanged();
        }

        void removeCheckedIds() {
            // removeAll is true only if at least one id was removed, so nothing is saved
            // otherwise. Example: mIds ["1","0","5"] with {"0","5"} checked leaves ["1"], sets the
            // guest flag to false and saves ["1"].
            if (mIds.removeAll(mCheckedIds)) {
                Context context = getApplicationContext();
                // Must run before the clear below, while the removed ids are still in the set.
                if (mCheckedIds.contains("0")) {
                    final SharedPreferences pref =
                            BiliPreferences.getDefaultSharedPreferences(context);
                    pref.edit()
                            .putBoolean("danmaku_block_guest", false)
                            .commit();
                }
                mCheckedIds.clear();
                // The storage call is handed mIds itself, the same list the adapter keeps showing.
                BlockListStorageUtils.asyncSaveUserIds(context, mIds);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 加载 ids
     */
    class IdsLoadTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... p0) {
            Context c = getApplicationContext();
            // Ids come back as a HashSet, so the list order follows the set's iteration order, not
            // the stored order.
            HashSet<String> userIds = BlockListStorageUtils.readUserIds(c);
            ArrayList<String> data = new ArrayList<>(userIds);
            return data;
        }

        @Override
        protected void onPostExecute(List<String> ids) {
            mAdapter = new IdsAdapter(ids);
            setListAdapter(mAdapter);
            // Marks the loading view as finished so it stops showing progress.
            getLoadingViewHolder().setNoMoreData();
        }
    }

    /**
     * Non-null only while the contextual bar is shown; the row click starts it and
     * onDestroyActionMode clears it.
     */
    public ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.keywords_block_list, menu);
            // The title reflects the current checks, so the same item reads "unselect all" when
            // anything is checked.
            if (!mAdapter.mCheckedIds.isEmpty()) {
                menu.getItem(0).setTitle(R.string.menu_download_unselect_all);
            }
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean res = true;
            final int itemId = item.getItemId();
            // Finishing the mode calls onDestroyActionMode, which clears the checks and resets
            // mActionMode.
            if (itemId == R.id.menu_discard) {
                removeSelectedData();
                // Action picked, so close the CAB
                mode.finish();
            } else if (itemId == R.id.menu_download_select_all) {
                // With 2 of 5 rows checked the set is non-empty, so this tap unchecks all and the
                // title flips back to "select all".
                if (mAdapter.mCheckedIds.isEmpty()) {
                    selectAllItems();
                    item.setTitle(R.string.menu_download_unselect_all);
                } else {
                    unselectAllItems();
                    item.setTitle(R.string.menu_download_select_all);
                }
            } else {
                res = false;
            }
            return res;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the checks so none remain once the bar is gone, and resets mActionMode so the
            // next row click starts a fresh mode.
            unselectAllItems();
            mActionMode = null;
        }
    };

    protected void removeSelectedData() {
        mAdapter.removeCheckedIds();
    }

    protected void selectAllItems() {
        mAdapter.checkAll();
    }

    protected void unselectAllItems() {
        mAdapter.uncheckAll();
    }

    /**
     * Caches a row's title and checkbox views plus the position last bound to it, which onClick
     * reads back from the view tag.
     */
    static class ViewHolder {

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            check = (CheckBox) view.findViewById(R.id.check);
        }

        TextView title;
        CheckBox check;
        int position;
    }
}
