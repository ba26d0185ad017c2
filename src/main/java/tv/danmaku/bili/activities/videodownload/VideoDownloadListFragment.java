/*
 * Shows downloaded and downloading videos as an expandable list, one group per video, kept in step
 * with a download service through a bound client handler. onCreate starts and binds the service.
 * When the connection is up, the handler asks for tasks to be loaded and then for the downloading
 * list. The reply fills the adapter, expands every group, sets the pause/resume label and starts a
 * background pass that marks entries already played according to history. Later per-entry change
 * messages update the adapter one entry at a time. A bottom menu bar drives pause/resume all,
 * refresh and edit. Edit, or checking an item, opens an action mode whose option bar removes,
 * selects or remuxes the selected entries. The sort mode picked in the action bar list is restored
 * from preferences and saved back when the view is destroyed.
 */
package tv.danmaku.bili.activities.videodownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.BiliPreferencesActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageHistoryDBStorage;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageListFragment;
import tv.danmaku.bili.api.BiliVideoPageDataList;
import tv.danmaku.bili.services.videodownload.VideoDownloadClientHandler;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.utils.ExternalStorageHelper;
import tv.danmaku.bili.widget.StorageUseChartView;
import tv.danmaku.bili.widget.fragments.AppExpandableListFragment;
import tv.danmaku.bili.widget.fragments.builder.ExpandableListViewBuilder;
import tv.danmaku.contrib.android.support.v7.appcompat_plus.FragmentCompat;

/**
 * Serves as the action bar list-navigation callback that picks the sort mode, and as the click
 * listener for the bottom menu bar and the storage usage chart.
 */
public class VideoDownloadListFragment extends AppExpandableListFragment implements ActionBar.OnNavigationListener, View.OnClickListener {

    private View mOptionMenusBar;
    private View mMenuEdit;

    private TextView mMenuPauseResume;
    private View mMenuRefresh;
    private View mMenuBar;
    private StorageUseChartView mStorageUsageView;

    /**
     * Starts true and is recomputed from each list reply; the pause/resume button reads it to
     * choose between start all and stop all, then flips it.
     */
    private boolean mAreAllStopped = true;

