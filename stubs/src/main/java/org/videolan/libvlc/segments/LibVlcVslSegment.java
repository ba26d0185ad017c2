/*
 * Stand-in for the VLC engine's segment-list bundle keys (the app's libvlc fork,
 * org.videolan.libvlc.segments.LibVlcVslSegment), which no registry serves. Each value of segment
 * i goes under its own key, so one Bundle can carry every segment of an index.
 */
package org.videolan.libvlc.segments;

import java.util.Locale;

import android.os.Bundle;

public class LibVlcVslSegment {
    public static void putSegmentUrl(Bundle bundle, int segment, String url) {
        bundle.putString(key(segment, "url"), url);
    }

    public static void putDuration(Bundle bundle, int segment, int duration) {
        bundle.putInt(key(segment, "duration"), duration);
    }

    public static void putBytes(Bundle bundle, int segment, int bytes) {
        bundle.putInt(key(segment, "bytes"), bytes);
    }

    private static String key(int segment, String name) {
        return String.format(Locale.US, "segment[%d].%s", segment, name);
    }
}
