/*
 * Maps an Android ImageFormat or PixelFormat integer to a readable name for display. Values not
 * listed become "Others" followed by the number. Both constant families share one switch, and the
 * compiler requires every case value in it to be distinct.
 */
package tv.danmaku.media;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;

import java.util.Locale;

public class SurfaceFormatHelper {
    public static String getSurfaceFormatName(int format) {
        // Every branch, including default, assigns a name, so null is never returned.
        String name = null;
        switch(format) {
        case ImageFormat.JPEG:
            name = "JPEG";
            break;
        case ImageFormat.NV16:
            name = "NV16 (YCbCr_422_SP)";
            break;
        case ImageFormat.NV21:
            name = "NV21 (YCbCr_420_SP)";
            break;
        case PixelFormat.RGB_565:
            name = "RGB_565";
            break;
        case PixelFormat.RGB_888:
            name = "RGB_888";
            break;
        case PixelFormat.RGBA_8888:
            name = "RGBA_8888";
            break;
        case PixelFormat.RGBX_8888:
            name = "RGBX_8888";
            break;
        case PixelFormat.RGBA_4444:
            name = "RGBA_4444";
            break;
        case PixelFormat.RGBA_5551:
            name = "RGBA_5551";
            break;
        case ImageFormat.YV12:
            name = "YV12";
            break;
        case ImageFormat.YUY2:
            name = "YUY2 (YCbCr_422_I)";
            break;
        case PixelFormat.UNKNOWN:
            name = "UNKNOWN";
            break;
        case PixelFormat.TRANSLUCENT:
            name = "TRANSLUCENT";
            break;
        case PixelFormat.TRANSPARENT:
            name = "TRANSPARENT";
            break;
        case PixelFormat.OPAQUE:
            name = "OPAQUE";
            break;
        case PixelFormat.A_8:
            name = "A_8";
            break;
        case PixelFormat.LA_88:
            name = "LA_88";
            break;
        case PixelFormat.RGB_332:
            name = "RGB_332";
            break;
        default:
            // An unlisted value such as 35 gives "Others 35". Locale.US keeps the digits ASCII
            // whatever the device locale is.
            name = String.format(Locale.US, "Others %d", format);
            break;
        }
        return name;
    }
}
