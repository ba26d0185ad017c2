package tv.danmaku.bili.utils;

import tv.danmaku.org.apache.commons.io.FileUtils;

/**
 * Byte counts as short readable text ("15 GB", "512 MB"), through commons-io.
 */
public class DisplaySizeHelper {

	public static String byteCountToDisplaySize(long size) {
		return FileUtils.byteCountToDisplaySize(size);
	}
}
