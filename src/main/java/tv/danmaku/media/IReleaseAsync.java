/*
 * Single-method interface declaring releaseAsync, which takes no arguments and returns nothing.
 */
package tv.danmaku.media;

public interface IReleaseAsync {
    public void releaseAsync();
}
