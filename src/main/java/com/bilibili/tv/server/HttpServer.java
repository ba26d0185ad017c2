/*
 * Runs a small blocking HTTP/1.1 server on one port and sends each request to a handler registered
 * by URI pattern. Handlers go into a shared registry; start() then builds an HttpService around
 * that registry and launches a listener thread that owns the server socket. The listener gives
 * each accepted connection its own daemon worker thread, which keeps serving requests on it until
 * the connection closes or fails. close() interrupts the listener and closes its socket, after
 * which start() can create a fresh listener on the same port.
 */
package com.bilibili.tv.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import tv.danmaku.android.util.DebugLog;

/**
 * 封装一个比较简单的 http server
 */
public class HttpServer implements Server {

    public static final int DEFAULT_PORT = 8080;

    private static final String TAG = "HttpServer";
    /**
     * Non-null only between a successful start() and close(); start() checks it so repeated calls
     * do not open a second socket.
     */
    private RequestListenerThread mListenerThread;
    /**
     * When null, the listener binds a plain ServerSocket; it must be set before start() to take
     * effect.
     */
    private SSLServerSocketFactory mSocketfactory;
    private int mPort;
    /**
     * Pattern-to-handler map handed to the HttpService as its resolver in start().
     */
    private HttpRequestHandlerRegistry mHandlerRegistry;

    public HttpServer() {
        this(DEFAULT_PORT);
    }

    public HttpServer(int port) {
        mPort = port;
        mHandlerRegistry = new HttpRequestHandlerRegistry();
    }

    /**
     * 注册一个处理逻辑
     */
    public void registerHandler(String pattern, org.apache.http.protocol.HttpRequestHandler handler){
        mHandlerRegistry.register(pattern, handler);
    }

    @Override
    public void close() throws IOException {
        // Nothing to do if never started or already closed; nulling the field lets a later start()
        // build a new listener.
        if(mListenerThread != null){
            // The overridden interrupt also closes the server socket, which ends accept(); worker
            // threads already serving connections keep running.
            mListenerThread.interrupt();
            mListenerThread = null;
        }
    }

    public void setSSLServerSocketFactory(SSLServerSocketFactory sf){
        mSocketfactory = sf;
    }

    @Override
    public void start() throws IOException{
        if(mListenerThread == null) {
            // Set up the HTTP protocol processor
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            // These interceptors fill in the Date, Server, Content-Length or Transfer-Encoding,
            // and Connection headers of each response.
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());

            // Set up the HTTP service
            HttpParams params = new BasicHttpParams();
            // The same params are bound to every accepted connection, so a client that stays idle
            // for 5000 ms gets a read timeout, which the worker catches as an IOException before
            // shutting the connection down.
            params
                    .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000) //连接的套接字的等待时间
                    .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024) // 套接字缓冲区的大小
                    .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false) //是否检查已过期连接
                    .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true) //是否使用 Nagle's 算法
                    .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1"); //服务器标识

            // The reuse strategy looks at each request and response to decide whether the
            // connection stays open for the next turn of the worker loop.
            HttpService httpService = new HttpService(
                    httpproc,
                    new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());
            httpService.setParams(params);
            httpService.setHandlerResolver(mHandlerRegistry);

            // The constructor binds the port, so an IOException here, such as a port already in
            // use, propagates from start() and leaves mListenerThread null.
            mListenerThread = new RequestListenerThread(mPort, httpService, mSocketfactory);
            mListenerThread.start();
        }
    }

    public int getPort(){
        return mPort;
    }


    /**
     * Owns the server socket and accepts connections until interrupted or until the socket fails.
     */
    static class RequestListenerThread extends Thread {

        private final ServerSocket serversocket;
        private final HttpService httpService;

        public RequestListenerThread(int port, final HttpService httpService, final SSLServerSocketFactory sf) throws IOException {
            // An SSL factory yields a TLS server socket on the same port; otherwise a plain socket
            // is bound.
            this.serversocket = sf != null ? sf.createServerSocket(port) : new ServerSocket(port);
            this.httpService = httpService;
        }

        @Override
        public void interrupt() {
            super.interrupt();
            // accept() does not react to interrupts, so the socket is closed to unblock it and free the port
            try {
                this.serversocket.close();
            } catch (IOException ignore) {
            }
        }

        @Override
        public void run() {
            DebugLog.i(TAG, "Listening on port " + this.serversocket.getLocalPort());
            // Once interrupt() has closed the socket, accept() throws a SocketException, and the
            // IOException branch turns that into a break.
            while (!Thread.interrupted()) {
                try {
                    // Set up HTTP connection
                    Socket socket = this.serversocket.accept();
                    DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                    DebugLog.i(TAG, "Incoming connection from " + socket.getInetAddress());
                    // bind applies the service params, including SO_TIMEOUT, to the accepted
                    // socket.
                    conn.bind(socket, this.httpService.getParams());

                    // Start worker thread
                    Thread t = new WorkerThread(this.httpService, conn);
                    t.setDaemon(true);
                    t.start();
                } catch (InterruptedIOException ex) {
                    break;
                } catch (IOException e) {
                    DebugLog.w(TAG, "I/O error initialising connection thread: " + e.getMessage());
                    break;
                }
            }
        }
    }

    /**
     * Serves every request that arrives on one connection, using a context of its own, then shuts
     * the connection down.
     */
    static class WorkerThread extends Thread {

        private final HttpService httpservice;
        private final HttpServerConnection conn;

        public WorkerThread(final HttpService httpservice, final HttpServerConnection conn) {
            this.httpservice = httpservice;
            this.conn = conn;
        }

        @Override
        public void run() {
            DebugLog.i(TAG, "New connection thread");
            HttpContext context = new BasicHttpContext(null);
            try {
                // Each handleRequest call reads one request, runs the matching handler and writes
                // the response; the loop stops once the reuse strategy has closed the connection.
                while (!Thread.interrupted() && this.conn.isOpen()) {
                    this.httpservice.handleRequest(this.conn, context);
                }
            } catch (ConnectionClosedException ex) {
                DebugLog.w(TAG, "Client closed connection");
            } catch (IOException ex) {
                DebugLog.w(TAG, "I/O error: " + ex.getMessage(), ex);
            } catch (HttpException ex) {
                DebugLog.w(TAG, "Unrecoverable HTTP protocol violation: " + ex.getMessage(), ex);
            } finally {
                try {
                    // Runs on every exit path, including a normal end of the loop, so the socket
                    // is always released.
                    this.conn.shutdown();
                } catch (IOException ignore) {
                }
            }
        }
    }

}
