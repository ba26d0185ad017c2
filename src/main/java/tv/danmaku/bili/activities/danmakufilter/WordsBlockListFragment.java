/*
 * Shows the keyword block list as a one-column list of checkable rows and lets the user delete the
 * checked keywords. Rows arrive from WordsBlockListLoaderLauncher through a wrapping listener that
 * turns each loaded entry into a KeywordsItem, or from addDataAndUpdateList. Tapping a row toggles
 * its check, adjusts checkedItemCount and opens an action mode whose first menu item switches
 * between select all and unselect all. The discard item drops checked rows from the adapter and
 * rewrites the keyword file with the remaining titles on a background task. Each entry's
 * mAlreadyPlayed field holds its checked state, and closing the action mode clears every check.
 */
package tv.danmaku.bili.activities.danmakufilter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.fragments.videolist.VideoListAdapter;
import tv.danmaku.bili.fragments.videolist.VideoListBaseAdapter;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListItem;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;
import tv.danmaku.contrib.android.support.v7.appcompat_plus.FragmentCompat;
import tv.danmaku.org.apache.commons.io.FileUtils;

public class WordsBlockListFragment extends VideoListFragment {
    /**
     * Caches a row's title and checkbox views in the row view's tag so they are looked up once per
     * view.
     */
    static class ViewHolder {
        TextView title;
        CheckBox check;
        
        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            check = (CheckBox) view.findViewById(R.id.check);
        }
        
