/*
 * Stand-in for the push SDK's log sink (Xiaomi push SDK,
 * com.xiaomi.channel.commonutils.logger.LoggerInterface), which no registry serves.
 */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
