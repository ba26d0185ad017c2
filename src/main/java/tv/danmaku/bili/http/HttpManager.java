/*
 * Supplies Apache HttpClient setup for the app: shared parameter sets, thread-safe connection
 * managers, and EasyHttpClient instances that get a persistent cookie store (when a Context is
 * given) and the "EasyCookie" cookie policy. The static fields are filled lazily by checkDefault,
 * which every createClient variant calls first, so callers never see null defaults. The static
 * execute helpers each build a fresh client on the shared default connection manager and pass the
 * request through to the matching EasyHttpClient method. The nested SOCKS5 socket factory lets a
 * client reach any host through a proxy, wrapping the tunnel in TLS for https.
 */
package tv.danmaku.bili.http;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.loopj.android.http.PersistentCookieStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpException;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {
   public final static String TAG = HttpManager.class.getName();
   public static HttpParams sDefaultParams;
   public static HttpParams sDefaultParams_iTouchLike;
   public static HttpParams sManualRedirectParams;
   public static ClientConnectionManager sDefaultClientManager;
   public static ClientConnectionManager sUnsafeClientManager;
   
   /**
    * Opens each connection through a SOCKS5 proxy: TCP to the proxy, method negotiation, optional
    * username/password login, then a CONNECT by domain name, so the target host is resolved by the
    * proxy rather than locally.
    */
   private static class Socks5SocketFactory implements SocketFactory {
      private String mAddr;
      private int mPort;
      private String mUser;
      private String mPass;
      /**
       * True for the factory registered under "https"; it makes connectSocket return a TLS socket
       * layered over the tunnel.
       */
      private boolean mSecure;

      public Socks5SocketFactory(String addr, int port, String user, String pass, boolean secure) {
		mAddr = addr;
		mPort = port;
		mUser = user;
		mPass = pass;
		mSecure = secure;
      }
      
      @Override
      public Socket createSocket() throws IOException {
         return new Socket();
      }

      @Override
      public boolean isSecure(Socket sock) throws IllegalArgumentException {
         return false;
      }

      @Override
      public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {
         sock.setTcpNoDelay(true);
         // The 15 s read timeout guards the handshake reads below and is separate from the
         // request's SoTimeout in params.
         sock.setSoTimeout(15000);
         
         SocketAddress addr = new InetSocketAddress(mAddr, mPort);
         // Connects to the proxy, not the target; the timeout comes from params, 10 s with
         // getDefaultParams.
         sock.connect(addr, HttpConnectionParams.getConnectionTimeout(params));
         InputStream is = sock.getInputStream();
         OutputStream os = sock.getOutputStream();

         // 520 bytes covers the largest message built here, the login request: 1 + 1 + 255 + 1 +
         // 255 = 513 bytes.
         byte[] data = new byte[512 + 8];
         int pos = 0;

         // greeting: offer "no auth" and "username/password"
         data[pos++] = 0x5;
         data[pos++] = 0x2;
         data[pos++] = 0x0;
         data[pos++] = 0x2;

         os.write(data, 0, pos);
         // The reply is version and chosen method; method 0 means no login, 2 means
         // username/password, anything else is refused.
         if (is.read(data, 0, 2) < 2) {
             sock.close();
             throw new IOException("SOCKS5 greeting reply too short");
         } else if (!(data[0] == 0x5 && (data[1] == 0x0 || data[1] == 0x2))) {
             sock.close();
             throw new IOException("SOCKS5 greeting rejected");
         } else if (data[1] == 0x2) {
             // proxy asked for username/password authentication
             if (mUser == null || mUser.length() == 0 || mPass == null || mPass.length() == 0) {
                 sock.close();
                 throw new IOException("SOCKS5 credentials required");
             }
             pos = 0;
             byte[] user = mUser.getBytes();
             byte[] pass = mPass.getBytes();
             // Each length goes into a single byte, so a name or password longer than 255 bytes
             // cannot be encoded.
             if (user.length > 0xff || pass.length > 0xff) {
                 sock.close();
                 throw new IOException("SOCKS5 credentials too long");
             }
             // Login subnegotiation version 1, then length-prefixed username and password.
             data[pos++] = 0x1;
             data[pos++] = (byte) (user.length & 0xff);
             System.arraycopy(user, 0, data, pos, user.length);
             pos += user.length;
             data[pos++] = (byte) (pass.length & 0xff);
             System.arraycopy(pass, 0, data, pos, pass.length);
             pos += pass.length;
             os.write(data, 0, pos);
             is.read(data, 0, 2);
             // A reply of version 1 with status 0 means the proxy accepted the credentials.
             if (data[0] != 0x1 || data[1] != 0x0) {
                 sock.close();
                 throw new IOException("SOCKS5 authentication failed");
             }
         }

         // CONNECT request with a domain name address
         pos = 0;
         // Header bytes: SOCKS version 5, command 1 (CONNECT), a reserved zero, and address type 3
         // (domain name).
         data[pos++] = 0x5;
         data[pos++] = 0x1;
         data[pos++] = 0x0;
         data[pos++] = 0x3;

         if (host == null || host.length() > 255) {
             sock.close();
             throw new IOException("SOCKS5 invalid target host");
         }
         byte[] _host = host.getBytes();
         data[pos++] = (byte) (_host.length & 0xff);
         System.arraycopy(_host, 0, data, pos, _host.length);
         pos += _host.length;
         // Port in network byte order; for 443 this writes 1 and 187 (1 * 256 + 187).
         data[pos++] = (byte) (port / 256);
         data[pos++] = (byte) (port % 256);

         os.write(data, 0, pos);
         // The fixed reply header is version, status, reserved and address type; status 0 means
         // the tunnel is open.
         if (is.read(data, 0, 4) < 4) {
             sock.close();
             throw new IOException("SOCKS5 connect reply too short");
         }

         if (!(data[0] == 0x5 && data[1] == 0x0)) {
             sock.close();
             throw new IOException("SOCKS5 connect rejected");
         }

         // skip the bound address and port in the reply
         int len = -1;
         // The bound address still sits in the stream and must be consumed before HTTP data flows:
         // type 1 is IPv4 (4 bytes plus 2 for the port), type 3 a length-prefixed name, type 4
         // IPv6 (16 plus 2). An unknown type leaves len at -1 and fails below.
         switch ((int) data[3] & 0xff) {
         case 1:
             len = is.read(data, 0, 4 + 2);
             break;
         case 3:
             len = is.read();
             if (len > 0) {
                 len = is.read(data, 0, len);
             }
             break;
         case 4:
             len = is.read(data, 0, 16 + 2);
             break;
         }
         if (len < 0) {
             sock.close();
             throw new IOException("SOCKS5 connect reply truncated");
         }
         // https goes on in TLS with the target host through the tunnel
         return mSecure ? SSLSocketFactory.getSocketFactory().createSocket(sock, host, port, true) : sock;
      }
   }

   public HttpManager() {
      checkDefault();
   }
   
   /**
    * Params are set before the managers because getDefaultManager and getUnsafeManager read
    * sDefaultParams; reversing the order would build the managers with null params.
    */
   private static void checkDefault(){
      if(sDefaultParams == null) {
         sDefaultParams = getDefaultParams(null);
      }
      
      if(sManualRedirectParams == null) {
         sManualRedirectParams = getManualRedirectParams(null);
      }
      
      if(sDefaultClientManager == null) {
         sDefaultClientManager = getDefaultManager();
      }
      
      if(sUnsafeClientManager == null) {
         sUnsafeClientManager = getUnsafeManager();
      }
   }
   
   /**
    * Returns a new object on each call, so changes made by one caller do not reach other parameter
    * sets.
    */
   public static HttpParams getDefaultParams(String userAgent){
      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
      // Skipping the stale-connection check saves a read per request; pooled connections closed by
      // the server surface as I/O errors instead.
      HttpConnectionParams.setStaleCheckingEnabled(params, false);
      HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);   // 10s
      HttpConnectionParams.setSoTimeout(params, 20 * 1000);   // 20s
      HttpConnectionParams.setSocketBufferSize(params, 8 * 1024);
      HttpClientParams.setRedirecting(params, true);
      HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);

      // Both null and the empty string fall back to the built-in user agent.
      if(TextUtils.isEmpty(userAgent)){
         HttpProtocolParams.setUserAgent(params, "Mozilla/5.0 BiliDroid/3.3.0");
      }else{
         HttpProtocolParams.setUserAgent(params, userAgent);
      }
      
      return params;
   }
   
   /**
    * Redirects are turned off so a 3xx response reaches the caller with its Location header
    * intact, as executeGetForRedirectLocation needs.
    */
   public static HttpParams getManualRedirectParams(String userAgent){
      HttpParams params = getDefaultParams(userAgent);
      HttpClientParams.setRedirecting(params, false);
      return params;
   }
   
   /**
    * A pooled, thread-safe manager for plain http on port 80 and https on 443 with the default SSL
    * socket factory.
    */
   public static ClientConnectionManager getDefaultManager(){
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
      ClientConnectionManager manager = new ThreadSafeClientConnManager(sDefaultParams, schemeRegistry);
      return manager;
   }
   
   /**
    * Builds a manager with the same http and https scheme setup as getDefaultManager; it is stored
    * in sUnsafeClientManager.
    */
   public static ClientConnectionManager getUnsafeManager(){
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
      ClientConnectionManager manager = new ThreadSafeClientConnManager(sDefaultParams, schemeRegistry);
      return manager;
   }
   
   /**
    * Each call creates a new connection pool, so connections are not shared between proxy clients.
    */
   public static ClientConnectionManager getSocks5Manager(String addr, int port, String user, String pass) {
           SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", new Socks5SocketFactory(addr, port, user, pass, false), 80));
           schemeRegistry.register(new Scheme("https", new Socks5SocketFactory(addr, port, user, pass, true), 443));
            ClientConnectionManager manager = new ThreadSafeClientConnManager(sDefaultParams, schemeRegistry);
            return manager;
    }
   
   /**
    * Uses fresh params instead of sDefaultParams so the custom user agent stays with this client.
    */
   public static EasyHttpClient createClient(Context context, String userAgent){
      checkDefault();
      return createClient(context, sDefaultClientManager, getDefaultParams(userAgent));
   }
   
   public static EasyHttpClient createClient(Context context){
      checkDefault();
      return createClient(context, sDefaultClientManager, sDefaultParams);
   }
   
   public static EasyHttpClient createClient(Context context, HttpParams params){
      checkDefault();
      return createClient(context, sDefaultClientManager, params);
   }
   
   /**
    * Every other createClient variant ends here, except the SOCKS5 one, which repeats the same
    * steps on its own manager.
    */
   public static EasyHttpClient createClient(Context context, ClientConnectionManager clientManager, HttpParams params){
      checkDefault();
      EasyHttpClient httpClient = new EasyHttpClient(clientManager, params);
      // With no Context the client keeps whatever cookie store it has by default, so cookies are
      // not persisted.
      if(context != null){
         PersistentCookieStore cookieStore = new PersistentCookieStore(context);
         httpClient.setCookieStore(cookieStore);   
      }
      
      // The spec must be registered before the policy name is set; otherwise the client cannot
      // resolve "EasyCookie" when it handles cookies.
      httpClient.getCookieSpecs().register("EasyCookie", new EasyCookieSpecFactory());
      httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "EasyCookie");
      
      return httpClient;
   }
   
   /**
    * Same wiring as the shared-manager path, but connections go through the given SOCKS5 proxy for
    * both http and https.
    */
   public static EasyHttpClient createClient(Context context, String addr, int port, String user, String pass) {
      checkDefault();
      ClientConnectionManager cm = getSocks5Manager(addr, port, user, pass);
      EasyHttpClient httpClient = new EasyHttpClient(cm, sDefaultParams);
      if(context != null){
         PersistentCookieStore cookieStore = new PersistentCookieStore(context);
         httpClient.setCookieStore(cookieStore);   
      }

      httpClient.getCookieSpecs().register("EasyCookie", new EasyCookieSpecFactory());
      httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "EasyCookie");
      
      return httpClient;
   }
   
   /**
    * Each static helper creates a new client, but all share the pool in sDefaultClientManager.
    */
   public static void executeForNothing(Context context, HttpRequestBase request) throws ClientProtocolException, IOException, HttpException {
      createClient(context).executeForNothing(request);
   }

   public static java.io.InputStream executeForContent(Context context, HttpRequestBase httpRequest) throws IOException, HttpException{
      // Long.MAX_VALUE is passed as the content limit, the largest value a long can hold.
      return executeForContent(context, httpRequest, Long.MAX_VALUE);
   }

   public static java.io.InputStream executeForContent(Context context, HttpRequestBase httpRequest, long limit) throws IOException, HttpException{
      // The null second argument is the cache saver, as in executeForString below.
      return createClient(context).executeForContent(httpRequest, null, limit);
   }
   
   public static String executeForString(Context context, HttpRequestBase httpRequest) throws IOException, HttpException {
      return createClient(context).executeForString(httpRequest, null);
   }
   
   public static JSONObject executeGetForJSONObject(Context context, HttpRequestBase httpRequest) throws IOException, HttpException, JSONException{
      // With a null cache saver no response is stored.
      return executeGetForJSONObject(context,httpRequest,null);
   }
   
   public static JSONObject executeGetForJSONObject(Context context, String url) throws IOException, HttpException, JSONException{
      return executeGetForJSONObject(context,url,null);
   }
   
   public static JSONObject executeGetForJSONObject(Context context, HttpRequestBase httpRequest, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException{
      return createClient(context).executeGetForJSONObject(httpRequest, cacheSaver);
   }
   
   public static JSONObject executeGetForJSONObject(Context context, String url, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException{
      return createClient(context).executeGetForJSONObject(url, cacheSaver);
   }
   
   public static JSONArray executeGetForJSONArray(Context context, String url) throws IOException, HttpException, JSONException{
      return executeGetForJSONArray(context,url, null);
   }

   public static JSONArray executeGetForJSONArray(Context context, String url, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException{
      return createClient(context).executeGetForJSONArray(url, cacheSaver);
   }
   
   
   public static JSONObject executeForJsAsJSONObject(Context context, HttpRequestBase httpRequst) throws IOException, HttpException, JSONException{
      return createClient(context).executeForJsAsJSONObject(httpRequst);
   }
   

   public static String executeGetForRedirectLocation(Context context, String url) throws IOException, HttpException {
      // Uses the redirect-disabled params so the Location of the first redirect can be read rather
      // than followed.
      return createClient(context, sManualRedirectParams).executeGetForRedirectLocation(url);
   }
   
   public static Drawable executeGetForDrawable(Context context, HttpRequestBase httpRequest) throws IOException, HttpException {
      return createClient(context).executeGetForDrawable(httpRequest);
   }
   
   public static Drawable executeGetForDrawable(Context context, String url) throws IOException, HttpException {
      // Wraps the URL in a plain GET and reuses the request-based path.
      return createClient(context).executeGetForDrawable(new HttpGet(url));
   }

}
