/*
 * Shows the favorite video list and lets the user remove an entry from a long-press menu. The
 * fragment plugs a FavoriteListLoaderLauncher into the VideoListFragment base and wraps the base's
 * launcher listener. With that wrapper, a failed load that needs login opens LoginActivity, and
 * the first successful load shows a one-time tip about long-press deletion. The delete menu item
 * starts AsyncStowDelete, which calls the special-list or favorite API off the main thread. It
 * then removes the item from the adapter and toasts the outcome.
 */
package tv.danmaku.bili.activities.favoritelist;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.activities.preferences.SharedPreferencesHelper;
import tv.danmaku.bili.api.BiliFavoriteVideoApi;
import tv.danmaku.bili.api.BiliSpVideoApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.fragments.videolist.VideoListBaseAdapter;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListItem;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class FavoriteListFragment extends VideoListFragment {
    private static final String TAG_L = "fragments.FavoriteListFragment";

    private static final boolean ENABLE_VERBOSE = false;
    @Override
    public boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }

    public static FavoriteListFragment newInstance() {
        FavoriteListFragment fragment = new FavoriteListFragment();
        return fragment;
    }

    // 删除稿件的tips
    public static final class PreferencesHelper extends SharedPreferencesHelper {
        /**
         * Preference key that records whether the long-press delete tip has already been shown.
         */
        private static final String PREF_DELETE_TIPS_SHOWED = "FavoriteListFragment_delete_tips_showed";
        public PreferencesHelper(Activity activity) {
            super(activity, TAG_L);
        }
        /**
         * The argument is ignored; the stored flag defaults to false when absent, so the tip
         * appears on the first successful load.
         */
        public boolean isDeleteTipsShowed(boolean b) {
            return optBoolean(PREF_DELETE_TIPS_SHOWED, false);
        }
        public void setDeleteTipsShowed(boolean val) {
            setBoolean(PREF_DELETE_TIPS_SHOWED, val);
        }
    }

    /**
     * Builds a new helper for the current activity on every call rather than keeping one.
     */
    public PreferencesHelper getActivityPrefencesHelper() {
        return new PreferencesHelper(getActivity());
    }

    // Context Menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, VideoListItem item) {
        // Every item gets the same single delete entry whatever its type; non-video items are
        // filtered out later in onContextItemSelected.
        menu.add(0, R.id.menu_delete_from_favorite_list, 0, R.string.menu_delete_from_favorite_list);
    }

    @Override
    protected boolean onContextItemSelected(MenuItem menuItem, VideoListItem item) {
        // Without an attached activity nothing is handled and false is returned.
        boolean handled = false;
        Activity activity = getActivity();
        if (activity == null) {
            return handled;
        }

        if (menuItem.getItemId() == R.id.menu_delete_from_favorite_list) {
            // The delete entry counts as handled even when the target is not a video, so it is
            // never passed on to the base class.
            handled = true;
            // Only video items can be deleted; any other item is consumed silently.
            if ((item == null) || !(item instanceof VideoListItemVideo)) {
                return handled;
            }

            VideoListItemVideo itemVideo = (VideoListItemVideo)item;
            // A new task is created for each selection, since an AsyncTask instance can only be
            // executed once.
            new AsyncStowDelete(itemVideo).execute();
        } else {
            // All other menu items fall back to the base fragment's handling.
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    // loader launcher
    @Override
    protected VideoListLoaderLauncher onCreateLoaderLauncher(Bundle arguments, VideoListLoaderLauncher.LauncherListener listener, int loaderInitialId) {
        VideoListLoaderLauncher loaderLauncher = null;
        // The base listener is wrapped, so the favorite-specific reactions run after the base
        // handling of each callback.
        loaderLauncher = new FavoriteListLoaderLauncher(this, new VideoListLoaderLauncherListener(listener), loaderInitialId);
        return loaderLauncher;
    }

    /**
     * Forwards each callback to the wrapped listener first, then adds login redirection on failure
     * and the one-time tip on success.
     */
    public class VideoListLoaderLauncherListener implements VideoListLoaderLauncher.LauncherListener {
        private VideoListLoaderLauncher.LauncherListener mWrappedListener;
        public VideoListLoaderLauncherListener(VideoListLoaderLauncher.LauncherListener wrappedListener) {
            mWrappedListener = wrappedListener;
        }

        @Override
        public void notifyFailedToLoadeData(Context context, Loader<VideoListLoaderContext> loader,
                VideoListLoaderContext loaderContext) {
            mWrappedListener.notifyFailedToLoadeData(context, loader, loaderContext);

            Activity activity = getActivity();
            // A failure that needs login sends the user to LoginActivity and finishes the hosting
            // activity.
            if ((activity != null) && (loaderContext != null) && loaderContext.needLoginIn() ) {
                activity.startActivity(LoginActivity.createIntent(activity));
                activity.finish();
            }
        }

        @Override
        public void notifySucceededToLoadData(Context context, VideoListLoaderContext loaderContext) {
            
            // These checks require a context with arguments and parsed data before the base
            // listener sees it.
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mArgs);
            Assure.checkNotNull(loaderContext.mData);
            
            mWrappedListener.notifySucceededToLoadData(context, loaderContext);

            final Activity activity = getActivity();

            // The flag is stored before the toast is shown, so the tip appears at most once for
            // the saved preferences.
            final FavoriteListFragment.PreferencesHelper prefHelper = new FavoriteListFragment.PreferencesHelper(activity);
            if (!prefHelper.isDeleteTipsShowed(false)) {
                prefHelper.setDeleteTipsShowed(true);
                ToastHelper.showToastShort(activity, R.string.toase_tips_long_press_to_delete_from_favorite_list);
            }
        }

        @Override
        public boolean onRetry(Context context, Loader<VideoListLoaderContext> loader, VideoListLoaderContext loaderContext,
                int retryCounter) {
            // Retry decisions are left entirely to the wrapped listener.
            return mWrappedListener.onRetry(context, loader, loaderContext, retryCounter);
        }
    }

    // UI 操作
    protected class AsyncStowDelete extends AsyncTask<Void, Void, Void> {
        /**
         * Set for any failure; a non-null value keeps the item from being removed from the list.
         */
        protected Exception mException;
        /**
         * Set only for API errors, whose code selects the failure message.
         */
        protected BiliApiException mApiException;
        private VideoListItemVideo mItem;
        public AsyncStowDelete(VideoListItemVideo item) {
            super();
            mItem = item;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final Activity activity = getActivity();
                // With no activity, the task records an IllegalStateException so the post step
                // treats the delete as failed.
                if (activity == null) {
                    mException = new IllegalStateException();
                    return null;
                }

                // An item with a special-list payload is deleted by spid through the special-list
                // API, and any other item by avid through the favorite API. An item with no data
                // makes no call and later counts as a success.
                if (mItem.mData != null) {
                    if (mItem.mData.mSpecialData != null) {
                        BiliSpVideoApi.delete(activity, mItem.mData.mSpecialData.mSpid);
                    } else {
                        BiliFavoriteVideoApi.delete(activity, mItem.mData.mAvid);
                    }
                }

            } catch (IOException e) {
                // Each failure is logged and stored for onPostExecute; the background step itself
                // returns null.
                DebugLog.printStackTrace(e);
                mException = e;

            } catch (HttpException e) {
                DebugLog.printStackTrace(e);
                mException = e;

            } catch (BiliApiException e) {
                DebugLog.printStackTrace(e);
                mApiException = e;
                mException = e;
            } catch (JSONException e) {
                DebugLog.printStackTrace(e);
                mException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            String echoDetail = null;
            // API errors take priority over other failures: code -101 reuses the add-failure
            // not-logged-in message, and any other code shows the generic delete failure.
            if (mApiException != null) {
                switch (mApiException.mCode) {
                case -101: //用户未登录
                    echoDetail = activity.getString(R.string.BiliApiStowAdd_failed_not_login);
                    break;

                default:
                    echoDetail = activity.getString(R.string.BiliApiStowDelete_failed_unknown_error);
                    break;
                }

                ToastHelper.showToastShort(activity, echoDetail);
            } else if (mException == null) {
                // The item's own adapter is preferred and the fragment's adapter is the fallback;
                // with neither, the item stays and no toast is shown.
                VideoListBaseAdapter videoListAdapter = mItem.getAdapter();
                if (videoListAdapter == null) {
                    videoListAdapter = getAdapter();
                    if (videoListAdapter == null) {
                        return ;
                    }
                }

                if (mItem != null) {
                    // The list is updated by removing the item from the adapter, not by reloading
                    // the page.
                    videoListAdapter.remove(mItem);
                    echoDetail = activity.getString(R.string.BiliApiStowDelete_succeeded);
                    ToastHelper.showToastShort(activity, echoDetail);
                }
            } else {
                // Network, parse and missing-activity failures all share the generic failure
                // message.
                echoDetail = activity.getString(R.string.BiliApiStowDelete_failed_unknown_error);
                ToastHelper.showToastShort(activity, echoDetail);
            }

        }

    }

}
