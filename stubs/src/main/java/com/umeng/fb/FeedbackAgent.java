/*
 * Stand-in for the feedback SDK (Umeng feedback, com.umeng.fb.FeedbackAgent), which no registry
 * serves. The user info is kept for the process (the SDK keeps it across agents). There is no
 * feedback conversation screen: startFeedbackActivity hands a plain-text message carrying the
 * user info remarks to Android's send chooser, titled "Feedback".
 */
package com.umeng.fb;

import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
    private static UserInfo sUserInfo;

    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    public void setUserInfo(UserInfo userInfo) {
        synchronized (FeedbackAgent.class) {
            sUserInfo = userInfo;
        }
    }

    public UserInfo getUserInfo() {
        synchronized (FeedbackAgent.class) {
            return sUserInfo;
        }
    }

    public void startFeedbackActivity() {
        StringBuilder text = new StringBuilder();
        UserInfo userInfo = getUserInfo();
        Map<String, String> remark = userInfo == null ? null : userInfo.getRemark();
        if (remark != null) {
            for (Map.Entry<String, String> entry : remark.entrySet())
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(send, "Feedback");
        if (!(mContext instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(chooser);
    }
}
