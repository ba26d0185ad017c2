/*
 * Stand-in for the push SDK's log configuration (Xiaomi push SDK, com.xiaomi.mipush.sdk.Logger),
 * which no registry serves. The stand-in SDK writes its messages to the LoggerInterface set here,
 * filtered by the level of b_2; it keeps no log file, so disablePushFileLog only records the wish.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.channel.commonutils.logger.b_2;

public class Logger {
    private static volatile LoggerInterface sLogger;
    private static volatile boolean sFileLogDisabled;

    public static void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
    }

    public static void disablePushFileLog(Context context) {
        sFileLogDisabled = true;
    }

    static void log(int priority, String content) {
        LoggerInterface logger = sLogger;
        if (logger != null && b_2.isLoggable(priority))
            logger.log(content);
    }

    static void info(String content) {
        log(Log.INFO, content);
    }
}
