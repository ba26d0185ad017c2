/*
 * Stand-in for the player library's native library loader hook (ijkplayer-java,
 * tv.danmaku.ijk.media.player.IjkLibLoader), which no registry serves.
 */
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
