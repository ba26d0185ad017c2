/*
 * Stand-in for the player library's overlay pixel format codes (ijkplayer-java,
 * tv.danmaku.ijk.media.player.option.AvFourCC), which no registry serves. The values are the
 * little-endian FourCC of each format name, as SDL builds them.
 */
package tv.danmaku.ijk.media.player.option;

public final class AvFourCC {
    public static final int SDL_FCC_RV16 = fourcc('R', 'V', '1', '6');
    public static final int SDL_FCC_RV32 = fourcc('R', 'V', '3', '2');
    public static final int SDL_FCC_YV12 = fourcc('Y', 'V', '1', '2');

    private static int fourcc(char a, char b, char c, char d) {
        return a | (b << 8) | (c << 16) | (d << 24);
    }
}
