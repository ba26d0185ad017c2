/*
 * Locks and restores an activity's screen orientation, with one path for API 18 and later and
 * another for older releases. On API 18+, locking requests SCREEN_ORIENTATION_LOCKED and unlocking
 * restores the orientation the activity declares. On older releases, locking turns a
 * sensor-landscape request into a fixed landscape or reverse-landscape request matching the
 * current rotation. Unlocking there recomputes the request from the force-landscape and sensor
 * preferences. The instance hooks re-apply that computation on create and resume only when
 * mRespectOrientation is false.
 */
package tv.danmaku.bili;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.Surface;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.PackageManagerHelper;
import tv.danmaku.android.WindowManagerHelper;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.ForceLandscapePrefBinder;
import tv.danmaku.bili.activities.preferences.binders.ScreenOrientationSensorPrefBinder;

public final class OrientationHelper {
    
    /**
     * Public and mutable; while it stays true, onActivityCreated and onActivityResume do nothing.
     */
    public boolean mRespectOrientation = true;

    public final static boolean ENABLE_VERBOSE = MainApp.DEBUG_OFF;
    
    public static void lockOrientation(Activity activity) {
        if (BuildHelper.isApi18_JellyBeanMr2OrLater()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            int requestedOrientationLast = activity.getRequestedOrientation();
            int rotation = WindowManagerHelper.getRotation(activity);
            int newRequestedOrientation = requestedOrientationLast;
            // Only SENSOR_LANDSCAPE is converted; any other request keeps its value and no call is
            // made. Example: rotation 270 gives REVERSE_LANDSCAPE, while rotation 90 (or any
            // other) gives LANDSCAPE.
            switch (requestedOrientationLast) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: {
                switch (rotation) {
                case Surface.ROTATION_270:
                    newRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    newRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                }
            }
            break;
            default:
                break;
            }
            if (requestedOrientationLast != newRequestedOrientation) {
                activity.setRequestedOrientation(newRequestedOrientation);
            }
        }
    }
    
    public static void unlockOrientation(Activity activity) {
        applyOrientation(activity);
    }

    private static void applyOrientation(Activity activity) {
        int requestedOrientation = activity.getRequestedOrientation();
        int activityOrientation = PackageManagerHelper.getActivitOrientation(activity);
        if (BuildHelper.isApi18_JellyBeanMr2OrLater()) {
            // On API 18+ the preferences are ignored and the declared orientation is restored
            // directly.
            activity.setRequestedOrientation(activityOrientation);
        } else {
            SharedPreferences preferences = BiliPreferences.getDefaultSharedPreferences(activity);
            boolean prefForceLandscape = ForceLandscapePrefBinder.getPrefValue(activity, preferences);
            boolean prefScreenOrientationSensor = ScreenOrientationSensorPrefBinder.getPrefValue(activity, preferences);
            int newRequestedOrientation = requestedOrientation;
            // Force-landscape wins: with sensor on it gives SENSOR_LANDSCAPE, otherwise fixed
            // LANDSCAPE. Without force-landscape, sensor on gives SENSOR_LANDSCAPE for a
            // landscape-declared activity and SENSOR for any other; sensor off restores the
            // declared orientation.
            if (prefForceLandscape) {
                if (prefScreenOrientationSensor) {
                    newRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                } else {
                    newRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            } else {
                if (prefScreenOrientationSensor) {
                    switch (activityOrientation) {
                    default:
                        newRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        newRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; // stay landscape, follow sensor
                        break;
                    }
                } else {
                    newRequestedOrientation = activityOrientation; // same with activity
                }
            }
            // Only changes the request when it differs, avoiding a redundant
            // setRequestedOrientation call.
            if (newRequestedOrientation != requestedOrientation) {
                activity.setRequestedOrientation(newRequestedOrientation);
            }
        }
    }
    
    public void onActivityCreated(Activity activity) {
        if (!mRespectOrientation) {
            applyOrientation(activity);
        }
    }
    
    public void onActivityResume(Activity activity) {
        if (!mRespectOrientation) {
            applyOrientation(activity);
        }
    }
    
    /**
     * Uses the same rotation mapping as the pre-API-18 lock path but only reports it, on any API
     * level. Example: a SENSOR_LANDSCAPE request at ROTATION_270 reports REVERSE_LANDSCAPE, and
     * any non-sensor request is returned unchanged.
     */
    public static int getCurrentRealOrientation(Activity activity) {
        int requestedOrientationLast = activity.getRequestedOrientation();
        int rotation = WindowManagerHelper.getRotation(activity);
        int realOrientation = requestedOrientationLast;
        switch (requestedOrientationLast) {
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            switch (rotation) {
            case Surface.ROTATION_270:
                realOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                realOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            }
            break;
        default:
            break;
        }
        return realOrientation;
    }
}
