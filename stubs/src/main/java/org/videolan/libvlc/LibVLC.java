/*
 * Stand-in for the VLC engine's Java entry class (old VLC-Android org.videolan.libvlc.LibVLC),
 * which no registry serves in this form. The project only synchronizes on the class (LibBili), so
 * the stand-in has no members.
 */
package org.videolan.libvlc;

public class LibVLC {
    private LibVLC() {
    }
}
