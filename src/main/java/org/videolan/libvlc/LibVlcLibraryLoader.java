/*
 * Contract for loading the libVLC native library and the VlcLibIomx library; either load may throw
 * link or security errors.
 */
package org.videolan.libvlc;

import android.content.Context;

public interface LibVlcLibraryLoader
{
    void loadLibVlc(Context context) throws UnsatisfiedLinkError, SecurityException;
    void loadVlcLibIomx(Context context) throws UnsatisfiedLinkError, SecurityException;
}
