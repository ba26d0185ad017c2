/*
 * Generic HTTP source, used for any from/type pair that has no dedicated factory and as the parent
 * of registered ones. requestDownload sends a single GET, adding a Range header when resuming, and
 * checks the status and length headers of the response. When a resume fails or gets a mismatched
 * range, it calls itself again from offset zero. On success the request passes to the returned
 * HttpDownloadInputStream, which aborts it on close; on every other exit the outer finally aborts
 * it.
 */
package tv.danmaku.bili.services.videodownload.stream;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.app.AppConfig;
import tv.danmaku.bili.http.EasyHttpClient;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.http.helpers.HttpByteRange;
import tv.danmaku.bili.http.helpers.HttpHelper;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadException;
import tv.danmaku.bili.services.videodownload.exceptions.ErrCode;
import tv.danmaku.org.apache.commons.io.IOUtils;
import tv.danmaku.org.apache.commons.lang3.StringUtils;
import tv.danmaku.org.apache.commons.lang3.Validate;

public class HttpDownloadInputStreamFactory implements BaseDownloadInputStreamFactory {

    private static final String TAG = HttpDownloadInputStreamFactory.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;

    private final String mFrom;
    private final String mTypeTag;

    public HttpDownloadInputStreamFactory(String from, String typeTag) {
        mFrom = from;
        mTypeTag = typeTag;
    }

    @Override
    public String getFrom() {
        return mFrom;
    }

    @Override
    public String getTypeTag() {
        return mTypeTag;
    }

    @Override
    public boolean doesSupportSeek() {
        return true;
    }

    /**
     * One specific from value, compared ignoring case, gets the Chrome user agent from AppConfig;
     * every other source gets the fixed app agent string.
     */
    public String getHttpUserAgent() {
        if (StringUtils.equalsIgnoreCase("sohu", getFrom())) {
            return AppConfig.BILI_HTTP_UA_CHROME;
        } else {
            return "Mozilla/5.0 BiliDroid/3.3.0";
        }
    }

    @Override
    public BaseDownloadInputStream requestDownload(
            DownloadInputStreamFactoryCallback callback,
            Context context, /* nonnull */
            String keyName, /* nonnull */
            String uri, /* nonnull */
            long startOffset,
            long totalLength)
                    throws DownloadException, InterruptedException, DownloadAbortException {

        // Stays true when seeking is unsupported, because newOffset is then forced to zero.
        boolean fromBeginning = true;
        HttpRequestBase request = null;
        try {
            // A negative offset fails here with Validate's IllegalArgumentException, which is not
            // a DownloadException.
            Validate.isTrue(startOffset >= 0);

            long newOffset = startOffset;
            if (doesSupportSeek()) {
                // A non-zero offset only shows that an earlier response supported ranges; this
                // response still has to prove it through Content-Range further down.
                fromBeginning = (startOffset == 0); // 若请求的不是从头下载，只说明之前支持，但不天然代表这次仍然支持。
            } else {
                newOffset = 0;
            }

            EasyHttpClient httpClient = HttpManager.createClient(context);
            request = new HttpGet(uri);
            request.setHeader("User-Agent", getHttpUserAgent());
            // A Range header is sent only for a positive offset, asking for the body from that
            // byte on; at offset zero a plain GET is sent.
            if (newOffset > 0) {
                request.addHeader(HttpHelper.makeHeaderRange(newOffset));
            }

            URI reqUri = request.getURI();
            String scheme = reqUri.getScheme();
            String host = reqUri.getHost();
            // A URL without a scheme or host is a DownloadAbortException, not a DownloadException.
            if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
                throw new DownloadAbortException(ErrCode.E_INVALID_URL,
                        "invalid url '" + uri + "' " + keyName);
            }

            // 有的站点会永久地循环重定向
            httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);

            HttpResponse response;
            try {
                // Protocol failures and I/O failures both map to the same connect-error code.
                response = httpClient.execute(request);
            } catch (ClientProtocolException e) {
                throw new DownloadException(ErrCode.E_VIDEO_SERVER_CONNECT_ERROR,
                        "failed to requestDownload", e);
            } catch (IOException e) {
                throw new DownloadException(ErrCode.E_VIDEO_SERVER_CONNECT_ERROR,
                        "failed to requestDownload", e);
            }

            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            // A failed status while resuming leads to one retry from zero with the same
            // totalLength. A failure at offset zero throws an HTTP error with the URI shortened to
            // 20 characters.
            if (!HttpHelper.isSuccess(statusCode)) {
                if (startOffset > 0) {
                    // 尝试从头开始
                    DebugLog.efmt(TAG, "HTTP: %d, try start from beginning", statusCode);
                    return requestDownload(callback, context, keyName, uri, 0, totalLength);
                }
                throw new DownloadException(ErrCode.E_VIDEO_SERVER_HTTP_ERROR,
                        "HTTP: " + String.valueOf(statusCode) + ", " + keyName + ", "
                                + StringUtils.abbreviate(uri, 20));
            }

