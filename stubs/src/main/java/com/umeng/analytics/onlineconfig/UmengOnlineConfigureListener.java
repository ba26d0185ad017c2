/*
 * Stand-in for the analytics SDK's online-config callback (Umeng analytics,
 * com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener), which no registry serves.
 */
package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
    void onDataReceived(JSONObject data);
}
