/*
 * Shows video history through the shared video list fragment, and supplies a loader launcher that
 * reads the first page from the server and later pages from the local database. It also handles
 * the clear-history menu item. After the user confirms, the list on screen is emptied at once. A
 * background task then clears the local database and, when a login token is present, the server
 * history, and a toast reports the result on the main thread.
 */
package tv.danmaku.bili.activities.videohistory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliHistoryListResolver;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class VideoHistoryFragment extends VideoListFragment {
    private static final boolean ENABLE_VERBOSE = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onOptionsItemSelected receives the clear-history item, which the activity
        // makes visible.
        setHasOptionsMenu(true);
    }

    @Override
    protected VideoListLoaderLauncher onCreateLoaderLauncher(Bundle savedInstanceState,
            VideoListLoaderLauncher.LauncherListener listener, int loaderId) {
        // The superclass calls this to get its launcher. The history launcher splits pages between
        // the server and the database.
        return new VideoHistoryLoaderLauncher(this, listener, loaderId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored, and this method decides the return value itself.
        super.onOptionsItemSelected(item);
        final int menuItemId = item.getItemId();

        if (menuItemId == R.id.menu_clear_history) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.quit)
                    .setMessage(R.string.really_clear_history)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Empties the list on screen before the stores are cleared, so the
                            // user sees the change without waiting for the background work.
                            removeAllData();

                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    boolean cleared = false;
                                    // The fragment may be detached by the time the task runs. With
                                    // no activity, neither store is cleared and no toast appears.
                                    Context context = getActivity();
                                    if (context != null) {
                                        // Local and server clears sit in separate try blocks so a
                                        // failure in one still attempts the other. Failures are
                                        // logged, and a failed server clear suppresses the toast.
                                        try {
                                            VideoHistoryDBStorage.clearHistory(getActivity());
                                        }
                                        catch (SQLException e) {
                                            DebugLog.printStackTrace(e);
                                        }

                                        try {
                                            // Logged out, there is no server history to clear.
                                            if (BLAClient.defaultClient(context).loadToken() != null) {
                                                BiliHistoryListResolver.clear(context);
                                            }
                                            // Set after the server step whether or not the local
                                            // clear succeeded, so a local failure alone still
                                            // shows the toast.
                                            cleared = true;
                                        } catch (IOException e) {
                                            DebugLog.printStackTrace(e);
                                        } catch (HttpException e) {
                                            DebugLog.printStackTrace(e);
                                        } catch (BiliApiException e) {
                                            DebugLog.printStackTrace(e);
                                        } catch (JSONException e) {
                                            DebugLog.printStackTrace(e);
                                        }

                                    }
                                    return cleared;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // Shown unless a logged-in server clear failed.
                                    if (result) {
                                        ToastHelper.showToastShort(getActivity(),
                                                R.string.toast_video_history_has_been_cleared);
                                    }
                                }

                            }.execute();
                        }
                    })
                    .setNegativeButton(R.string.no, null).show();
            // Consumes the item. The clear runs only if the user picks yes, and no does nothing.
            return true;
        }
        else {
            // Any other item is left to other handlers.
            return false;
        }
    }

    @Override
    public boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }

    public static VideoHistoryFragment newInstance() {
        VideoHistoryFragment fragment = new VideoHistoryFragment();

        return fragment;
    }
}
