/*
 * Stand-in for the product's web servers (test/start harness only): one HTTP request as the API
 * stand-in server sees it: host, path, decoded query and form parameters, headers, body.
 */
package tv.danmaku.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Req {
    public final String method;
    public final String host;
    public final String path;
    public final String rawQuery;
    /** query parameters, decoded, in the order sent */
    public final Map<String, String> query;
    /** form parameters of a urlencoded POST body */
    public final Map<String, String> form;
    public final byte[] body;
    final HttpExchange exchange;
    final StubStore store;

    Req(HttpExchange ex, StubStore store) throws IOException {
        this.exchange = ex;
        this.store = store;
        method = ex.getRequestMethod().toUpperCase(Locale.US);
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) h = "localhost";
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(']') < colon) h = h.substring(0, colon);
        host = h.toLowerCase(Locale.US);
        path = ex.getRequestURI().getRawPath();
        rawQuery = ex.getRequestURI().getRawQuery();
        query = parse(rawQuery);
        body = readAll(ex.getRequestBody());
        String type = header("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
            form = parse(new String(body, "UTF-8"));
        } else {
            form = new LinkedHashMap<String, String>();
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** a query or form parameter; null if absent */
    public String param(String name) {
        String v = query.get(name);
        return v != null ? v : form.get(name);
    }

    public String param(String name, String def) {
        String v = param(name);
        return v == null || v.length() == 0 ? def : v;
    }

    public int intParam(String name, int def) {
        String v = param(name);
        if (v == null) return def;
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** page number from "page", at least 1 */
    public int page() {
        return Math.max(1, intParam("page", 1));
    }

    public int pageSize(int def) {
        int size = intParam("pagesize", def);
        return size > 0 ? Math.min(size, 1000) : def;
    }

    /** the member whose access_key came with the request, or 0 */
    public int mid() {
        return store.midOfKey(query.get("access_key"));
    }

    static Map<String, String> parse(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.length() == 0) return map;
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
