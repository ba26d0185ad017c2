package tv.danmaku.bili.http;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.app.AppVerbose;
import tv.danmaku.bili.http.helpers.HttpHelper;

/**
 * DefaultHttpClient with helpers that run a request and read its answer as text, JSON, a stream
 * or a drawable. Gzip/deflate bodies are decoded (Content-Encoding and Content-Length are then
 * dropped from the response); a status outside 2xx throws HttpException. A given HttpCacheSaver
 * receives the response headers and the decoded body text.
 */
public class EasyHttpClient extends DefaultHttpClient {
    private static final String TAG = EasyHttpClient.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = AppVerbose.EasyHttpClient;

    private static final String DEFAULT_CHARSET = "UTF-8";

    public EasyHttpClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
        addResponseInterceptor(new ResponseContentEncoding());
    }

    /**
     * Runs the request, checks the status, and returns the response with its entity unread.
     */
    private HttpResponse executeForSuccess(HttpRequestBase request) throws IOException, HttpException {
        if (ENABLE_VERBOSE) DebugLog.vfmt(TAG, "%s %s", request.getMethod(), request.getURI());
        HttpResponse response = execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode < HttpHelper.HTTP_200_OK || statusCode >= HttpHelper.HTTP_300_MULTIPLE_CHOICES) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new HttpException("HTTP " + statusCode + " " + request.getURI());
        }
        return response;
    }

    private static String readString(HttpResponse response, HttpCacheSaver cacheSaver) throws IOException {
        HttpEntity entity = response.getEntity();
        String text = entity == null ? "" : EntityUtils.toString(entity, DEFAULT_CHARSET);
        if (cacheSaver != null) {
            cacheSaver.setHeaders(response.getAllHeaders());
            cacheSaver.reset(text);
        }
        return text;
    }

    public void executeForNothing(HttpRequestBase request) throws IOException, HttpException {
        HttpResponse response = executeForSuccess(request);
        EntityUtils.consume(response.getEntity());
    }

    public InputStream executeForContent(HttpRequestBase request, HttpCacheSaver cacheSaver) throws IOException, HttpException {
        return executeForContent(request, cacheSaver, Long.MAX_VALUE);
    }

    /**
     * The body as a stream the caller closes. A body longer than limit bytes fails: at once when
     * Content-Length says so, otherwise the stream throws when it passes the limit. With a
     * cache saver the body is read completely first, so the saver holds its text.
     */
    public InputStream executeForContent(HttpRequestBase request, HttpCacheSaver cacheSaver, long limit) throws IOException, HttpException {
        HttpResponse response = executeForSuccess(request);
        HttpEntity entity = response.getEntity();
        if (entity == null)
            return new ByteArrayInputStream(new byte[0]);
        if (entity.getContentLength() > limit) {
            EntityUtils.consumeQuietly(entity);
            throw new HttpException("content too large: " + entity.getContentLength() + " > " + limit);
        }
        InputStream in = new LimitedInputStream(entity.getContent(), limit);
        if (cacheSaver == null)
            return in;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] data = out.toByteArray();
        cacheSaver.setHeaders(response.getAllHeaders());
        cacheSaver.reset(new String(data, charsetOf(entity)));
        return new ByteArrayInputStream(data);
    }

    public String executeForString(HttpRequestBase request, HttpCacheSaver cacheSaver) throws IOException, HttpException {
        return readString(executeForSuccess(request), cacheSaver);
    }

    public JSONObject executeGetForJSONObject(HttpRequestBase request, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException {
        return new JSONObject(executeForString(request, cacheSaver));
    }

    public JSONObject executeGetForJSONObject(String url, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException {
        return executeGetForJSONObject(new HttpGet(url), cacheSaver);
    }

    public JSONArray executeGetForJSONArray(String url, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException {
        return new JSONArray(executeForString(new HttpGet(url), cacheSaver));
    }

    /**
     * For answers that wrap a JSON object in script (a callback call or an assignment): the
     * object is taken from the first '{' to the last '}'.
     */
    public JSONObject executeForJsAsJSONObject(HttpRequestBase request) throws IOException, HttpException, JSONException {
        String text = executeForString(request, null);
        int begin = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (begin < 0 || end < begin)
            throw new JSONException("no JSON object in response");
        return (JSONObject) new JSONTokener(text.substring(begin, end + 1)).nextValue();
    }

    /**
     * Asks once, without following redirects: the absolute target of a 3xx answer's Location,
     * or null when the answer is no redirect. A status of 400 or more throws HttpException.
     */
    public String executeGetForRedirectLocation(String url) throws IOException, HttpException {
        HttpGet request = new HttpGet(url);
        HttpClientParams.setRedirecting(request.getParams(), false);
        if (ENABLE_VERBOSE) DebugLog.vfmt(TAG, "GET (no redirect) %s", url);
        HttpResponse response = execute(request);
        try {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode >= 400)
                throw new HttpException("HTTP " + statusCode + " " + url);
            if (statusCode < 300)
                return null;
            Header location = response.getFirstHeader("Location");
            if (location == null || location.getValue() == null)
                return null;
            return URI.create(url).resolve(location.getValue().trim()).toString();
        } finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    /**
     * Null when the body is no image.
     */
    public Drawable executeGetForDrawable(HttpRequestBase request) throws IOException, HttpException {
        HttpResponse response = executeForSuccess(request);
        HttpEntity entity = response.getEntity();
        if (entity == null)
            return null;
        InputStream in = entity.getContent();
        try {
            return Drawable.createFromStream(in, request.getURI().toString());
        } finally {
            in.close();
        }
    }

    private static String charsetOf(HttpEntity entity) {
        try {
            ContentType contentType = ContentType.get(entity);
            if (contentType != null && contentType.getCharset() != null)
                return contentType.getCharset().name();
        } catch (RuntimeException e) {
            // unknown or malformed charset
        }
        return DEFAULT_CHARSET;
    }

    private static class LimitedInputStream extends FilterInputStream {
        private final long mLimit;
        private long mCount;

        LimitedInputStream(InputStream in, long limit) {
            super(in);
            mLimit = limit;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0)
                count(1);
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            if (n > 0)
                count(n);
            return n;
        }

        private void count(int n) throws IOException {
            mCount += n;
            if (mCount > mLimit)
                throw new IOException("content exceeds limit " + mLimit);
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }
}
