/*
 * A closeable service that is started by start(), which may throw IOException.
 */
package com.bilibili.tv.server;

import java.io.Closeable;
import java.io.IOException;

public interface Server extends Closeable {

    void start() throws IOException;
}
