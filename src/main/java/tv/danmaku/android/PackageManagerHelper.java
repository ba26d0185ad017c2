/*
 * Reads package, application and activity metadata through PackageManager and turns lookup
 * failures into fallback values instead of exceptions: null for objects and labels, -1 for
 * orientation and version code. Name-not-found errors in the info lookups are passed to
 * DebugLog.printStackTrace, while the version and permission helpers swallow them silently. The
 * activity label and orientation helpers build on getActivityInfo, getApplicationInfo builds on
 * getPackageInfo, and the version helpers read the calling app's own package.
 */
package tv.danmaku.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import tv.danmaku.android.util.DebugLog;

public class PackageManagerHelper {

	/**
	 * Returns null both when the package manager is missing and when the package is not installed,
	 * so callers cannot tell the two cases apart.
	 */
	public static PackageInfo getPackageInfo(Context context,
			String packageName, int flags) {
		PackageInfo pakageInfo = null;

		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			try {
				pakageInfo = packageManager.getPackageInfo(packageName, flags);
			} catch (PackageManager.NameNotFoundException e) {
				DebugLog.printStackTrace(e);
			}
		}
		return pakageInfo;
	}

	public static ApplicationInfo getApplicationInfo(Context context,
			String packageName) {
		PackageInfo pakageInfo = getPackageInfo(context, packageName, 0);
		return pakageInfo == null ? null : pakageInfo.applicationInfo;
	}

	/**
	 * Looks up the package directly rather than through getPackageInfo, and returns the
	 * application's display label as a String. It returns null if any step yields nothing or the
	 * package is unknown.
	 */
	public static String getAppLabel(Context context, String packageName) {
		String appName = null;

		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			try {
				PackageInfo pakageInfo = packageManager.getPackageInfo(
						packageName, 0);
				if (pakageInfo == null) {
					return appName;
				}

				ApplicationInfo appInfo = pakageInfo.applicationInfo;
				if (appInfo != null) {
					CharSequence label = appInfo.loadLabel(packageManager);
					if (label != null) {
						appName = label.toString();
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				DebugLog.printStackTrace(e);
			}
		}
		return appName;
	}

	public static ActivityInfo getActivityInfo(PackageManager packageManager,
			ComponentName componentName) {
		ActivityInfo actInfo = null;

		if (packageManager != null) {
			try {
				actInfo = packageManager.getActivityInfo(componentName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				DebugLog.printStackTrace(e);
			}
		}
		return actInfo;
	}

	public static String getActivityLabel(Context context,
			ComponentName componentName) {
		String activityName = null;

		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			ActivityInfo actInfo = getActivityInfo(packageManager,
					componentName);
			if (actInfo != null) {
				CharSequence label = actInfo.loadLabel(packageManager);
				if (label != null) {
					activityName = label.toString();
				}
			}
		}

		return activityName;
	}

	/**
	 * Returns the activity's declared screenOrientation from its manifest info, or -1 when the
	 * manager or the activity info is unavailable.
	 */
	public static int getActivitOrientation(Context context, ComponentName componentName) {
		int oritentation = -1;
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			ActivityInfo actInfo = getActivityInfo(packageManager,
					componentName);
			if (actInfo != null) {
				oritentation = actInfo.screenOrientation;
			}
		}

		return oritentation;
	}

	/**
	 * Reads the orientation declared for the activity's own component.
	 */
	public static int getActivitOrientation(Activity activity) {
		return getActivitOrientation(activity, activity.getComponentName());
	}

	public static List<ResolveInfo> queryIntentActivities(Context context,	Intent intent, int flags) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager == null ? null : packageManager.queryIntentActivities(intent, flags);
	}

	/**
	 * Reports the versionName of the running app's package, and stays null if the lookup throws
	 * NameNotFoundException.
	 */
	public static String getVersion(Context context) {
		String version = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			;
		}
		return version;
	}

	/**
	 * Uses the same lookup as getVersion but reads versionCode, returning -1 when the package
	 * cannot be found.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = -1;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			;
		}
		return versionCode;
	}

	/**
	 * Any exception from the permission check, and not only a denial, makes this return false.
	 */
	public static boolean isGrantedPermission(Context context, String permName) {
		boolean granted = false;
		try {
		    int permission = context.getPackageManager().checkPermission(permName, context.getPackageName());
		    if (permission == PackageManager.PERMISSION_GRANTED) {
		    	granted = true;
		    }
		}catch(Exception e){;}
		return granted;
	}
}
