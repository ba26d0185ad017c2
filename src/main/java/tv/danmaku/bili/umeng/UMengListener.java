/*
 * Holds a shared Umeng online-config listener. Whenever new config data arrives, it ignores the
 * payload and only marks BiliAvidBlackList dirty.
 */
package tv.danmaku.bili.umeng;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import org.json.JSONObject;

import tv.danmaku.bili.api.BiliAvidBlackList;

public class UMengListener {

    public static UmengOnlineConfigureListener sUmengOnlineConfigureListener = new UmengOnlineConfigureListener(){
        @Override
        public void onDataReceived(JSONObject arg0) {
            BiliAvidBlackList.setAvidBlackListDirty();
        }
        
    };
    
}
