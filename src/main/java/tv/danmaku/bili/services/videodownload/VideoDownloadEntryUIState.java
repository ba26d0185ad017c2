package tv.danmaku.bili.services.videodownload;

import android.content.Context;

import java.util.Locale;

import tv.danmaku.bili.R;

/**
 * What a download row shows for one entry: the state text (or the progress), whether the entry
 * can be played or started, and how the progress bar looks. A null entry is a page that has never
 * been queued.
 */
public class VideoDownloadEntryUIState {
    public CharSequence mStateOrProgress;
    public boolean mCanPlay;
    public boolean mCanStart;
    public boolean mNeedHighlightState;
    public boolean mNeedShowProgressBar;
    public boolean mIsProgressBarIndeterminate;
    public int mProgressPercentage;

    public void refresh(Context context, VideoDownloadEntry entry) {
        mStateOrProgress = "";
        mCanPlay = false;
        mCanStart = false;
        mNeedHighlightState = false;
        mNeedShowProgressBar = false;
        mIsProgressBarIndeterminate = false;
        mProgressPercentage = 0;

        if (entry == null) {
            mCanStart = true;
            return;
        }

        mProgressPercentage = entry.getProgressPercentage();
        String percent = String.format(Locale.US, "%d%%", mProgressPercentage);
        if (entry.isRemovingOrRemoved()) {
            mStateOrProgress = context.getString(R.string.DownloadState_removing);
        } else if (entry.mIsCompleted) {
            mCanPlay = true;
            mStateOrProgress = context.getString(R.string.DownloadState_completed);
        } else if (entry.mWillStop && !entry.isStopped()) {
            // stopping: the worker has not stopped yet (a stopped entry shows as stopped below)
            mStateOrProgress = context.getString(R.string.DownloadState_will_stop);
            mNeedShowProgressBar = true;
            mIsProgressBarIndeterminate = entry.isProgressIndeterminate();
        } else {
            switch (entry.getState()) {
                case VideoDownloadEntry.STATE_DOWNLOADING:
                    mNeedHighlightState = true;
                    mNeedShowProgressBar = true;
                    mIsProgressBarIndeterminate = entry.isProgressIndeterminate();
                    mStateOrProgress = mIsProgressBarIndeterminate
                            ? context.getString(R.string.DownloadState_downloading) : percent;
                    break;
                case VideoDownloadEntry.STATE_PREPARING:
                    mNeedHighlightState = true;
                    mNeedShowProgressBar = true;
                    mIsProgressBarIndeterminate = true;
                    mStateOrProgress = context.getString(R.string.DownloadState_preparing);
                    break;
                case VideoDownloadEntry.STATE_IN_QUEUE:
                    mNeedHighlightState = true;
                    mStateOrProgress = context.getString(R.string.DownloadState_in_queue);
                    break;
                default:
                    // stopped: by the user, or by an error whose code is shown
                    mCanStart = true;
                    if (entry.mLastErrorCode != 0) {
                        mStateOrProgress = context.getString(R.string.DownloadState_failed_fmt, entry.mLastErrorCode);
                    } else {
                        mStateOrProgress = context.getString(R.string.DownloadState_stopped) + " " + percent;
                    }
                    break;
            }
        }
    }
}
