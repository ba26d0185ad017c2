/*
 * Callbacks a DownloadTask makes as it starts, progresses, is cancelled, pauses, finishes or fails
 * with a code.
 */
package tv.danmaku.bili.services.download;

public interface DownloadTaskListener {
    void onStartDownload(DownloadTask task);
    void onUpdateProgress(DownloadTask task);
    void onCancelling(DownloadTask task);
    void onFinishDownload(DownloadTask task);
    void onPausedDownload(DownloadTask task);
    void onErrorDownload(DownloadTask task, int statusCode);
}
