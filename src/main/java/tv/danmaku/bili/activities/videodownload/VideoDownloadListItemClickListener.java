/*
 * Callbacks a download row sends to its owner for play taps, pause/resume taps with the start
 * flag, and check changes.
 */
package tv.danmaku.bili.activities.videodownload;

import android.view.View;

public interface VideoDownloadListItemClickListener {
    void onPlay(View view, VideoDownloadListItem item);
    void onPauseResume(VideoDownloadListItem item, boolean canStart);
    void onCheckChanged(VideoDownloadListItem item, boolean isChecked);
}
