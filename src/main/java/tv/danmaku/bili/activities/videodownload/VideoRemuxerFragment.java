/*
 * Remuxes downloaded entries one after another on a background AsyncTask while a modal dialog
 * shows per-entry progress and then a summary. The fragment has no view and retains itself, so the
 * task survives activity recreation. onActivityCreated points the task at the new context,
 * rebuilds its dialog by calling onPreExecute again, and replays onPostExecute if the task has
 * already finished. The worker encodes phases as progress values: 200 before each entry, 1 to 100
 * while remuxing, 0 or less for an entry's result, and 110 while segment files are deleted.
 */
package tv.danmaku.bili.activities.videodownload;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.qrcode.common.executor.AsyncTaskExecInterface;
import tv.danmaku.bili.activities.qrcode.common.executor.AsyncTaskExecManager;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.downloader.VideoRemuxer;

public class VideoRemuxerFragment extends Fragment {

    private VideoRemuxTask mTask;
    private VideoDownloadListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mTask, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The target must be a VideoDownloadListFragment; its adapter is refreshed when each entry
        // starts and when the task ends.
        VideoDownloadListFragment target = (VideoDownloadListFragment) getTargetFragment();
        mAdapter = target.mAdapter;
        if (mTask != null && !mTask.isCancelled()) {
            mTask.mContext = getActivity();
            // Called by hand only to rebuild the dialog on the new activity; it does not restart
            // any work.
            mTask.onPreExecute();
            if (mTask.getStatus() == AsyncTask.Status.FINISHED) {
                mTask.onPostExecute(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // this fragment doesn't have any view
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRemuxer();
    }

    /**
     * Entries are remuxed in the order given, through the shared executor from
     * AsyncTaskExecManager.
     */
    void executeRemuxer(Context context, VideoDownloadEntry... entry) {
        mTask = new VideoRemuxTask(context);
        AsyncTaskExecInterface task = new AsyncTaskExecManager().build();
        task.execute(mTask, entry);
        Log.i(getTag(), "execute remuxer");
    }

    void cancelRemuxer() {
        // Only an unfinished task is cancelled. cancel(false) does not interrupt the worker; the
        // remux callback returns -1 instead of 0 on its next progress report.
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            ToastHelper.showToastShort(mTask.mDialog.getContext(), R.string.Download_remuxer_cancelled);
            mTask.mDialog.dismiss();
            mTask.cancel(false);
            Log.i(getTag(), "cancel remuxer");
            mTask = null;
        }
    }

    private class VideoRemuxTask extends AsyncTask<VideoDownloadEntry, Integer, Boolean> {

        public VideoRemuxTask(Context context) {
            mContext = context;
        }

        /**
         * Creates the dialog views anew on each call, which is what makes the replay from
         * onActivityCreated work. OK stays disabled until onPostExecute.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onPreExecute() {

            // Only the negative button acts here, cancelling with interruption; the positive
            // button relies on the dialog's default dismiss.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        cancel(true);
                        ToastHelper.showToastShort(mContext, R.string.Download_remuxer_cancelled);
                    }
                }
            };

            View view = LayoutInflater.from(mContext).inflate(R.layout.bili_app_dialog_remux, null);

            mMessageText = (TextView) view.findViewById(R.id.message);
            mProgressText = (TextView) view.findViewById(R.id.progress_text);
            mTitleText = (TextView) view.findViewById(R.id.title);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

            mDialog = new AlertDialog.Builder(mContext)
                    .setView(view)
                    .setTitle(R.string.Download_remuxer_dialog_title)
                    .setNegativeButton(R.string.cancel, listener)
                    .setPositiveButton(R.string.ok, listener)
                    .create();

            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        /**
         * mCurrent is 1-based and shared with onProgressUpdate, which reads it to label the
         * current entry.
         */
        @Override
        protected Boolean doInBackground(VideoDownloadEntry... params) {

            mEntries = params;
            mTotal = mEntries.length;
            mCurrent = 1;

            for (; mCurrent <= mTotal; ++mCurrent) {

                // The value 200 tells onProgressUpdate that an entry is starting: the bar turns
                // indeterminate and the adapter refreshes.
                publishProgress(200);
                VideoDownloadEntry entry = params[mCurrent - 1];
                // The returned code is this entry's outcome; values of 0 or less become result
                // text through getResult, and 0 also leads to deleting segment files.
                int lastProgress = VideoRemuxer.remux(mContext, mCallback, entry);
                publishProgress(lastProgress);

                // The half-second sleeps keep each result message on screen before the next update
                // replaces it.
                if (lastProgress <= 0) {
                    SystemClock.sleep(500L);
                }

                // success
                if (lastProgress == 0) {
                    // delete segment files;
                    publishProgress(100 + 10);
                    VideoRemuxer.deleteSegmentFiles(entry);
                    SystemClock.sleep(500L);
                }
            }
            // Returns true in every case; per-entry outcomes are kept only in
            // mResultStringBuilder.
            return true;
        }

        private static final int MAX_TITLE_LENGTH = 20;

        @Override
        protected void onProgressUpdate(Integer... values) {
            // After the loop mCurrent is mTotal + 1, so an update arriving then would index past
            // the array and is dropped; with 3 entries mCurrent reaches 4, and 4 - 1 >= 3 returns.
            if (mCurrent - 1 >= mTotal) {
                return;
            }

            VideoDownloadEntry entry = mEntries[mCurrent - 1];
            String title = entry.mTitle;
            // Titles over 20 characters are cut to their first 20 characters plus "...", e.g. a
            // 25-character title loses its last 5.
            if (title.length() > MAX_TITLE_LENGTH) {
                title = title.substring(0, MAX_TITLE_LENGTH) + "...";
            }
            mTitleText.setText("正在转换: " + title);
            String message = mContext.getString(R.string.Download_remuxer_dialog_task_progress_fmt, mCurrent, mTotal);
            // The 110 case must be tested before the general greater-than-100 case, which handles
            // the 200 start marker.
            if (values[0] <= 0) {
                String result = VideoRemuxer.getResult(mContext, values[0]);
                message += result;
                // Each result is added as a numbered line to the summary that onPostExecute shows.
                mResultStringBuilder.append('\n').append(mCurrent).append('.').append(title).append('\t').append(result);
            } else if (values[0] == 100 + 10) {
                mProgressBar.setIndeterminate(true);
                mProgressText.setText(R.string.Download_remuxer_deldte_segment_files);
            } else if (values[0] > 100) {
                mProgressBar.setIndeterminate(true);
                mProgressText.setText(null);
                mAdapter.notifyDataSetChanged();
            } else {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(values[0]);
                mProgressText.setText(values[0] + "%");
            }
            mMessageText.setText(message);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Also replayed from onActivityCreated on a rebuilt dialog: enables OK, disables
            // Cancel and swaps the title for the gathered summary.
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            mTitleText.setText(mResultStringBuilder.toString());
            mMessageText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        private int mCurrent;
        private int mTotal;
        private VideoDownloadEntry[] mEntries;
        private Context mContext;

        private AlertDialog mDialog;
        private TextView mMessageText;
        private TextView mTitleText;
        private ProgressBar mProgressBar;
        private TextView mProgressText;

        private StringBuilder mResultStringBuilder = new StringBuilder("转换结束！");

        /**
         * The remuxer reports media time and total duration; updates are published at most about
         * every 200 ms plus once at the end, and the return value is how cancellation reaches the
         * remuxer.
         */
        private VideoRemuxer.VideoRemuxerCallback mCallback = new VideoRemuxer.VideoRemuxerCallback() {
            long lastPublishMillis;

            @Override
            public int onProgressChanged(long currentMediaTime, long totalDurationUs) {
                if (totalDurationUs != 0) {
                    long now = System.currentTimeMillis();
                    if ((now - this.lastPublishMillis > 200L) || currentMediaTime == totalDurationUs) {
                        // For example, 3,000,000 of 12,000,000 gives 25. Multiplying in long
                        // before dividing keeps precision without overflow. A 0 is not published,
                        // because onProgressUpdate would take 0 as a final result.
                        int currentProgress = (int) (currentMediaTime * 100 / totalDurationUs);
                        if (currentProgress != 0) {
                            publishProgress(currentProgress);
                            this.lastPublishMillis = System.currentTimeMillis();
                        }
                    }
                }
                // -1 once the task is cancelled, 0 to continue.
                return isCancelled() ? -1 : 0;
            }
        };
    }
}
