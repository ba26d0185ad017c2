/*
 * Contract for download sources: getFrom and getTypeTag identify a factory for registry lookup,
 * and requestDownload opens a body at the requested offset, with the actual offset and total
 * length reported on the returned stream.
 */
package tv.danmaku.bili.services.videodownload.stream;

import android.content.Context;

import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadException;

public interface BaseDownloadInputStreamFactory {

    public String getFrom();

    public String getTypeTag();

    /* 说明是否支持断点续传。 */
    public boolean doesSupportSeek();

    public BaseDownloadInputStream requestDownload(DownloadInputStreamFactoryCallback callback,
            Context context, String keyName, String uri, long startOffset, long totalLength)
                    throws DownloadException, InterruptedException, DownloadAbortException;

}