    /**
     * Non-null only while selection mode is active; it is cleared in onDestroyActionMode when the
     * destroyed mode is this same instance.
     */
    private ActionMode mActionMode;
    /**
     * Records whether initActionBar got an action bar; if it was null in onCreate, onViewCreated
     * tries again.
     */
    private boolean mIsActionBarCreated;
    /**
     * True when at least one entry is selected; the select-all button uses it to switch between
     * selecting and unselecting.
     */
    private boolean mIsSelectedSome;
    private Handler mHandler;
    private static final String KEY_SORT_MODE = "entry_sort_mode"; //$NON-NLS-1$
    private SharedPreferences mPref;
    VideoDownloadListAdapter mAdapter;
    /**
     * Registered on the adapter after the first nonempty list reply. It keeps the previous group
     * count so the menus are re-enabled only on a change from empty to nonempty. Example: 0 to 3
     * groups enables the menus, 3 to 5 does nothing, and 5 to 0 ends selection mode, shows the
     * no-data view and disables the menus.
     */
    DataSetObserver mDataObserver = new DataSetObserver() {
        // Starts at 0, so the first nonempty change enables the menus.
        int oldItemCount;
        public void onChanged() {
            // While the fragment is not visible, changes are ignored and oldItemCount keeps its
            // earlier value.
            if (mAdapter != null && isVisible()) {
                int itemCount = mAdapter.getGroupCount();
                if (itemCount == 0) {
                    if (mActionMode != null && mAdapter.isInActionMode()) {
                        mActionMode.finish();
                    }
                    getLoadingViewHolder().setNoMoreData();
                    disableActionMenus();
                    oldItemCount = 0;
                } else {
                    if (oldItemCount == 0) {
                        enableActionMenus();
                    }
                    oldItemCount = itemCount;
                }
            }
        }
    };
    /**
     * A group click opens the page list of that group's video rather than toggling the group.
     * Returning true consumes the click, so groups stay expanded.
     */
    private ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            Activity activity = getActivity();
            VideoDownloadListGroup group = mAdapter.getGroup(groupPosition);
            if (group != null) {
                Intent intent = VideoPageListActivity.createIntent(activity, group.mAvid);
                activity.startActivity(intent);
            }
            // no items collapsing here
            return true;
        }
    };
    /**
     * Marks the return from the storage preferences screen so onActivityResult can refresh after
     * it.
     */
    private final static int REQUEST_CODE_DOWNLOAD_STORAGE_CONFIG_REFRESH = 1219;
    private VideoRemuxerFragment mRemuxer;
    /**
     * While the mode is active, the selection controls live in mOptionMenusBar rather than in the
     * action mode's menu. Remove and remux start disabled, and onCheckChanged enables them once
     * something is selected.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        private View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Context context = getActivity();
                if (context != null) {
                    switch (v.getId()) {
                        case R.id.menu_download_remove_selected: {
                            long selected_count = mAdapter.getSelectedCount();
                            // The count is read again at click time, so the dialog opens only when
                            // the adapter still reports a selection.
                            if (selected_count > 0) { // make sure anyway
                                showRemoveAlert(context, selected_count);
                            }
                            break;
                        }
                        case R.id.menu_download_select_all:
                            // Which branch runs depends on mIsSelectedSome, which onCheckChanged
                            // keeps in step with the adapter's selected count.
                            if (mIsSelectedSome) {
                                mAdapter.unselectAll();
                            } else {
                                mAdapter.selectAll();
                            }
                            break;
                        case R.id.menu_download_remux_selected:
                            Collection<VideoDownloadEntry> entries = mAdapter.getSelectedEntries();
                            // Copies the selected entries into an array of exactly their size and
                            // hands them to the remuxer fragment along with the current context.
                            if (!entries.isEmpty()) {
                                mRemuxer.executeRemuxer(context, entries.toArray(new VideoDownloadEntry[entries.size()]));
                            }
                            break;
                    }
                }
            }
        };

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Listeners are attached each time a mode is created, and the bar is hidden again in
            // onDestroyActionMode.
            mOptionMenusBar.setVisibility(View.VISIBLE);
            TextView who = (TextView) mOptionMenusBar.findViewById(R.id.menu_download_remove_selected);
            who.setEnabled(false);
            who.setOnClickListener(onClickListener);

            who = (TextView) mOptionMenusBar.findViewById(R.id.menu_download_select_all);
            who.setText(R.string.menu_download_select_all);
            who.setOnClickListener(onClickListener);

            who = (TextView) mOptionMenusBar.findViewById(R.id.menu_download_remux_selected);
            who.setEnabled(false);
            who.setOnClickListener(onClickListener);
            
            // Storing the mode here lets the identity check in onDestroyActionMode match it.
            mActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the action mode's own menu is never changed; every control is
            // in the option bar.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

        // Puts the selected count into the confirmation text. Removal happens only on the positive
        // button, and it passes mDownloadHandler to the adapter's removeSelected.
        private void showRemoveAlert(Context context, long selected_count) {
            String msg = context.getString(R.string.DownloadMsg_confirm_remove_selected_fmt1_videos, selected_count);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Download_remove)
                    .setMessage(msg)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAdapter.removeSelected(mDownloadHandler);
                        }
                    })
                    .show();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The identity check ensures that only the mode this fragment holds resets selection
            // state, hides the option bar and takes the adapter out of selection mode.
            if (mActionMode != null && mActionMode == mode) {
                mActionMode = null;
                mIsSelectedSome = false;
                mOptionMenusBar.setVisibility(View.GONE);
                mAdapter.setfinishActionMode();
            }
        }
    };

    /**
     * The adapter holds this listener only through a WeakReference, so this field is what keeps it
     * reachable.
     */
    private VideoDownloadListItemClickListener mOnItemClickListener = new VideoDownloadListItemClickListener() {
        @Override
        public void onPlay(View view, VideoDownloadListItem item) {
            Context context = view.getContext();
            // Writes the watch history for this video and page before playback is requested.
            VideoPageHistoryDBStorage danmaku_storage = new VideoPageHistoryDBStorage(context);
            danmaku_storage.asyncWriteHistory(item.mEntryData.mAvid, item.mEntryData.mPageData.mPage);

            // pl stays null when the item has no group position or its group has no children, and
            // intentToPlay then receives null.
            BiliVideoPageDataList pl = null;
            if (item.mGroupPosition != null) {
                VideoDownloadListGroup group = mAdapter.getGroup(item.mGroupPosition);
                if (group != null && group.getChildCount() > 0) {
                    int gcount = group.getChildCount();
                    pl = new BiliVideoPageDataList();
                    pl.mPages = gcount;
                    pl.mTitle = group.mTitle;
                    pl.mSpid = item.mEntryData.mSpid;
                    pl.mSeasonId = item.mEntryData.mSeasonId;
                    // Only completed children are added as pages, while mPages counts every child.
                    // Example: a group of 3 with 2 completed gives mPages 3 and a page list of 2.
                    for (int i = 0; i < gcount; i++) {
                        VideoDownloadEntry data = group.getChild(i).mEntryData;
                        if (data.mIsCompleted) {
                            pl.mPageList.add(data.mPageData);
                        }
                    }
                }
            }
            VideoPageListFragment.intentToPlay(getActivity(), item.mEntryData.mAvid, item.mEntryData.mPageData, true, pl);

            // The played flag is set only once, so later plays of the same page skip the adapter
            // notification and redraw.
            if (!item.mEntryData.mPageData.mAlreadyPlayed) {
                item.mEntryData.mPageData.mAlreadyPlayed = true;
                mAdapter.notifyDownloadEntryPlayed(getActivity(), item.mEntryData);
                mAdapter.notifyDataSetChanged();
            }
        }

        // The first check starts selection mode. An uncheck that arrives while no mode is active
        // is ignored.
        @Override
        public void onCheckChanged(VideoDownloadListItem item, boolean is_checked) {
            if (mActionMode == null) {
                if (!is_checked) {
                    return;
                }
                mActionMode = FragmentCompat.startSupportActionMode(VideoDownloadListFragment.this, mActionModeCallback);
                mAdapter.setStartActionMode();
            }
            int selected_count = mAdapter.getSelectedCount();
            // The title shows the selected count, or is cleared when the count is zero.
            mActionMode.setTitle(selected_count <= 0 ? null : String.valueOf(selected_count));

            TextView select_all = (TextView) mOptionMenusBar.findViewById(R.id.menu_download_select_all);
            TextView remove_selected = (TextView) mOptionMenusBar.findViewById(R.id.menu_download_remove_selected);
            TextView remux_selected = (TextView) mOptionMenusBar.findViewById(R.id.menu_download_remux_selected);

            // The select-all label and the remove and remux buttons all follow whether the count
            // is above zero.
            mIsSelectedSome = (selected_count > 0);
            select_all.setText(mIsSelectedSome ? R.string.menu_download_unselect_all : R.string.menu_download_select_all);
            remove_selected.setEnabled(mIsSelectedSome);
            remux_selected.setEnabled(mIsSelectedSome);
        }

        @Override
        public void onPauseResume(VideoDownloadListItem item, boolean can_start) {
            if (can_start) {
                mDownloadHandler.callStartDownloading(getActivity(), item.mEntryData);
            } else {
                mDownloadHandler.callStopDownloading(item.mEntryData.mAvid, item.mEntryData.mPageData.mPage);
            }
        }
    };
    /**
     * Ends the refresh spin and makes the refresh button clickable again. It is posted 1000 ms
     * after each list reply and first removes any other pending copy of itself.
     */
    private Runnable mStopRefreshingRunnable = new Runnable() {
        @Override
        public void run() {
            // mHandler is created in onCreate; before that the runnable does nothing.
            if (mHandler != null) {
                mHandler.removeCallbacks(this);
                mMenuRefresh.setClickable(true);
                mMenuRefresh.clearAnimation();
            }
        }
    };
    /**
     * One handler is used for binding, for all service calls and, through removeSelected, by the
     * adapter.
     */
    private DownloadHandler mDownloadHandler = new DownloadHandler();

    /**
     * Marks entries as played using the history database. The fragment is held only weakly so the
     * task does not keep it alive. The database work runs in doInBackground, and the adapter is
     * updated in onPostExecute on the main thread.
     */
    private static class CheckEntryPlayedTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<VideoDownloadEntry> mEntryList;
        private final WeakReference<VideoDownloadListFragment> mWeakFragment;

        public CheckEntryPlayedTask(VideoDownloadListFragment fragment, ArrayList<VideoDownloadEntry> list) {
            mWeakFragment = new WeakReference<VideoDownloadListFragment>(fragment);
            mEntryList = list;
        }

        @Override
        protected Void doInBackground(Void... params) {
            VideoDownloadListFragment fragment = mWeakFragment.get();
            if (fragment == null) {
                return null;
            }
            Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            // Reads the history database here, off the main thread, for the whole list from the
            // reply.
            VideoPageHistoryDBStorage.markPlayedEntries(activity, mEntryList);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Checks the fragment, activity and adapter again, because any of them may be gone
            // once the background work has finished.
            VideoDownloadListFragment fragment = mWeakFragment.get();
            if (fragment == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            VideoDownloadListAdapter adapter = fragment.mAdapter;
            if (adapter == null) {
                return;
            }
            adapter.notifyDownloadEntriesPlayed(activity, mEntryList);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Main-thread handler used to schedule the end of the refresh spin.
        mHandler = new Handler();
        Context context = getActivity();

        mPref = BiliPreferences.getDefaultSharedPreferences(context);
        // The adapter gets the item listener only through a WeakReference.
        mAdapter = new VideoDownloadListAdapter(getActivity(), new WeakReference<VideoDownloadListItemClickListener>(mOnItemClickListener));
        // After the adapter: selecting the saved sort mode may call onNavigationItemSelected at once.
        ActionBar ab = FragmentCompat.getSupportActionBar(this);
        initActionBar(context, ab);
        // Starts the download service and then binds to it; the handler's onServiceConnected sends
        // the first requests.
        VideoDownloadClientHandler.startService(context);
        mDownloadHandler.bindService(context);
    }

    /**
     * Switches the action bar to list navigation, fills it with the sort-mode names from resources
     * and uses this fragment as the callback. It then selects the saved position, with 0 as the
     * default.
     */
    private void initActionBar(Context context, ActionBar ab) {
        mIsActionBarCreated = (ab != null);
        if (mIsActionBarCreated) {
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ab.setDisplayShowTitleEnabled(false);
            ab.setListNavigationCallbacks(new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item,
                    getResources().getStringArray(R.array.DownloadEntrySortModes)), this);
            if (mPref != null) {
                ab.setSelectedNavigationItem(mPref.getInt(KEY_SORT_MODE, 0));
            }
        }
    }

    /**
     * Dividers are shown and the group indicator is hidden, since a group click opens a page list
     * rather than collapsing the group.
     */
    @Override
    protected ExpandableListViewBuilder onCreateViewBuilder(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ExpandableListViewBuilder builder = new ExpandableListViewBuilder(inflater, container, savedInstanceState);
        builder.inflateView(R.layout.bili_fragment_download_list_view);
        builder.showListDivider(true);
        builder.showGroupIndicator(false);
        return builder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStorageUsageView = (StorageUseChartView) view.findViewById(R.id.storage_usage_view);
        mStorageUsageView.setOnClickListener(this);
        // If the action bar was not available during onCreate, it is set up here with the view's
        // context.
        if (!mIsActionBarCreated) {
            initActionBar(view.getContext(), FragmentCompat.getSupportActionBar(this));
        }
        mMenuBar = view.findViewById(R.id.menu_bar);
        mOptionMenusBar = view.findViewById(R.id.option_bar);
        // The pause/resume, edit and refresh buttons are looked up inside mMenuBar.
        mMenuPauseResume = (TextView) mMenuBar.findViewById(R.id.menu_download_pause_all);
        mMenuPauseResume.setOnClickListener(this);
        mMenuEdit = mMenuBar.findViewById(R.id.menu_edit);
        mMenuEdit.setOnClickListener(this);
        mMenuRefresh = mMenuBar.findViewById(R.id.menu_refresh);
        mMenuRefresh.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The storage chart is refreshed on every resume.
        mStorageUsageView.refreshUsage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reuses the remuxer fragment found under its tag, so a recreated list fragment does not
        // add a second one. A new one targets this fragment with request code 1.
        mRemuxer = (VideoRemuxerFragment) getFragmentManager().findFragmentByTag("remuxer");
        if (mRemuxer == null) {
            mRemuxer = new VideoRemuxerFragment();
            mRemuxer.setTargetFragment(this, 1);
            getFragmentManager().beginTransaction().add(mRemuxer, "remuxer").commit();
        }
        // Clears any adapter already set before binding mAdapter to the list.
        setListAdapter(null);
        setListAdapter(mAdapter);
        getListView().setOnGroupClickListener(mOnGroupClickListener);
        // On key-up of center, enter or space, the selected row gets a click. Every other key-up
        // is also reported as handled, while key-down events are passed on.
        getListView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isHandled = true;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_SPACE:
                            ExpandableListView lv = (ExpandableListView) v;
                            lv.getSelectedView().performClick();
                            break;
                        default:
                            break;
                    }
                } else {
                    isHandled = false;
                }
                return isHandled;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The observer is registered only after a nonempty list reply. Android's
            // DataSetObservable throws IllegalStateException when unregistering an observer it
            // does not hold, which this try ignores.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        } catch (Exception ex) {
            // ignore
        }
        mDownloadHandler.unbindService(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_download_pause_all:
                // After the call, the label is set to the action the button will perform next.
                if (mAreAllStopped) {
                    mDownloadHandler.callStartAll();
                    ((TextView) v).setText(R.string.menu_download_pause_all);
                } else {
                    ((TextView) v).setText(R.string.menu_download_resume_all);
                    mDownloadHandler.callStopAll();
                }
                mAreAllStopped = !mAreAllStopped;
                break;
            case R.id.menu_refresh:
                // Cancels any pending end of the spin, starts the rotation and blocks further
                // clicks. It then reloads the storage volumes and asks the service for tasks and
                // the list. The reply schedules the end of the spin.
                if (mDownloadHandler != null) {
                    mHandler.removeCallbacks(mStopRefreshingRunnable);
                    Animation rotation = AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate);
                    mMenuRefresh.startAnimation(rotation);
                    mMenuRefresh.setClickable(false);
                    ExternalStorageHelper.getStorageHelper(getActivity()).reloadVolumeList();
                    mDownloadHandler.callLoadTasks();
                    mDownloadHandler.callListDownloading();
                }
                break;
            case R.id.menu_edit:
                // The adapter enters selection mode on every click, but a new action mode starts
                // only when none is active.
                mAdapter.setStartActionMode();
                if (mActionMode == null) {
                    mActionMode = FragmentCompat.startSupportActionMode(VideoDownloadListFragment.this, mActionModeCallback);
                }
                break;
            case R.id.storage_usage_view: {
                // Opens the download storage preference screen; the refresh on return is done in
                // onActivityResult.
                Intent i = BiliPreferencesActivity.createIntent(getActivity(), R.string.pref_screen_key_download_storage);
                startActivityForResult(i, REQUEST_CODE_DOWNLOAD_STORAGE_CONFIG_REFRESH);
                break;
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the resultCode, returning from storage settings triggers a refresh click and
        // redraws the storage chart.
        if (requestCode == REQUEST_CODE_DOWNLOAD_STORAGE_CONFIG_REFRESH) {
            if (mMenuRefresh != null) {
                mMenuRefresh.performClick();
            }
            if (mStorageUsageView != null) {
                mStorageUsageView.refreshUsage();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds a single preferences item with group 0 and order 0.
        menu.add(0, R.id.menu_preferences, 0, R.string.menu_preferences);
    }

    /**
     * Declared as an inner class so it can reach the fragment's adapter, views and state when
     * service messages arrive.
     */
    public class DownloadHandler extends VideoDownloadClientHandler {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            super.onServiceConnected(name, binder);
            // As soon as the service is bound, it asks for tasks to be loaded and then for the
            // list; the reply arrives in onMsgReplyListDownloading.
            mDownloadHandler.callLoadTasks();
            mDownloadHandler.callListDownloading();
        }

        @Override
        protected final void onMsgNotifyEntryChanged(VideoDownloadEntry entry) {
            // A message can arrive while the fragment has no activity; it is then dropped.
            Context context = getActivity();
            if (context == null) {
                return;
            }
            // Group counts are compared before and after the update, and all groups are expanded
            // when a new one appears. Example: 2 groups plus an entry from a new video gives 3, so
            // groups 0 to 2 are expanded.
            int g_count = mAdapter.getGroupCount();
            mAdapter.notifyDownloadEntryChanged(context, entry);
            // Storage usage is redrawn only when an entry completes, stops or is destroyed.
            if (entry.mIsCompleted || entry.isStopped() || entry.mIsDestroyed) {
                mStorageUsageView.refreshUsage();
            }
            int new_g_count = mAdapter.getGroupCount();
            if (new_g_count > g_count) {
                ExpandableListView lv = getListView();
                for (int i = 0, c = new_g_count; i < c; i++) {
                    lv.expandGroup(i);
                }
            }
        }

        @Override
        protected final void onMsgReplyListDownloading(ArrayList<VideoDownloadEntry> entryList) {
            // Moves the end of the refresh spin to 1000 ms after this reply.
            mHandler.removeCallbacks(mStopRefreshingRunnable);
            mHandler.postDelayed(mStopRefreshingRunnable, 1000);
            mStorageUsageView.refreshUsage();
            // When the reply is null or empty, the no-data view is shown and the menus are
            // disabled. The observer is not registered on this path.
            if (entryList == null || entryList.isEmpty()) {
                getLoadingViewHolder().setNoMoreData();
                disableActionMenus();
                return;
            }

            getLoadingViewHolder().getView().setVisibility(View.GONE);
            try {
                // Registration repeats on every nonempty reply. A second registration makes
                // DataSetObservable throw IllegalStateException, which is ignored here.
                mAdapter.registerDataSetObserver(mDataObserver);
            } catch (Exception ex) {
                // ignore
            }
            Context context = getActivity();
            if (context != null) {
                // mAreAllStopped becomes true only if every entry is stopped. Example: one stopped
                // and one running entry gives false, so the label reads pause all. Without a
                // context, the previous value is kept.
                mAreAllStopped = true;
                for (VideoDownloadEntry entry : entryList) {
                    mAreAllStopped &= entry.isStopped();
                    mAdapter.notifyDownloadEntryChanged(context, entry);
                }
                mAdapter.notifyDataSetChanged();
            }

            ExpandableListView lv = getListView();
            int g_count = mAdapter.getGroupCount();
            for (int i = 0; i < g_count; i++) {
                lv.expandGroup(i);
            }
            if (mAreAllStopped) {
                mMenuPauseResume.setText(R.string.menu_download_resume_all);
            } else {
                mMenuPauseResume.setText(R.string.menu_download_pause_all);
            }
            // mark entries already played according to the history
            CheckEntryPlayedTask task = new CheckEntryPlayedTask(VideoDownloadListFragment.this, entryList);
            task.execute();
        }
    }

    /**
     * Only pause/resume and edit are switched; refresh and the storage chart stay usable. The
     * empty reply and the data observer call this pair.
     */
    void disableActionMenus() {
        mMenuPauseResume.setEnabled(false);
        mMenuEdit.setEnabled(false);
    }

    void enableActionMenus() {
        mMenuPauseResume.setEnabled(true);
        mMenuEdit.setEnabled(true);
    }

    /**
     * Returns a new empty Bundle, so newInstance leaves the fragment with non-null arguments.
     */
    public static Bundle obtainArgs() {
        Bundle bundle = new Bundle();
        return bundle;
    }

    public static VideoDownloadListFragment newInstance() {
        VideoDownloadListFragment frag = new VideoDownloadListFragment();
        frag.setArguments(obtainArgs());
        return frag;
    }

    /**
     * The position in the sort-mode string array is passed to the adapter as the mode;
     * onDestroyView saves it through getSortMode.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        mAdapter.changeSortMode(itemPosition);
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPref != null) {
            // commit writes synchronously, so the saved mode is on disk before the view is gone.
            mPref.edit().putInt(KEY_SORT_MODE, mAdapter.getSortMode()).commit();
        }
    }
}
