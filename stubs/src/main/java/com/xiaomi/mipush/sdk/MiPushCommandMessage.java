/*
 * Stand-in for the push SDK's command result (Xiaomi push SDK,
 * com.xiaomi.mipush.sdk.MiPushCommandMessage), which no registry serves. Result code 0 is success.
 */
package com.xiaomi.mipush.sdk;

public class MiPushCommandMessage {
    private final String mCommand;
    private final long mResultCode;

    MiPushCommandMessage(String command, long resultCode) {
        mCommand = command;
        mResultCode = resultCode;
    }

    public String getCommand() {
        return mCommand;
    }

    public long getResultCode() {
        return mResultCode;
    }
}
