package tv.danmaku.bili.http;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Keeps what EasyHttpClient read for a request: the raw (decoded) body text in mStringBuilder,
 * which loaders store as their cache, and the response headers.
 */
public class HttpCacheSaver {
    public StringBuilder mStringBuilder = new StringBuilder();

    private final ArrayList<Header> mHeaders = new ArrayList<Header>();

    public HttpCacheSaver() {
    }

    /**
     * Replaces the saved body with the given text.
     */
    public void reset(String text) {
        mStringBuilder.setLength(0);
        if (text != null)
            mStringBuilder.append(text);
    }

    public void setHeaders(Header[] headers) {
        mHeaders.clear();
        if (headers != null) {
            for (Header header : headers) {
                mHeaders.add(header);
            }
        }
    }

    /**
     * First value of the named response header (case-insensitive), or null.
     */
    public String getHeaderValue(String name) {
        for (Header header : mHeaders) {
            if (header.getName().equalsIgnoreCase(name))
                return header.getValue();
        }
        return null;
    }
}
