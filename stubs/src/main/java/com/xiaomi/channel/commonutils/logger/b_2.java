/*
 * Stand-in for the push SDK's log-level switch (Xiaomi push SDK, an obfuscated class of
 * com.xiaomi.channel.commonutils.logger that the project imports as b_2 and calls as a(level)),
 * which no registry serves. a(level) takes an android.util.Log priority: SDK messages below it are
 * dropped.
 */
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

public class b_2 {
    private static volatile int sLevel = Log.VERBOSE;

    public static void a(int level) {
        sLevel = level;
    }

    /** Used by the stand-in SDK classes to ask whether a message of this priority is written. */
    public static boolean isLoggable(int priority) {
        return priority >= sLevel;
    }
}
