/*
 * Proxies requests on the sina.mp4 path by taking the target URL from the redirect parameter,
 * resolving it with UrlRedirector and fetching it with a new GET. Range, together with a fixed
 * media-player User-Agent, is sent only when the caller supplied Range. The upstream status line,
 * locale and body are relayed without headers, and getProxyUrl builds the loopback URL that routes
 * here.
 */
package tv.danmaku.bili.activities.player.proxy;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.UrlRedirector;
import tv.danmaku.bili.http.EasyHttpClient;
import tv.danmaku.bili.http.HttpManager;

public class SinaMp4Handler implements HttpRequestHandler {

    private static final boolean ENABLE_VERBOSE = false;
    private static final String TAG = "SinaMp4Handler";

    private static final String HTTP__PATH = "sina.mp4";
    private static final Uri HTTP__URI = VideoProxyServer.URI_ROOT.buildUpon().path(HTTP__PATH).build();
    
    /**
     * Becomes "/sina.mp4*", matching the path with any query string after it.
     */
    public static final String HTTP__PATTERN = String.format("/%s*", HTTP__PATH);

    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException,
            IOException {

        RequestLine requestLine = request.getRequestLine();
        if (null == requestLine) {
            throw new HttpException("invalid request");
        }

        String requestUri = requestLine.getUri();
        if (TextUtils.isEmpty(requestUri)) {
            throw new HttpException("invalid request uri");
        }

        // /sina.mp4?redirect=
        DebugLog.efmt(TAG, "handle %s", requestUri);

        Uri uri = Uri.parse(requestUri);
        String redirect = uri.getQueryParameter(VideoProxyServer.HTTP_QUERY__REDIRECT);
        // The redirect value is validated before it is logged, so an empty value is never written
        // to the log.
        if (TextUtils.isEmpty(redirect)) {
            throw new HttpException("invalid redirect");
        }
        DebugLog.efmt(TAG, "handle original %s", redirect);

        request.getAllHeaders();

        // redirect
        UrlRedirector urlRedirector = new UrlRedirector();
        UrlRedirector.RedirectedUrl redirectedUrl = urlRedirector.forwardUrlIfNeed(null, redirect);
        // The resolved URL replaces the requested one, and only the resolved URL is fetched.
        redirect = redirectedUrl.mLastUrl;

        DebugLog.efmt(TAG, "handle redirect %s", redirect);

        // New request
        HttpGet httpRequest = new HttpGet();
        // Only IllegalArgumentException is caught here, so a null resolved URL surfaces as a
        // NullPointerException from URI.create.
        try {
            httpRequest.setURI(URI.create(redirect));
        } catch (IllegalArgumentException e) {
            throw new HttpException("invalid redirect url");
        }
        httpRequest.setHeader("Connection", "close");

        Header rangeHeader = request.getFirstHeader("Range");
        // With no caller Range, neither Range nor User-Agent is set by this handler, and the
        // request goes out with the client's own defaults.
        if (null != rangeHeader) {
            httpRequest.setHeader(rangeHeader);
            // The User-Agent is overwritten with this fixed string only on range requests, and the
            // caller's own User-Agent is never forwarded.
            httpRequest.setHeader("User-Agent", "AppleCoreMedia/1.0.0.9A405 (iPod; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");
        }

        httpRequest.getAllHeaders();

        EasyHttpClient httpClient = HttpManager.createClient(null);
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        
        httpResponse.getAllHeaders();
        
        // response
        StatusLine statusLine = httpResponse.getStatusLine();
        // Only the status line, locale and entity are relayed, and no upstream headers are copied.
        response.setLocale(httpResponse.getLocale());
        response.setStatusLine(statusLine);
        response.setEntity(httpResponse.getEntity());
        httpResponse.setEntity(null); // detach the entity

        DebugLog.efmt(TAG, "handle finished");
    }
    
    public static String getProxyUrl(String url) {
        Uri.Builder builder = HTTP__URI.buildUpon();
        builder.appendQueryParameter(VideoProxyServer.HTTP_QUERY__REDIRECT, url);
        return builder.toString();
    }
}
