/*
 * Holds shared danmaku display settings as static fields: fixed constants for text sizes, comment
 * types, colours and durations, plus mutable values filled in by init. init reads integer
 * resources and the display metrics of the given Context and sets the fly duration, line height
 * factor, stroke width and shadow offsets. Until init runs, those mutable statics keep their
 * initial values, for example a fly duration of 0.
 */
package tv.danmaku.bili.view.danmaku;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.LongSparseArray;
import android.util.DisplayMetrics;

import tv.danmaku.android.ResourcesHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;

public class DanmakuConfig {

    private static final String TAG = "DanmakuConfig";

    public static final float GAP_HEIGHT_PER_LINE = 0.2f;

    public static final int ALPHA_VALUE_DEFAULT  = 184;
    public static final int ALPHA_VALUE_MAX      = 255;

    public static final int ALPHA_MASK_DEFAULT   = 0xB8000000;

    public static final int TEXT_SIZE_6          = 6;
    public static final int TEXT_SIZE_SMALL      = 18;
    public static final int TEXT_SIZE_MEDIUM     = 25;
    public static final int TEXT_SIZE_LARGE      = 36;

    public static final int COMMENT_TYPE_FLY_TO_LEFT   = 1;
    public static final int COMMENT_TYPE_BOTTOM        = 4;
    public static final int COMMENT_TYPE_TOP           = 5;
    public static final int COMMENT_TYPE_FLY_TO_RIGHT  = 6;
    public static final int COMMENT_TYPE_ABSOLUTE      = 7;
    public static final int COMMENT_TYPE_SCRIPT        = 8;

    public static final int COLOR_DEFAULT              = 0xFFFFFFFF;

    public static final int SHADOW_COLOR_DEFAULT       = 0xFF000000;

    public static final int  DEFAULT_FLY_DURATION_MILLIS    = 6000;
    public static final int  DEFAULT_STATIC_DURATION_MILLIS = 4000;
    public static final int  START_DISTANCE_RADIO           = 0;
    public static final int  MIN_TAKE_OFF_DURATION          = 2000;

    public static final int DEFULAT_GUEST_ID = 0;

    public static final LongSparseArray<Integer> sTextSizeToLineHeightCache = new LongSparseArray<>();

    public static float sLineHeightFactor;

    /**
     * Stays 0 until init runs, and is then set from the resource value, with 6000 ms passed as the
     * fallback.
     */
    public static long sFlyDuration = 0;

    public static float sDanmakuStrokenWidth = 3.0f;

    /**
     * init never sets this field, so it keeps 3.0 unless other code changes it.
     */
    public static float sDanmakuStrokenWidthScaled = 3.0f;

    public static float sProjectionOffsetX = 1.0f;

    public static float sProjectionOffsetY = 1.0f;

    public static int sProjectionAlpha = 230;

    public static int sStub_wdp = 0;

    public static int sStub_hdp = 0;

    public static final int DEFAULT_LARGE_CHARACTER_PER_COLUMN = 10;

    public static void init(Context context) {
        // Passes 0 as the fallback, so the device width and height stay 0 when the resources give
        // no value.
        sStub_wdp = ResourcesHelper.getInteger(context, R.integer.blc_device_wdp, 0);
        sStub_hdp = ResourcesHelper.getInteger(context, R.integer.blc_device_hdp, 0);
        DebugLog.ifmt(TAG, "====================");
        DebugLog.ifmt(TAG, "= w%ddp h%ddp", sStub_wdp, sStub_hdp);
        sFlyDuration = ResourcesHelper.getInteger(context, R.integer.config_danmaku_fly_duration,
                DEFAULT_FLY_DURATION_MILLIS);
        DebugLog.ifmt(TAG, "= fly duration %d", sFlyDuration);

        int largeCharacterPerColumn = ResourcesHelper.getInteger(
                context, R.integer.config_danmaku_large_character_per_column,
                DEFAULT_LARGE_CHARACTER_PER_COLUMN);
        DebugLog.ifmt(TAG, "= %d large character(number 36) per column", largeCharacterPerColumn);

        // Divides by the configured count and by 38; with the default of 10 this gives 1/380,
        // about 0.00263.
        sLineHeightFactor = 1.0f / largeCharacterPerColumn / 38.0f;
        Resources reosources = context.getResources();
        if (reosources != null) {
            DisplayMetrics dm = reosources.getDisplayMetrics();
            if (dm != null) {
                // Stroke width scales with screen density: density 3.0 gives 4.5 pixels. With no
                // resources or metrics, the earlier value stays.
                sDanmakuStrokenWidth = dm.density * 1.5f;

                // Screens at 400 dpi or above get a shadow offset of 2 on both axes, e.g. 480 dpi;
                // lower ones get 1.
                if (dm.densityDpi >= 400) {
                    sProjectionOffsetY = 2.0f;
                    sProjectionOffsetX = 2.0f;
                } else {
                    sProjectionOffsetY = 1.0f;
                    sProjectionOffsetX = 1.0f;
                }
            }
        }
        // Set back to 230 on every init, even if other code has changed it since.
        sProjectionAlpha = 230;
        DebugLog.ifmt(TAG, "====================");
    }
}
