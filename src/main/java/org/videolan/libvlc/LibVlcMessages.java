/*
 * Three distinct integer codes, 1 to 3, label event, video-size-change and buffer-prepared
 * messages.
 */
package org.videolan.libvlc;

public class LibVlcMessages
{
    public static final int VLC_EVENT = 1;
    public static final int VLC_VIDEO_SIZE_CHANGED = 2;
    public static final int VLC_BUFFER_PREPARED = 3;
}
