/*
 * Runs a small HTTP server on the loopback address at port 8181 that dispatches each request by
 * path to one of the three proxy handlers. start opens the server socket and launches a listener
 * thread, the listener accepts each connection and passes it to its own worker thread, and the
 * worker runs the shared HttpService on that connection. close interrupts the listener and closes
 * its socket so the blocked accept call returns. mRequestListenerThread is the only state, and
 * start is synchronized while close is not.
 */
package tv.danmaku.bili.activities.player.proxy;

import android.net.Uri;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

import tv.danmaku.android.util.DebugLog;

public class VideoProxyServer {

    /**
     * Query key shared by every handler's getProxyUrl and handle, so both sides must use this same
     * name.
     */
    public static final String HTTP_QUERY__REDIRECT = "redirect";
    public static final int SERVER_PORT = 8181;
    private static final String TAG ="VideoProxyServer";
    public static final Uri URI_ROOT = Uri.parse("http://127.0.0.1:" + SERVER_PORT);

    private RequestListenerThread mRequestListenerThread;

    /**
     * Does nothing while a listener exists, and if open fails, for example because the port is
     * already bound, the field is reset to null so a later call can retry.
     */
    public synchronized final void start() {
        if (mRequestListenerThread == null) {
            try {
                DebugLog.efmt(TAG, "start listener thread");
                mRequestListenerThread = new RequestListenerThread();
                mRequestListenerThread.open();
                // As a non-daemon thread the listener keeps the process alive until close stops
                // it.
                mRequestListenerThread.setDaemon(false);
                mRequestListenerThread.start();
            } catch (IOException e) {
                 DebugLog.printStackTrace(e);
                 mRequestListenerThread = null;
            }
        }
    }

    /**
     * Interrupting alone does not unblock ServerSocket.accept, so the socket is also closed, which
     * makes accept throw and ends the listener loop.
     */
    public final void close() {
        if (mRequestListenerThread != null) {
            mRequestListenerThread.interrupt();
            try {
                mRequestListenerThread.mServerSocket.close();
            } catch (IOException e) {
                DebugLog.printStackTrace(e);
            }
            mRequestListenerThread = null;
        }
    }

    private static class RequestListenerThread extends Thread {

        private ServerSocket mServerSocket;
        private HttpParams mParams;
        private HttpService mHttpService;

        public RequestListenerThread() {
        }

        public void open() throws IOException {
            mServerSocket = new ServerSocket(VideoProxyServer.SERVER_PORT, 0, InetAddress.getByName("127.0.0.1"));
            mParams = new BasicHttpParams();
            // These parameters are applied to every accepted connection through conn.bind: a 5000
            // ms read timeout, 8 KiB (8192-byte) socket buffers and TCP_NODELAY.
            mParams
                    .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
                    .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                    .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                    .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                    .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");

            // Set up the HTTP protocol processor
            BasicHttpProcessor httpproc = new BasicHttpProcessor();

            // register request handler
            HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
            // The registry matches each request URI against these wildcard patterns, for example
            // "/sina.mp4?redirect=..." goes to SinaMp4Handler.
            reqistry.register(SinaFlvHandler.HTTP__PATTERN, new SinaFlvHandler());
            reqistry.register(SinaMp4Handler.HTTP__PATTERN, new SinaMp4Handler());
            reqistry.register(SimpleFlvHandler.HTTP__PATTERN, new SimpleFlvHandler());

            // Set up the HTTP service
            mHttpService = new HttpService(httpproc, 
                    new NoConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());
            mHttpService.setParams(mParams);
            mHttpService.setHandlerResolver(reqistry);
        }

        @Override
        public void run() {
            DebugLog.ifmt(TAG, "Listening on port %d",
                    mServerSocket.getLocalPort());

            // Thread.interrupted also clears the flag, but a pending close normally ends the loop
            // through the accept exception instead.
            while (!Thread.interrupted()) {
                try {
                    // Set up HTTP connection
                    DebugLog.ifmt(TAG, "bind start");
                    // Blocks until a client connects, and once close has closed the socket it
                    // throws an IOException that breaks the loop.
                    Socket socket = mServerSocket.accept();
                    DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                    DebugLog.ifmt(TAG, "Incoming connection from %s",
                            socket.getInetAddress().toString());
                    conn.bind(socket, mParams);

                    // Start worker thread
                    Thread t = new WorkerThread(this.mHttpService, conn);
                    // Daemon workers do not keep the process alive, so in-flight transfers can be
                    // cut off at exit.
                    t.setDaemon(true);
                    t.start();
                } catch (InterruptedIOException ex) {
                    DebugLog.printStackTrace(ex);
                    break;
                } catch (IOException e) {
                    DebugLog.printStackTrace(e);
                    break;
                }
            }
        }
    }

    private static class WorkerThread extends Thread {

        private final HttpService mHttpService;
        private final HttpServerConnection mConn;

        public WorkerThread(final HttpService httpservice, final HttpServerConnection conn) {
            mHttpService = httpservice;
            mConn = conn;
        }

        @Override
        public void run() {
            DebugLog.ifmt(TAG, "New connection thread");
            HttpContext context = new BasicHttpContext(null);
            try {
                // Keeps serving until the connection closes, which under the no-reuse strategy
                // normally happens after one request.
                while (!Thread.interrupted() && this.mConn.isOpen()) {
                    this.mHttpService.handleRequest(this.mConn, context);
                }
            } catch (ConnectionClosedException ex) {
                DebugLog.w(TAG, "Client closed connection");
            } catch (IOException ex) {
                DebugLog.wfmt(TAG, "I/O error: %s", ex.getMessage());
            } catch (HttpException ex) {
                DebugLog.wfmt(TAG, "Unrecoverable HTTP protocol violation: %s", ex.getMessage());
            } finally {
                try {
                    // Runs on every exit path, whether the loop ends normally or by an exception,
                    // and shuts the socket down abruptly.
                    this.mConn.shutdown();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
