/*
 * Provides small device and process helpers: system-property reads, ROM detection based on those
 * properties, a check of the current process name, lenient max and min over mixed arguments, and a
 * reader for the first line of a file.
 */
package tv.danmaku.bili.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class MiscHelper {
	/**
	 * Calls the platform's hidden SystemProperties.get through reflection and trims the result. A
	 * missing property or any failure yields "", so callers test the length.
	 */
	public static String getprop(String key) {
		String value = "";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String ret = (String)get.invoke(null, key);
			value = ret == null ? "" : ret.trim();
		} catch (Exception e) { }
		return value;
	}

	/**
	 * Reads /proc/<pid>/cmdline one byte at a time and returns true if it contains a colon, as in
	 * a process named "pkg:remote". A read failure leaves the buffer empty, which gives false.
	 */
	public static boolean isMeService() {
		boolean hasProcessSuffix = false;
		int pid = android.os.Process.myPid();
		StringBuffer sb = new StringBuffer();
		InputStream is = null;
		try {
			is = new FileInputStream("/proc/" + pid + "/" + "cmdline");
			int c;
			while ((c = is.read()) >= 0) sb.append((char)c);
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		if (sb.indexOf(":", 0) != -1) {
			hasProcessSuffix = true;
		}
		return hasProcessSuffix;
	}

	/**
	 * True whenever the property is non-empty after trimming.
	 */
	public static boolean isCyanogenMod() {
		String cmVersion = getprop("ro.cm.version");
		return (cmVersion.length() > 0);
	}

	public static boolean isMIUI() {
		String miuiVersionCode = getprop("ro.miui.ui.version.code");
		return (miuiVersionCode.length() > 0);
	}

	/**
	 * Only an exact "V6" matches, so "V6.1" or "v6" return false.
	 */
	public static boolean isMIUIV6() {
		String ver = getprop("ro.miui.ui.version.name");
		return ("V6".equals(ver));
	}

	/**
	 * Ignores arguments that are not Integer. For example, max(3, "x", 7) is 7, and a call with no
	 * Integer returns Integer.MIN_VALUE.
	 */
	public static int max(Object... a) {
		int max = Integer.MIN_VALUE;

		for (int i = 0; i < a.length; i++) {
			if (a[i] instanceof Integer) {
				Integer x = (Integer) a[i];

				if (x > max) {
					max = x;
				}
			}
		}
		
		return max;
	}
	
	/**
	 * Mirrors max. A call with no Integer argument returns Integer.MAX_VALUE.
	 */
	public static int min(Object... a) {
		int min = Integer.MAX_VALUE;
		
		for (int i = 0; i < a.length; i++) {
			if (a[i] instanceof Integer) {
				Integer x = (Integer) a[i];

				if (x < min) {
					min = x;
				}
			}
		}
		
		return min;
	}

	/**
	 * Returns the first line trimmed, or "" for an empty file or after a logged open or read
	 * error. The reader is closed before the stream.
	 */
	public static String fileGetLine(File file) {
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;

		try {
			inputStream = new FileInputStream(file.getAbsolutePath());
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = bufferedReader.readLine();
			
			return line != null ? line.trim() : "";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return "";
	}
}
