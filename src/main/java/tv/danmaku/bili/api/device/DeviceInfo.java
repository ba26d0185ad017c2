/*
 * Collects build, telephony and display properties of the running device into one JSONObject keyed
 * by the DeviceDefine constants. getDeviceInfo builds a fresh object on every call from the
 * Context given at construction, and getVal reads a single key out of such an object. Null strings
 * from the telephony manager are turned into empty strings by translateNullValue before they are
 * stored.
 */
package tv.danmaku.bili.api.device;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONObject;

public class DeviceInfo {

    private Context mContext = null;

    public DeviceInfo(Context c) {
        mContext = c;
    }
    
    /**
     * Builds the whole device object on every call and returns the value for Key as text, so
     * numeric entries such as sdk come back converted to a string. A missing key or any failure
     * gives the empty string.
     */
    public String getVal(String Key) {
        String val = "";
        try {
            JSONObject obj = getDeviceInfo();
            val = obj.getString(Key);
        } catch (Exception e) {
        }
        
        return val;
    }

    /**
     * 获取手机信息
     */
    public JSONObject getDeviceInfo()
    {
        TelephonyManager telephonyMgr = (TelephonyManager) mContext.getSystemService(android.content.Context.TELEPHONY_SERVICE);  //获取电话管理器
        
        // Entries are added in order inside one try block, so an exception on any step skips the
        // remaining puts, and the partly filled object is still returned.
        JSONObject HeadInfo = new JSONObject();
        try {
            HeadInfo.put(DeviceDefine.BRAND, android.os.Build.BRAND);
            HeadInfo.put(DeviceDefine.MODEL, android.os.Build.MODEL);
            HeadInfo.put(DeviceDefine.SDK, android.os.Build.VERSION.SDK_INT);
            HeadInfo.put(DeviceDefine.RELEASE, android.os.Build.VERSION.RELEASE);
            HeadInfo.put(DeviceDefine.SOFTWAREVERSION, translateNullValue(telephonyMgr.getDeviceSoftwareVersion()));
            HeadInfo.put(DeviceDefine.LINE1NUMBER, translateNullValue(telephonyMgr.getLine1Number()));
            HeadInfo.put(DeviceDefine.NETWORKCOUNTRYISO, telephonyMgr.getNetworkCountryIso());
            HeadInfo.put(DeviceDefine.NETWORKOPERATOR, telephonyMgr.getNetworkOperator());
            //返回运营商
            HeadInfo.put(DeviceDefine.NETWORKOPERATORNAME, URLEncoder.encode(telephonyMgr.getNetworkOperatorName(), "UTF-8"));
            HeadInfo.put(DeviceDefine.NETWORKTYPE, String.valueOf(telephonyMgr.getNetworkType()));
            HeadInfo.put(DeviceDefine.PHONETYPE, String.valueOf(telephonyMgr.getPhoneType()));
            HeadInfo.put(DeviceDefine.SIMCOUNTRYISO, telephonyMgr.getSimCountryIso());
            HeadInfo.put(DeviceDefine.SIMOPERATOR, telephonyMgr.getSimOperator());
            HeadInfo.put(DeviceDefine.SIMOPERATORNAME, telephonyMgr.getSimOperatorName());
            HeadInfo.put(DeviceDefine.SIMSERIALNUMBER, translateNullValue(telephonyMgr.getSimSerialNumber()));
            // The SIM state is stored as text, matching NetworkType and PhoneType above.
            HeadInfo.put(DeviceDefine.SIMSTATE, telephonyMgr.getSimState() + "");
            HeadInfo.put(DeviceDefine.IMSI, translateNullValue(telephonyMgr.getSubscriberId()));
            HeadInfo.put(DeviceDefine.IMEI, translateNullValue(telephonyMgr.getDeviceId()));
            //SIM运营商名字
            String ProvidersName = null;
            // The subscriber id prefix picks the provider name. If getSubscriberId returns null,
            // the call throws and this inner catch sets UNKNOW. If no prefix matches, the name
            // stays null.
            try{
               if(telephonyMgr.getSubscriberId().startsWith("46000") || telephonyMgr.getSubscriberId().startsWith("46002"))  
                {  
                    ProvidersName = "CHINA_MOBILE";//中国移动
                }else if(telephonyMgr.getSubscriberId().startsWith("46001")){  
                        ProvidersName = "CHINA_UNICOM";//中国联通
                }else if(telephonyMgr.getSubscriberId().startsWith("46003")){  
                        ProvidersName = "CHINA_TELCOM";//中国电信
                }
           }
           catch (Exception e){
               ProvidersName = "UNKNOW";
           }
            HeadInfo.put(DeviceDefine.PROVIDERSNAME, ProvidersName);
            HeadInfo.put(DeviceDefine.VOICEMAILNUMBER, translateNullValue(telephonyMgr.getVoiceMailNumber()));
            // Display size is recorded only when display metrics are available.
            DisplayMetrics localDisplayMetrics = mContext.getResources().getDisplayMetrics();
            if (localDisplayMetrics != null) {
                int w = localDisplayMetrics.widthPixels;
                int h = localDisplayMetrics.heightPixels;
                // The short side goes first so the value does not depend on orientation: width
                // 1920, height 1080 and density 480 give 1080*1920*480.
                HeadInfo.put(DeviceDefine.DISPLAY,Math.min(w, h) + "*" + Math.max(w, h) + "*" + localDisplayMetrics.densityDpi);
            }
            
        } catch (Exception e) {
            Log.d("Device info",e.getMessage());
        }
        
        // The field count shows how far the puts got before any exception.
        Log.d("Device info","head fields:" + HeadInfo.length());
        return HeadInfo;
    }
    
    /**
     * 处理null值情况
     */
    private String translateNullValue(String str)
    {
    	// Null becomes the empty string; any other value, including an empty one, passes through
    	// unchanged.
    	if (str == null) {
    		str = "";
    	}
    	return str;
    }
}
