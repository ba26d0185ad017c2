/*
 * Android service that hosts the remote-login HTTP server and tells bound clients where to reach
 * it. A start command builds the server once, on a port between 8080 and 9079, and starts it; a
 * stop command or destruction closes it. Bound clients get a binder whose getLoginUrl() combines
 * the device's IP with that port, which needs the server to have been created by a start command
 * first.
 */
package com.bilibili.tv.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.Formatter;

import com.bilibili.tv.server.HttpServer;
import com.bilibili.tv.server.RemoteLoginHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import tv.danmaku.android.util.DebugLog;

public class BLService extends Service {

    private static final String TAG = BLService.class.getSimpleName();

    private static final int DEFAULT_PORT = 8080;

    public static final String ACTION_START = "com.bilibili.action.START";
    public static final String ACTION_STOP = "com.bilibili.action.STOP";

    private HttpServer mServer;

    @Override
    public IBinder onBind(Intent intent) {
        // A new stub is made for each bind; its weak reference lets the service be collected,
        // after which getLoginUrl() returns null.
        return new Stub(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.i(TAG, "onStartCommand: " + startId);

        // A sticky restart delivers a null intent, which falls through to starting the server.
        final String action = intent == null ? null : intent.getAction();
        int mode = START_STICKY;
        if(ACTION_STOP.equals(action)){
            stopSelf();
            // NOT_STICKY keeps the system from recreating the service after this stop.
            mode = START_NOT_STICKY;
        }else{
            runHttpService();
        }

        return mode;
    }

    private void runHttpService() {
        if(mServer == null){
            initServer();
        }
        try {
            // Repeated start commands do nothing more while a listener exists, and a bind failure
            // is only logged.
            mServer.start();
        } catch (IOException e) {
            DebugLog.e(TAG, "IOE on http service runing:" + e.getMessage(), e);
        }
    }

    private void initServer(){
        // The port is 8080 plus 0 to 999, e.g. Math.random() = 0.5 gives 500 + 8080 = 8580; it is
        // picked once and reused by later start() calls.
        mServer = new HttpServer((int) (Math.random() * 1000) + DEFAULT_PORT);
        RemoteLoginHandler handler = new RemoteLoginHandler(getApplicationContext());
        mServer.registerHandler(handler.getPattern(), handler);
    }


    String getIpAddress(){
        // 获取wifi服务
        WifiManager man = (WifiManager) getSystemService(WIFI_SERVICE);
        // With Wi-Fi on, the DHCP-assigned address is formatted as dotted IPv4; otherwise the
        // first non-loopback interface address is used.
        if (man.isWifiEnabled()) {
            int ipAddress = man.getDhcpInfo().ipAddress;
            String ip = Formatter.formatIpAddress(ipAddress);
            return ip;
        }
        return getLocalIpAddress();
    }

    String getEncodedLoginUrl(){

        return "bili://login?ip=" + getIpAddress() + "&port=" + mServer.getPort();
    }

    static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback address in enumeration order, which may be
                    // IPv4 or IPv6, and null if there is none or on SocketException.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            return null;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing stops the listener and frees the port.
        stopHttpServcie();
    }

    private void stopHttpServcie(){
        if(mServer != null){
            try {
                DebugLog.w(TAG, "Stoping Http servcie");
                mServer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static class Stub extends IBLService.Stub {

        WeakReference<BLService> mService;

        public Stub(BLService service){
            mService = new WeakReference<>(service);
        }

        @Override
        public String getLoginUrl() throws RemoteException {
            BLService service = mService.get();
            return service == null ? null : service.getEncodedLoginUrl();
        }
    }

    public static Intent createStopIntent(Context context){
        Intent intent = new Intent(ACTION_STOP);
        intent.setClass(context.getApplicationContext(), BLService.class);
        return intent;
    }

    public static Intent createStartIntent(Context context){
        Intent intent = new Intent(ACTION_START);
        intent.setClass(context.getApplicationContext(), BLService.class);
        return intent;
    }
}
