/*
 * Answers device-class questions (screen density bucket, tablet size class, television) from the
 * application context's current resource configuration. The tablet checks compare the smallest
 * screen width in dp against 600 and 720 on API 13 and later. On API 9 through 12 they fall back
 * to the xlarge screen-layout bucket, and below API 9 they report false.
 */
package tv.danmaku.android.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.utility.R;

public final class DeviceHelper {
    public static final String DEVICE_DPI_LDPI = "ldpi";
    public static final String DEVICE_DPI_MDPI = "mdpi";
    public static final String DEVICE_DPI_HDPI = "hdpi";
    public static final String DEVICE_DPI_TVDPI = "tvdpi";
    public static final String DEVICE_DPI_XHDPI = "xhdpi";
    public static final String DEVICE_DPI_XXHDPI = "xxhdpi";
    public static final String DEVICE_DPI_XXXHDPI = "xxxhdpi";

    public static final int DEVICE_SW_TABLETS_10INCH_CLASS = 720;
    public static final int DEVICE_SW_TABLETS_7INCH_CLASS = 600;

    private Context mAppContext;

    public DeviceHelper(Context context) {
        // Keeps the application context rather than the context passed in, so the helper does not
        // hold on to the caller's context.
        mAppContext = context.getApplicationContext();
    }

    public String getDeviceDpi() {
        // Read from a string resource, so the result depends on which resource variant the system
        // selects for the device.
        return mAppContext.getString(R.string.blc_device_dpi);
    }

    public boolean isPhonebelt() {
        // True only for the 7-inch class: for example, smallestScreenWidthDp 600 passes the 600
        // check but fails the 720 one. Before API 13 both checks test the same xlarge condition,
        // so this is always false there.
        return !isTablet10InchOrAbove() && isTablet7InchOrAbove();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public boolean isTablet7InchOrAbove() {
        Configuration config = mAppContext.getResources().getConfiguration();
        return BuildHelper.isApi13_HoneyCombMr2OrLater() ? config.smallestScreenWidthDp >= DEVICE_SW_TABLETS_7INCH_CLASS
                : BuildHelper.isApi9_GingerBreadOrLater()
                        && (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public boolean isTablet10InchOrAbove() {
        Configuration config = mAppContext.getResources().getConfiguration();
        // Below API 13 this is the same xlarge test as the 7-inch check, so the two size classes
        // cannot be told apart.
        return BuildHelper.isApi13_HoneyCombMr2OrLater() ? config.smallestScreenWidthDp >= DEVICE_SW_TABLETS_10INCH_CLASS
                : BuildHelper.isApi9_GingerBreadOrLater()
                        && (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public boolean isTelevision() {
        Configuration config = mAppContext.getResources().getConfiguration();
        // Always false below API 13, whatever uiMode reports.
        return BuildHelper.isApi13_HoneyCombMr2OrLater()
                && (config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