        /**
         * Returns the cached holder or builds and caches one; if the view lacks either child it
         * returns null and caches nothing, so callers skip binding and a later call tries again.
         */
        public static ViewHolder get(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder(view);
                if (holder.title == null || holder.check == null) {
                    holder = null;
                } else {
                    view.setTag(holder);
                }
            }
            return holder;
        }
    }

    /**
     * Set only while the action mode is shown: onDestroyActionMode clears it, and a row click
     * starts a new mode when it is null.
     */
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.keywords_block_list, menu);
            // If rows are already checked when the mode opens, the first menu item is set to
            // unselect all.
            if (checkedItemCount > 0) {
                menu.getItem(0).setTitle(R.string.menu_download_unselect_all);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports no menu change here; title updates go through
            // invalidateMenuItem instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            final int curId = item.getItemId();
            if (curId == R.id.menu_discard) {
                // Checked rows are removed and saved before the mode closes; finishing then runs
                // onDestroyActionMode, which unchecks the rows that are left.
                removeSelectedData();
                mode.finish();
            } else if (curId == R.id.menu_download_select_all) {
                if (item != null) {
                    CharSequence itemText = item.getTitle();
                    if (!TextUtils.isEmpty(itemText)) {
                        // The item's current title decides the action: the select all text selects
                        // every row, any other text unselects every row.
                        if (itemText.equals(getResources().getString(R.string.menu_download_select_all))) {
                            selectAllItems();
                        } else {
                            unselectAllItems();
                        }
                    }
                }
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode for any reason clears every check and resets the count to zero.
            unselectAllItems();
            mActionMode = null;
        }
    };
    
    /**
     * Count of checked rows: row clicks add or subtract one, setAllItemsSelected sets it to the
     * row count or zero, and each removed row subtracts one. The menu title depends only on
     * whether it is zero.
     */
    private int checkedItemCount = 0;
    
    @Override
    protected void onUpdateColumnCount() {
        // Forces a single column whatever the screen width.
        getAdapter().setGridPerRow(1);
    }
    
    @Override
    protected void onBuildListView(AbsListViewBuilder builder) {
        super.onBuildListView(builder);
        builder.showListDivider(true);
        builder.useEmptyLoadingView();
    }

    @Override
    public boolean getEnableVerbose() {
        return false;
    }
    
    /**
     * Appends each string as a new unchecked KeywordsItem after the existing rows and refreshes
     * once; only the adapter changes, the file is not written, and nothing happens before the
     * adapter exists.
     */
    public void addDataAndUpdateList(List<String> data) {
        VideoListAdapter adapter = getAdapter();
        if (adapter != null) {
            for (String item : data) {
                BiliVideoData videoData = new BiliVideoData();
                videoData.mTitle = item;
                VideoListItem videoItem = new KeywordsItem(videoData);
                adapter.add(videoItem);
            }
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected VideoListLoaderLauncher onCreateLoaderLauncher(Bundle args,
            VideoListLoaderLauncher.LauncherListener listener, int loaderId) {
        return new WordsBlockListLoaderLauncher(this,
                new VideoListLoaderLauncherListener(listener), loaderId);
    }
    
    public static WordsBlockListFragment newInstance() {
        WordsBlockListFragment f = new WordsBlockListFragment();
        return f;
    }
    
    /**
     * Scans rows in order, collecting checked ones to remove and the titles of unchecked ones as
     * the new file content; every adapter item must be a KeywordsItem for the cast. Removing after
     * the scan keeps the indexes stable while reading. Example: rows a (checked), b, c (checked)
     * leave b on screen and write the single line b.
     */
    private void removeSelectedData() {
        VideoListAdapter adapter = getAdapter();
        if (adapter != null) {
            int itemCount = adapter.getCount();
            List<String> lines = new ArrayList<String>();
            List<KeywordsItem> removeList = new ArrayList<KeywordsItem>();
            for (int i=0; i<itemCount; ++i) {
                KeywordsItem item = (KeywordsItem) adapter.getItem(i);
                if (item.mData.mAlreadyPlayed) {
                    removeList.add(item);
                } else {
                    lines.add(item.mData.mTitle);
                }
            }
            
            for (KeywordsItem item : removeList) {
                adapter.remove(item);
                // Each removed row was checked, so the count drops by one per row.
                --checkedItemCount;
            }
            adapter.notifyDataSetChanged();
            
            // The file is rewritten off the main thread with the surviving titles, in list order.
            OverwriteFileTask task = new OverwriteFileTask(
                    BlockListStorageUtils.getKeywordsListFile(getActivity()).getAbsolutePath(), lines);
            task.execute();
        }
    }
    
    /**
     * Sets every row's check flag, sets the count to the row count or zero, updates the menu title
     * to match and redraws the rows.
     */
    protected void setAllItemsSelected(boolean select) {
        VideoListAdapter adapter = getAdapter();
        if (adapter != null) {
            int itemCount = adapter.getCount();
            for (int i=0; i<itemCount; ++i) {
                KeywordsItem item = (KeywordsItem) adapter.getItem(i);
                item.mData.mAlreadyPlayed = select;
            }
            checkedItemCount = select ? itemCount : 0;
            invalidateMenuItem(checkedItemCount);
            adapter.notifyDataSetChanged();
        }
    }
    
    protected void unselectAllItems() {
        setAllItemsSelected(false);
    }
    
    protected void selectAllItems() {
        setAllItemsSelected(true);
    }
    
    /**
     * Changes the first menu item's title only while an action mode with visible items exists: a
     * count of zero offers select all, any other count offers unselect all.
     */
    private void invalidateMenuItem(int checkedCount) {
        if (mActionMode != null) {
            Menu menu = mActionMode.getMenu();
            if (menu != null) {
                if (menu.hasVisibleItems()) {
                    MenuItem item = menu.getItem(0);
                    if (item != null) {
                        item.setTitle(checkedCount == 0 ?
                                R.string.menu_download_select_all : R.string.menu_download_unselect_all);
                    }
                }
            }
        }
    }
    
    /**
     * One keyword row; its mData flag mAlreadyPlayed is the row's checked state, so the state
     * outlives view recycling and is restored on each bind.
     */
    private class KeywordsItem extends VideoListItem implements View.OnClickListener {
        private BiliVideoData mData;
        public KeywordsItem(BiliVideoData data) {
            this.mData = data;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent,
                VideoListFragment fragment) {
            // A recycled view is rebound; only a missing view is inflated.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.bili_app_keywords_block_list_item,
                        parent, false);
            }
            ViewHolder holder = ViewHolder.get(convertView);
            if (holder != null) {
                // The whole row view takes the click, and the item bound last becomes its
                // listener, so a recycled view always toggles its current entry.
                convertView.setOnClickListener(this);
                holder.title.setText(mData.mTitle);
                holder.check.setChecked(mData.mAlreadyPlayed);
            }
            return convertView;
        }

        @Override
        public boolean addToFavorite(Context context) {
            return false;
        }

        @Override
        public void notifyVideoPlayed(Context context, int avid) {
        }

        @Override
        public void intentTo(Activity activity) {
        }


        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public int getItemViewSpanCount() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }


        @Override
        public VideoListBaseAdapter getAdapter() {
            return null;
        }

        @Override
        public void onClick(View view) {
            ViewHolder holder = ViewHolder.get(view);
            if (holder != null) {
                // The new state is the opposite of what the checkbox shows; it is written to both
                // the checkbox and the entry's flag.
                final boolean isChecked = !holder.check.isChecked();
                holder.check.setChecked(isChecked);
                mData.mAlreadyPlayed = isChecked;
                if (isChecked) {
                    ++checkedItemCount;
                } else {
                    --checkedItemCount;
                }
            }
            // On the first click the mode does not exist yet, so this title update does nothing
            // and onCreateActionMode sets the title from the already raised count instead.
            invalidateMenuItem(checkedItemCount);
            if (mActionMode == null) {
                mActionMode = FragmentCompat.startSupportActionMode(WordsBlockListFragment.this,
                        mActionModeCallback);
            }
        }
    }
    
    /**
     * Wraps the launcher's listener: failures and retries are passed through, and a failure whose
     * context needs a login opens the login screen and closes the current activity. Success is
     * handled here without calling the wrapped listener.
     */
    private class VideoListLoaderLauncherListener implements VideoListLoaderLauncher.LauncherListener {
        private VideoListLoaderLauncher.LauncherListener mWrappedListener;

        public VideoListLoaderLauncherListener(VideoListLoaderLauncher.LauncherListener wrappedListener) {
            this.mWrappedListener = wrappedListener;
        }

        @Override
        public void notifyFailedToLoadeData(Context context, Loader<VideoListLoaderContext> loader,
                VideoListLoaderContext data) {
            mWrappedListener.notifyFailedToLoadeData(context, loader, data);
            
            Activity activity = getActivity();
            if (activity != null && data != null && data.needLoginIn()) {
                activity.startActivity(LoginActivity.createIntent(activity));
                activity.finish();
            }
        }

        @Override
        public void notifySucceededToLoadData(Context context, VideoListLoaderContext data) {
            Assure.checkNotNull(data);
            
            final Object curArgs = data.mArgs;
            Assure.checkNotNull(curArgs);
            Assure.checkNotNull(data.mData);
            
            // Every successful load marks the loading footer as having no more data, since the
            // whole file comes in one load.
            getLoadingViewHolder().setNoMoreData();
            
            final VideoListAdapter adapter = getAdapter();
            if (adapter != null) {
                BiliVideoDataList dataList = data.mData;
                
                // Loaded entries are appended as KeywordsItem rows; an empty list leaves the
                // adapter untouched and skips the refresh.
                if (!dataList.mList.isEmpty()) {
                    for (BiliVideoData item : dataList.mList) {
                        VideoListItem videoItem = new KeywordsItem(item);
                        adapter.add(videoItem);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
       }

        @Override
        public boolean onRetry(Context context, Loader<VideoListLoaderContext> loader,
                VideoListLoaderContext data, int retry) {
            return mWrappedListener.onRetry(context, loader, data, retry);
        }
        
    }
    
    /**
     * Replaces the keyword file's content with the given lines on a background thread.
     */
    private class OverwriteFileTask extends AsyncTask<Void, Void, Void> {

        private String mFilePath;
        private List<String> mLines;
        
        public OverwriteFileTask(String filepath, List<String> lines) {
            mFilePath = filepath;
            mLines = lines;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            if (!TextUtils.isEmpty(mFilePath)) {
                try {
                    File file = new File(mFilePath);
                    // Missing parent folders are created before the file is touched.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // An existing file is deleted and a missing one is created, then the lines are
                    // written only if there are any. So with no lines left, a file that existed
                    // ends up deleted and the next load finds no file.
                    if (file.exists()) {
                        FileUtils.deleteQuietly(file);
                    } else {
                        file.createNewFile();
                    }
                    if (!mLines.isEmpty()) {
                        FileUtils.writeLines(file, mLines);
                    }
                } catch (IOException e) {
                    // Write failures are only logged; the rows have already left the adapter.
                    DebugLog.printStackTrace(e);
                }
            }
            return null;
        }
    }
    
    /**
     * Pager factory: each call makes a new fragment, tagged words and titled with the block
     * keywords string.
     */
    public static AppPagerFragmentFactory getFragmentFactory() {
        return new AppPagerFragmentFactory() {
            @Override
            public Fragment newInstance(Context context, Bundle args) {
                return WordsBlockListFragment.newInstance();
            }

            @Override
            public String getTag(Context context) {
                return "words";
            }

            @Override
            public String getPageTitle(Context context) {
                return context.getString(R.string.danmaku_block_keywords_txt);
            }
        };
    }
}
