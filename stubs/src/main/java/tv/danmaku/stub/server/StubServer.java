/*
 * Stand-in for the product's web servers and the servers of the other sites the code names
 * (test/start harness only; the app reaches it through stubs/hosts, see README "Stand-ins").
 * Plain HTTP (port 80) and HTTPS (443, self-signed keystore from stubs/prepare.sh) with one
 * dispatcher by path, the `sign` check of signed API calls, gzip, byte ranges, and the live
 * comment TCP server (88). Ports: system properties bili.stub.http.port / https.port / live.port
 * (and http2.port, 8080 by default when HTTP is on 80).
 */
package tv.danmaku.stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
    public interface Handler {
        Resp handle(Req req) throws Exception;
    }

    private static class Route {
        final Pattern path;
        final boolean signed;
        final Handler handler;

        Route(String path, boolean signed, Handler handler) {
            this.path = Pattern.compile(path);
            this.signed = signed;
            this.handler = handler;
        }
    }

    public static final String KEYSTORE = "server.jks";
    public static final String KEYSTORE_PASSWORD = "stubpass";

    private final StubStore store;
    private final Map<String, Route> exact = new HashMap<String, Route>();
    private final List<Route> patterns = new ArrayList<Route>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private ExecutorService executor;
    private LiveCommentServer live;
    private String appKey = System.getProperty("bili.appkey");
    private String appSecret = System.getProperty("bili.appsecret");

    public StubServer(StubStore store) {
        this.store = store;
        ApiHandlers.register(this);
        AccountHandlers.register(this);
        CommentHandlers.register(this);
        MediaHandlers.register(this);
    }

    /** starts a server on the ports of the system properties (80, 443, 88 by default) */
    public static StubServer startDefault(StubStore store) throws IOException {
        StubServer s = new StubServer(store);
        s.start(Integer.getInteger("bili.stub.http.port", 80), Integer.getInteger("bili.stub.https.port", 443),
                Integer.getInteger("bili.stub.live.port", 88));
        return s;
    }

    public StubStore store() {
        return store;
    }

    public LiveCommentServer live() {
        return live;
    }

    /** the secret `sign` is checked with (default: system property bili.appsecret) */
    public void setAppSecret(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /** exact path, or a regex when it starts with '^'; signed routes must carry a valid sign */
    public void route(String path, boolean signed, Handler h) {
        Route r = new Route(path.startsWith("^") ? path : Pattern.quote(path), signed, h);
        if (path.startsWith("^")) patterns.add(r);
        else exact.put(path, r);
    }

    /** each port < 0 is skipped; 0 picks a free one (see ports()) */
    public synchronized void start(int httpPort, int httpsPort, int livePort) throws IOException {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        if (httpPort >= 0) {
            listen(HttpServer.create(new InetSocketAddress(httpPort), 50));
            // the diagnostics host of PingTestActivity listens on 8080
            int extra = Integer.getInteger("bili.stub.http2.port", httpPort == 80 ? 8080 : -1);
            if (extra >= 0) listen(HttpServer.create(new InetSocketAddress(extra), 50));
        }
        if (httpsPort >= 0) {
            SSLContext ssl = sslContext();
            if (ssl != null) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                listen(https);
            } else {
                System.err.println("StubServer: no " + KEYSTORE + " in bili.stub.data, HTTPS off");
            }
        }
        if (livePort >= 0) {
            live = new LiveCommentServer(store);
            live.start(livePort);
        }
    }

    /** the bound ports: http, https (or -1), live (or -1) */
    public int[] ports() {
        int[] p = {-1, -1, -1};
        for (HttpServer s : servers) if (s instanceof HttpsServer || p[0] < 0) p[s instanceof HttpsServer ? 1 : 0] = s.getAddress().getPort();
        if (live != null) p[2] = live.port();
        return p;
    }

    public synchronized void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        if (live != null) live.stop();
        live = null;
        if (executor != null) executor.shutdownNow();
    }

    private void listen(HttpServer server) {
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    private SSLContext sslContext() throws IOException {
        File ks = store.dataDir == null ? null : new File(store.dataDir, KEYSTORE);
        if (ks == null || !ks.isFile()) return null;
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(ks);
            try {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException("keystore " + ks + ": " + e, e);
        }
    }

    // ---- dispatch ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Resp resp;
        Req req = null;
        try {
            req = new Req(ex, store);
            resp = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.status(500, String.valueOf(e));
        }
        try {
            send(ex, req, resp);
        } finally {
            ex.close();
        }
    }

    Resp dispatch(Req req) throws Exception {
        Route route = exact.get(req.path);
        if (route == null) {
            for (Route r : patterns) {
                if (r.path.matcher(req.path).matches()) {
                    route = r;
                    break;
                }
            }
        }
        if (route == null) return Resp.status(404, "not found: " + req.host + req.path);
        if (route.signed || req.query.containsKey("sign")) {
            String problem = checkSign(req);
            if (problem != null) return Resp.error(-3, problem);
        }
        synchronized (store) {
            return route.handler.handle(req);
        }
    }

    /** null when the query's sign is right: md5(sorted encoded query without sign + secret) */
    String checkSign(Req req) throws Exception {
        String sign = req.query.get("sign");
        if (sign == null) return "API sign missing";
        if (appSecret == null) return "API sign error: no secret configured";
        if (appKey != null && !appKey.equals(req.query.get("appkey"))) return "invalid appkey";
        TreeMap<String, String> sorted = new TreeMap<String, String>(req.query);
        sorted.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        sb.append(appSecret);
        return md5Hex(sb.toString().getBytes("UTF-8")).equals(sign) ? null : "API sign error";
    }

    static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
                .replace("!", "%21").replace("(", "%28").replace(")", "%29").replace("'", "%27");
    }

    public static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private void send(HttpExchange ex, Req req, Resp resp) throws IOException {
        Headers h = ex.getResponseHeaders();
        for (Map.Entry<String, String> e : resp.headers.entrySet()) h.set(e.getKey(), e.getValue());
        h.set("Content-Type", resp.type);
        boolean head = req != null && "HEAD".equals(req.method);
        long total = resp.file != null ? resp.file.length() : resp.body.length;
        long start = 0, end = total - 1;
        int status = resp.status;
        String range = req == null ? null : req.header("Range");
        if (status == 200 && range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
                if (m.group(1).length() == 0) {
                    start = Math.max(0, total - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (m.group(2).length() > 0) end = Math.min(end, Long.parseLong(m.group(2)));
                }
                if (start >= total || start > end) {
                    h.set("Content-Range", "bytes */" + total);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                h.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
            }
        }
        h.set("Accept-Ranges", "bytes");
        byte[] body = resp.body;
        String enc = req == null ? null : req.header("Accept-Encoding");
        if (resp.file == null && status == 200 && enc != null && enc.contains("gzip") && body.length > 0
                && (resp.type.contains("json") || resp.type.contains("xml") || resp.type.startsWith("text/"))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(body);
            gz.close();
            body = bos.toByteArray();
            h.set("Content-Encoding", "gzip");
            start = 0;
            end = body.length - 1;
        }
        long length = end - start + 1;
        if (head) {
            h.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length == 0) return;
        OutputStream out = ex.getResponseBody();
        if (resp.file != null) {
            RandomAccessFile f = new RandomAccessFile(resp.file, "r");
            try {
                f.seek(start);
                byte[] buf = new byte[16384];
                long left = length;
                while (left > 0) {
                    int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                    if (resp.bytesPerSecond > 0) {
                        out.flush();
                        try {
                            Thread.sleep(n * 1000L / resp.bytesPerSecond);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            } finally {
                f.close();
            }
        } else {
            out.write(body, (int) start, (int) length);
        }
        out.close();
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }
}
