/*
 * Runs HttpManager and EasyHttpClient against an in-process JDK HTTP server bound to loopback on a
 * free port. The server starts before each test and stops after it. Its one handler picks the
 * reply by request path: the same JSON body gzip- or deflate-encoded, a 302 with no body, or a
 * 404. The tests use these replies to check body decoding, the cache saver, non-2xx handling and
 * redirect reporting.
 */
package tv.danmaku.bili.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The HTTP client the API code goes through, against a small local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EasyHttpClientTest {
    /**
     * Robolectric's application context, passed to every HttpManager call below.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Scheme, host and port of the running server; it is set only in startServer, so URLs are
     * built from it inside the tests.
     */
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port, and a backlog of 0 keeps the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                // Every encoded path serves this one body, so a decoded reply can be compared with
                // it exactly.
                byte[] json = "{\"code\":0,\"list\":[1,2,3]}".getBytes("UTF-8");
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                if (path.equals("/gzip")) {
                    GZIPOutputStream gz = new GZIPOutputStream(encoded);
                    gz.write(json);
                    // Closing the gzip stream writes its trailer; the buffer's size is only the
                    // full compressed length after this.
                    gz.close();
                    ex.getResponseHeaders().set("Content-Encoding", "gzip");
                } else if (path.equals("/deflate")) {
                    DeflaterOutputStream df = new DeflaterOutputStream(encoded);
                    df.write(json);
                    // Closing finishes the deflate stream before its size is used as the content
                    // length.
                    df.close();
                    ex.getResponseHeaders().set("Content-Encoding", "deflate");
                } else if (path.equals("/moved")) {
                    ex.getResponseHeaders().set("Location", "/gzip?from=moved");
                    // A length of -1 sends no body, so the 302 carries only its relative Location
                    // header.
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                    return;
                } else {
                    // Every other path, such as /missing, gets a 404 with a short plain body.
                    encoded.write("gone".getBytes("UTF-8"));
                    ex.sendResponseHeaders(404, encoded.size());
                    ex.getResponseBody().write(encoded.toByteArray());
                    ex.close();
                    return;
                }
                // Headers must be set before sendResponseHeaders; this one is read back through
                // the saver.
                ex.getResponseHeaders().set("X-List-Version", "7");
                // The content length is the encoded byte count, not the JSON length.
                ex.sendResponseHeaders(200, encoded.size());
                OutputStream out = ex.getResponseBody();
                out.write(encoded.toByteArray());
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void decodesCompressedBodiesAndFillsSaver() throws Exception {
        HttpCacheSaver saver = new HttpCacheSaver();
        // The saver overload records the decoded body text and the response headers.
        JSONObject gz = HttpManager.executeGetForJSONObject(context, base + "/gzip", saver);
        assertEquals(3, gz.getJSONArray("list").length());
        assertEquals("{\"code\":0,\"list\":[1,2,3]}", saver.mStringBuilder.toString());
        // The header was sent as X-List-Version but is read in lower case, so the saver's lookup
        // must ignore case.
        assertEquals("7", saver.getHeaderValue("x-list-version"));

        // Deflate goes through the overload that takes no saver.
        JSONObject df = HttpManager.executeGetForJSONObject(context, base + "/deflate");
        assertEquals(0, df.getInt("code"));
    }

    @Test
    public void statusOutside2xxThrows() throws Exception {
        try {
            // A 404 must raise HttpException instead of returning the body text.
            HttpManager.executeForString(context, new HttpGet(base + "/missing"));
            fail();
        } catch (HttpException expected) {
        }
    }

    @Test
    public void redirectLocationIsReportedNotFollowed() throws Exception {
        EasyHttpClient client = HttpManager.createClient(context);
        // The relative Location comes back resolved against base, and the 302 is not followed.
        assertEquals(base + "/gzip?from=moved", client.executeGetForRedirectLocation(base + "/moved"));
        // A 200 reply has no redirect, so the result is null.
        assertNull(client.executeGetForRedirectLocation(base + "/gzip"));
    }
}
