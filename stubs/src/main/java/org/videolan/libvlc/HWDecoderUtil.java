/*
 * Stand-in for the VLC engine's hardware decoder chooser (old VLC-Android
 * org.videolan.libvlc.HWDecoderUtil), which no registry serves in this form. LuaHelper passes
 * getDecoderFromDevice().toString() to the scripts as sys_decoder_type. The stand-in knows no
 * per-device rules, so it answers from the platform: MediaCodec from API 16 on, OMX before.
 */
package org.videolan.libvlc;

import android.os.Build;

public class HWDecoderUtil {
    public enum Decoder {
        OMX, MEDIACODEC
    }

    public static Decoder getDecoderFromDevice() {
        return Build.VERSION.SDK_INT >= 16 ? Decoder.MEDIACODEC : Decoder.OMX;
    }
}
