/*
 * Receives changes to download entries and requests to clear recycled tasks.
 */
package tv.danmaku.bili.services.videodownload.downloader;

import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;

public interface DownloadListener {
	void notifyEntryChanged(VideoDownloadEntry entry);
	void notifyEntryClearRecycledTasks();
}
