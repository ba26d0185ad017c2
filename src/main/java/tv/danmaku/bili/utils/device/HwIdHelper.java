/*
 * Builds a scrambled hardware identifier from up to four device sources and reports it. getHwId
 * joins the Wi-Fi MAC, the Bluetooth address property, the MMC id and the USB id as lowercase
 * fields separated by '|', then XORs the bytes in a chain and Base64-encodes them. reportHwId
 * sends that value to an analytics event and an HTTP endpoint, falling back to ANDROID_ID when no
 * field was found. The Wi-Fi, MMC and USB lookups are cached in static fields behind synchronized
 * getters.
 */
package tv.danmaku.bili.utils.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.MiscHelper;

@SuppressLint("DefaultLocale")
public class HwIdHelper {

    /**
     * Cached Wi-Fi MAC address.
     */
    private static String sWifiMac = null;

    /**
     * Tries the system property first and the connected Wi-Fi info second. Any non-null value is
     * cached, including an empty property value. So when the property is empty and ctx is null,
     * the empty string is kept and Wi-Fi is never queried on later calls. Exceptions return
     * whatever is cached, possibly null.
     */
    private static synchronized String getWifiMacAddr(Context ctx) {

        try {
            if (sWifiMac != null)
                return sWifiMac;
                
		    /* try the wifi mac system property first.*/
            sWifiMac = MiscHelper.getprop("wlan.lge.wifimac");
            if (sWifiMac.length() > 0) {
                return sWifiMac;
            }
		
            if (ctx == null) {
                return sWifiMac;
            }

            WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifiMan == null) {
                return sWifiMac;
            }
             
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (wifiInfo == null) {
                return sWifiMac;
            }

            sWifiMac = wifiInfo.getMacAddress();

            return sWifiMac;

        } catch (Exception e) {

           return sWifiMac;
        }
    }

    private static String sMmcId = null;

    /**
     * MmcId returns an empty string rather than null when nothing is found, so that result stays
     * cached too.
     */
    private static synchronized String getMmcId() {
        if (sMmcId != null)
            return sMmcId;

        sMmcId = MmcId.getMyMmmcId();

        return sMmcId;
    }

    private static String sUsbId = null;

    /**
     * Only a non-null id is cached; when UsbId finds nothing, each call repeats its probes.
     */
    private static synchronized String getUsbId() {

        if (sUsbId != null)
            return sUsbId;

        sUsbId = UsbId.getMyUsbId();

        return sUsbId;
    }

    /**
     * Accepts only 12 characters that are not all the same, so "000000000000" is rejected; no hex
     * check is made.
     */
    private static boolean isValidMac(String id) {
        if (null == id || id.length() != 12)
            return false;

        char c = id.charAt(0);
        for (int i = 1; i < id.length(); i++) {
            if (c != id.charAt(i))
                return true;
        }
        return false;
    }

    public static String getHwId(Context ctx) {

        StringBuffer id = new StringBuffer();
        String mac = null;
        mac = getWifiMacAddr(ctx);
        if (mac != null) {
            mac = mac.replaceAll("", "").toLowerCase();
            // An invalid MAC leaves the field empty, but its separator is still appended so field
            // positions stay fixed.
            if (isValidMac(mac))
                id.append(mac);
        }
        id.append('|');
	    /* Bluetooth mac address. */
        mac = MiscHelper.getprop("persist.service.bdroid.bdaddr");
        if (mac.length() > 0) {
            mac = mac.replaceAll("", "").toLowerCase();
            if (isValidMac(mac))
                id.append(mac);
        }

	    /* MMC ID */
        id.append('|');
        String deviceID = null;
        deviceID = getMmcId();
        if (deviceID != null)
            id.append(deviceID.toLowerCase());

	    /* USB ID */
        id.append('|');
        deviceID = getUsbId();
        if (deviceID != null)
            id.append(deviceID.toLowerCase());

        // With all four fields empty the string is "|||" (length 3) and is returned unscrambled;
        // reportHwId detects this by length.
        if (id.length() < 4)
            return id.toString();

	    /* scramble the bytes with a chained XOR before encoding. */
        byte[] b = id.toString().getBytes();
        // XORs the first byte with the length, then each byte with the previous, already scrambled
        // byte. Example for "ab" (0x61, 0x62), length 2: b[0] = 0x61^0x02 = 0x63, and b[1] =
        // 0x62^0x63 = 0x01.
        b[0] ^= (byte)(b.length & 0xFF);
        for (int i = 1; i < b.length; i++)
        {
            b[i] ^= b[i - 1];
            b[i] &= 0xFF;
        }
        String ret = null;
        try {
            // Flag 0 is Base64.DEFAULT, which inserts line breaks and a trailing newline. If
            // encoding fails, the unscrambled string is returned.
            ret = new String(Base64.encode(b, 0));
        } catch (Exception e) {
            ret = id.toString();
        }
        
        return ret;
    }

    private static void reportHwId_UMeng(Context ctx, String hwid) {
        UMeng.feedEvent_HwId(ctx, hwid.toString());
    }

    private static void reportHwIdFailed_UMeng(Context ctx) {
        UMeng.feedEvent_HwIdFailed(ctx);
    }

    /**
     * Appends URL-encoded parameters to uriAPI, which must already end with '?' or '&'. Each
     * parameter, the last included, is followed by '&'. If encoding throws, the partly built
     * string is returned.
     */
    public static String buildUpContent(String uriAPI, String hwid) {
        String appType = "2";
        String actionname = "hwid_diagnostics";
        String appVersion = "BiliDroid/3.3.0";

        StringBuffer buildContent = new StringBuffer();

        buildContent.setLength(0);
        buildContent.append(uriAPI);
        try{
            buildContent.append("type="+java.net.URLEncoder.encode(appType, "utf-8")+"&");
            buildContent.append(""+java.net.URLEncoder.encode(appVersion, "utf-8")+"&");
            buildContent.append("actionname="+java.net.URLEncoder.encode(actionname, "utf-8")+"&");
            buildContent.append("hwid="+java.net.URLEncoder.encode(hwid, "utf-8")+"&");
        }catch(Exception e){
            e.printStackTrace();
        }
        return buildContent.toString();
    }

    /**
     * Performs a blocking GET on the calling thread and returns true only for status 200. Protocol
     * and I/O errors give false. The connection manager is shut down in finally either way.
     */
    private static boolean reportHwId_Bili(String hwid) {
        boolean ret = false;
        String url_api = "https://infoc.example/get?";
        String url_report = buildUpContent(url_api, hwid);
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(url_report);
        HttpResponse response = null;
        try {
            response = client.execute(request);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } finally {
            client.getConnectionManager().shutdown();
        }

        if (response != null) {
            StatusLine status = response.getStatusLine();
            if (status != null && status.getStatusCode() == HttpStatus.SC_OK) {
                ret = true;
            }
        }
        return ret;
    }

	/**
	 * A result longer than 3 characters can only be the scrambled id, so it goes to the success
	 * event. Otherwise a failure event is sent and ANDROID_ID replaces the id if it can be read.
	 * The value is then sent over the network with its result ignored, so call this off the main
	 * thread. Any exception is printed and swallowed.
	 */
	public static void reportHwId(Context ctx) {

        try {
            String hwid = HwIdHelper.getHwId(ctx);
	        if (hwid.length() > 3) {
                reportHwId_UMeng(ctx, hwid);
	        } else {
                reportHwIdFailed_UMeng(ctx);
		        try {
                    hwid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                }
            }

            reportHwId_Bili(hwid);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

}
