/*
 * Stand-in for the player library's ffmpeg build, libijkffmpeg.so (it ships with the ijk player,
 * which no registry serves). This is Debian's libavformat under the name the app looks for in its
 * native library folder: the library is linked against libavformat, libavcodec and libavutil, so a
 * lookup of their API through it (VideoRemuxer's native remux dlopens it) finds Debian's functions.
 */
#include <libavformat/avformat.h>

/* the libavformat version this stand-in hands on */
unsigned ijkffmpeg_standin_avformat_version(void)
{
    return avformat_version();
}
