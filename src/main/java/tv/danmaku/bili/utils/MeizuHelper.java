/*
 * Detects devices by the MANUF_MEIZU vendor string and by build strings, and reads or writes
 * vendor-specific window and action-bar fields through reflection. Every reflective helper
 * swallows its failures and returns a default instead.
 */
package tv.danmaku.bili.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MeizuHelper {
	public static final String MANUF_MEIZU = "meizu";
	public static final String MODEL_M032 = "m032";
	public static final String MODEL_M031 = "m031";
	public static final String MODEL_M030 = "m030";
	public static final String MODEL_M040 = "m040";

    /**
     * True only when the manufacturer equals MANUF_MEIZU and the model equals MODEL_M040, both
     * ignoring case. An empty manufacturer or model gives false.
     */
    public static boolean isMX2() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (TextUtils.isEmpty(manufacturer) || TextUtils.isEmpty(model))
            return false;
        if (manufacturer.equalsIgnoreCase(MeizuHelper.MANUF_MEIZU) && model.equalsIgnoreCase(MeizuHelper.MODEL_M040))
            return true;
        return false;
    }

	public static boolean isMeizuDevice() {
		String manufacturer = android.os.Build.MANUFACTURER;
		if (TextUtils.isEmpty(manufacturer))
			return false;
		return manufacturer.equalsIgnoreCase(MANUF_MEIZU);
	}

    /**
     * Reads a public static int field of the given name through getField, so inherited public
     * fields also count. Any failure, such as a missing field, returns defVal.
     */
    public static int getMeizuFlag(Class<? extends WindowManager.LayoutParams> layoutParamsClass, String fieldName, int defVal) {
        int flag = defVal;
        try {
            Field field = layoutParamsClass.getField(fieldName);
            flag = field.getInt(null);
        } catch (Exception e) {
        }
        return flag;
    }

    public static int getMeizuFlagDarkStatusBarIcon(Class<? extends WindowManager.LayoutParams> layoutParamsClass) {
        return getMeizuFlag(layoutParamsClass, "MEIZU_FLAG_DARK_STATUS_BAR_ICON", -1);
    }

    /**
     * Reads the public instance field meizuFlags from lp's runtime class. A result of -1 also
     * means the field could not be read.
     */
    public static int getMeizuFlags(WindowManager.LayoutParams lp) {
        int meizuFlags = -1;
        try {
            Field meizuFlagsField = lp.getClass().getField("meizuFlags");
            meizuFlags = meizuFlagsField.getInt(lp);
        } catch (Exception e) {
        }
        return meizuFlags;
    }

    /**
     * Writes the field if it exists. Any failure is ignored and leaves lp unchanged.
     */
    public static void setMeizuFlags(WindowManager.LayoutParams lp, int meizuFlags) {
        try {
            Field meizuFlagsField = lp.getClass().getField("meizuFlags");
            meizuFlagsField.setAccessible(true);
            meizuFlagsField.setInt(lp, meizuFlags);
        } catch (Exception e) {
        }
    }

	/**
	 * Finds the platform "split_action_bar" view in the decor view and reads its public
	 * mSplitBackground field. Any exception, including one from a view that was not found, is
	 * printed and null is returned.
	 */
	public static Drawable getActionBarSplitBackground(Activity activity) {
		Drawable background = null;
		try {
			int splitBarId = activity.getResources().getIdentifier("split_action_bar", "id", "android");
			if (splitBarId < 0) {
				background = null;
			} else {
				View v = activity.getWindow().getDecorView().findViewById(splitBarId);
				Field fSplitbg = v.getClass().getField("mSplitBackground");
				background = (Drawable) fSplitbg.get(v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return background;
	}

    /**
     * Calls setSplitBackground on the same split bar view with the drawable loaded from resId.
     * Failures are printed and ignored.
     */
    public static void setSBBackground(Activity activity, int resId) {
        try {
            int splitBarId = activity.getResources().getIdentifier("split_action_bar", "id", "android");
            if (splitBarId >= 0) {
                View v = activity.getWindow().getDecorView().findViewById(splitBarId);
                Method method = v.getClass().getMethod("setSplitBackground", Drawable.class);
                method.invoke(v, activity.getResources().getDrawable(resId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls a static no-argument hasSmartBar method on Build through reflection. It returns false
     * when that method does not exist or the call fails.
     */
    public static boolean hasSmartBar()
    {
        boolean has = false;

        try {
            Method method = Build.class.getMethod("hasSmartBar");
            has = (Boolean)method.invoke(null);
        } catch (Exception e) {
        }

        return has;
    }

    private static final String FLYME_OS_4 = "Flyme_OS_4";
    /**
     * The match is case-sensitive and succeeds if either the fingerprint or the incremental
     * version contains the marker.
     */
    public static boolean isFlyme4() {
        return Build.FINGERPRINT.contains(FLYME_OS_4) || Build.VERSION.INCREMENTAL.contains(FLYME_OS_4);
    }
}