            final HttpEntity entity = response.getEntity();
            long contentLength = entity.getContentLength();
            long newTotalLength = contentLength;
            // A full download needs a positive Content-Length; an unknown length (-1) or zero
            // throws E_INVALID_CONTENT_LENGTH.
            if (fromBeginning) {
                if (newTotalLength <= 0) {
                    throw new DownloadException(ErrCode.E_INVALID_CONTENT_LENGTH,
                            "invalid Content-Length : " + String.valueOf(contentLength) + ", " + uri);
                }
            } else {
                final Header contentRange = response.getFirstHeader("Content-Range");
                final HttpByteRange byteRange = HttpHelper.retrieveHeaderByteRange(contentRange);
                // With no parseable Content-Range the server sent the whole body, so the stream is
                // reported as starting at zero and the Content-Length must be positive.
                if (byteRange == null) {
                    newOffset = 0;
                    if (newTotalLength <= 0) {
                        // 服务器本身不支持range
                        throw new DownloadException(ErrCode.E_INVALID_CONTENT_LENGTH,
                                "invalid Content-Length : " + String.valueOf(contentLength)
                                + " and missing Content-Range, " + uri);
                    }
                } else {
                    // A range that starts somewhere other than the requested offset is dropped by
                    // restarting from zero; for example, asking for 5000 but getting 4096 triggers
                    // the restart.
                    if (byteRange.getStart() != newOffset) {
                        return requestDownload(callback, context, keyName, uri, 0, totalLength);
                    }

                    // Takes the total from Content-Range when it is present. Without a total, the
                    // end plus one is used, so an end of 9999 gives 10000. With neither, the
                    // caller's totalLength is kept.
                    if (byteRange.hasTotalLength()) {
                        newTotalLength = byteRange.getTotalLength();
                    } else if (byteRange.hasEnd()) {
                        newTotalLength = byteRange.getEnd() + 1L;
                    } else {
                        newTotalLength = totalLength;
                        if (newTotalLength <= 0 && contentRange != null) {
                            throw new DownloadException(ErrCode.E_INVALID_CONTENT_RANGE,
                                    "invalid Content-Range " + contentRange.getValue() + ", " + uri);
                        }
                    }
                }
            }

            // Catches any non-positive total left by the branches above, such as a reported range
            // total of zero.
            if (newTotalLength <= 0) {
                throw new DownloadException(ErrCode.E_INVALID_CONTENT_LENGTH,
                        "invalid Content-Range/Length: " + String.valueOf(newTotalLength)
                                + ", " + uri);
            }

            /* 创建！ */
            HttpDownloadInputStream targetStream = null;
            try {
                // entity.getContent may throw IllegalStateException or IOException, and both
                // become E_DOWNLOAD_ERROR.
                targetStream = new HttpDownloadInputStream(request, entity.getContent(), newOffset,
                        newTotalLength);
                // 请求交由流在关闭时释放
                request = null;
                // Because request was cleared just above, neither finally block aborts the request
                // that the stream now owns.
                return targetStream;
            } catch (IllegalStateException e) {
                throw new DownloadException(ErrCode.E_DOWNLOAD_ERROR,
                        "failed to create DownloadInputStream", e);
            } catch (IOException e) {
                throw new DownloadException(ErrCode.E_DOWNLOAD_ERROR,
                        "failed to create DownloadInputStream", e);
            } finally {
                // If the stream could not be built, the request is aborted and cleared here,
                // leaving the outer finally nothing to do.
                if (null == targetStream) {
                    if (request != null) {
                        request.abort();
                        request = null;
                    }

                    IOUtils.closeQuietly(targetStream);
                }
            }

        } finally {
            // Aborts the request on any exception thrown before the stream exists. It also aborts
            // this call's request after a recursive retry returns, because request is still set at
            // that point.
            if (request != null) {
                request.abort();
            }
        }
    }

}
