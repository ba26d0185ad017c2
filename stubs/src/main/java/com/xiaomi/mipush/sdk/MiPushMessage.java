/*
 * Stand-in for the push SDK's pushed message (Xiaomi push SDK, com.xiaomi.mipush.sdk.MiPushMessage),
 * which no registry serves.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String mContent;

    MiPushMessage(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
