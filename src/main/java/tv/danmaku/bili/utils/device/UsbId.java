/*
 * Finds a device serial, first from the USB gadget sysfs file and then from system properties
 * tried in order. It caches the first value that is neither empty nor one repeated character;
 * property values are trimmed first.
 */
package tv.danmaku.bili.utils.device;

import java.io.File;

import tv.danmaku.bili.utils.MiscHelper;

public class UsbId {
	private static boolean isValidId(String id) {
		if (null == id || id.length() == 0)
			return false;

		char c = id.charAt(0);
		for (int i = 1; i < id.length(); i++) {
			if (c != id.charAt(i))
				return true;
		}
		return false;
	}

	private static String sUsbId = null;

	public static synchronized String getMyUsbId() {
		if (sUsbId != null)
			return sUsbId;

		String tmp;

		tmp = MiscHelper
				.fileGetLine(new File("/sys/class/android_usb/android0/iSerial"));
		if (isValidId(tmp)) {
			sUsbId = tmp;
			return sUsbId;
		}

		String[] keys = new String[] {
				"ro.serialno", "ro.boot.serialno", "",
				"gsm.baseband.imei", "gsm.sim.imei",
				"persist.radio.device.imei", "ro.aliyun.clouduuid", "ril.barcode" };

		for (String k : keys) {
			tmp = MiscHelper.getprop(k);
			if (tmp == null || tmp.length() == 0)
				continue;
			tmp = tmp.trim();
			if (isValidId(tmp)) {
				sUsbId = tmp;
				return sUsbId;
			}
		}
		// Nothing is cached on failure, so the next call probes again.
		return null;
	}

}
