/*
 * Hooks that a stream factory calls back into the running download: it can hand over a Closeable,
 * and it can check for cancellation and network limits, each of which signals by throwing.
 */
package tv.danmaku.bili.services.videodownload.stream;

import java.io.Closeable;

import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadLimitationException;

public interface DownloadInputStreamFactoryCallback {
    public void recycleCloseable(Closeable closeable);
    public void checkCancellation() throws InterruptedException;
    public void checkNetwork() throws DownloadLimitationException, DownloadAbortException;
}
