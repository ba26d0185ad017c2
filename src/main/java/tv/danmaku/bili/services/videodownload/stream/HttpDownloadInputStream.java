/*
 * Wraps an HTTP response body as a download stream. When a request is given, it counts the bytes
 * read into a CDN quality report. On close it aborts the request, sends the report, and then
 * closes the wrapped stream; both fields are cleared, so a second close neither aborts nor reports
 * again.
 */
package tv.danmaku.bili.services.videodownload.stream;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

import tv.danmaku.bili.utils.reporter.CdnQualityReporter;

public class HttpDownloadInputStream extends BaseDownloadInputStream {

    private HttpRequestBase mRequest;
    private CdnQualityReporter cdnReporter;

    private final long mStartOffset;
    private final long mTotalLength;

    public HttpDownloadInputStream(@Nullable HttpRequestBase request, InputStream in, long startOffset,
            long totalLength) {
        super(in);
        mRequest = request;
        if (request != null) {
            cdnReporter = new CdnQualityReporter(request, in);
            // Starts the counted length at zero so that the report covers only bytes read through
            // this stream.
            cdnReporter.getInfo().length = 0;
        }
        mStartOffset = startOffset;
        mTotalLength = totalLength;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // Neither end of stream (-1) nor a zero-byte read adds to the count.
        int read = super.read(buffer, byteOffset, byteCount);
        if (cdnReporter != null && read > 0) {
            cdnReporter.getInfo().length += read;
        }
        return read;
    }

    @Override
    public long getStartOffset() {
        return mStartOffset;
    }

    @Override
    public long getTotalLength() {
        return mTotalLength;
    }

    @Override
    public void close() throws IOException {
        if (mRequest != null) {
            mRequest.abort();
            mRequest = null;
        }
        if (cdnReporter != null) {
            cdnReporter.reportCdnQuality();
            cdnReporter = null;
        }
        super.close();
    }

}
