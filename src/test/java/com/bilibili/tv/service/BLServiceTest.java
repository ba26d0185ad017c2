package com.bilibili.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.danmaku.bili.BrowseTestSupport.settleUntil;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.api2.BLAClient;

/** J12: the TV's login screen shows a QR code of BLService's server; a phone's GET logs the TV in. */
@RunWith(RobolectricTestRunner.class)
public class BLServiceTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void freshClient() {
        // Drops the cached default client, so BLAClient.defaultClient builds a new one against
        // this test's application.
        ReflectionHelpers.setStaticField(BLAClient.class, "sInstance", null);
    }

    /**
     * Builds the address from the ip and port query parameters and asserts a 200 reply. It then
     * reads the whole body as one JSON object; the start-of-input delimiter makes Scanner return
     * everything up to the end.
     */
    private static JSONObject get(Uri tv, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + tv.getQueryParameter("ip") + ":"
                + tv.getQueryParameter("port") + path).openConnection();
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void phoneRequestLogsTheTvIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device: a TV, and a service process answering bindService
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.television", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", false);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the address lowest byte first: the bytes 7f 00 00 01 read in order as the
        // octets 127, 0, 0, 1.
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        Intent start = BLService.createStartIntent(app);
        // Passes flags 0 and start id 1, as for a first start.
        ServiceController<BLService> service = Robolectric.buildService(BLService.class, start)
                .create().startCommand(0, 1);
        // From here on, a bind to BLService receives the running instance's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLService.class), service.get().onBind(start));
        // as on a device, unbinding doesn't report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final ImageView qr = (ImageView) login.findViewById(R.id.qrcode);
        // Steps the main looper for up to 60 seconds until the QR view holds a bitmap drawable.
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return qr.getDrawable() instanceof BitmapDrawable;
            }
        }));
        Bitmap bm = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bm.getWidth() * bm.getHeight()];
        // Reads the ARGB pixels row by row, with a stride equal to the width, which is the layout
        // RGBLuminanceSource takes.
        bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), pixels)))).getText();
        Uri uri = Uri.parse(url);
        assertEquals("bili", uri.getScheme());
        assertEquals("login", uri.getHost());
        // The advertised address must be the DHCP one set above.
        assertEquals("127.0.0.1", uri.getQueryParameter("ip"));

        // the phone (logged in as bob) sends its token to the TV
        assertTrue(get(uri, "/bili/login?mid=1002&access_key=" + stub.store().tokenFor(1002)).getBoolean("result"));

        // A successful login finishes the login screen.
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        }));
        assertEquals("1002", BLAClient.defaultClient(app).loadToken().mMid);

        // the member is the one the key belongs to, whatever mid the request names
        get(uri, "/bili/login?mid=1001&access_key=" + stub.store().tokenFor(1003));
        // The request names mid 1001 but carries 1003's key, and 1003 is the member saved.
        assertEquals("1003", BLAClient.defaultClient(app).loadToken().mMid);
        service.destroy();
    }
}
