/*
 * Request handler that also reports the URI pattern it should serve.
 */
package com.bilibili.tv.server;

public interface HttpRequestHandler extends org.apache.http.protocol.HttpRequestHandler{
    /**
     * 匹配规则，支持 * ，如 a*b
     */
    String getPattern();
}
