/*
 * Parses the "key : value" lines of /proc/cpuinfo into public fields, and answers whether the CPU
 * is ARMv6 or later and has VFP. parseCpuInfo reads the whole file once and closes it. Keys it
 * doesn't find leave their fields at -1 or an empty string.
 */
package tv.danmaku.android.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * The ARM fields of /proc/cpuinfo: implementer, part, architecture and features.
 */
public class CpuInfo {
	public int mCpuImplementer = -1;
	public int mCpuPart = -1;
	public String mProcessor = "";
	public String mCpuArchitecture = "";
	public String mFeatures = "";

	public static CpuInfo parseCpuInfo() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
		try {
			CpuInfo info = new CpuInfo();
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				// Lines without a colon, such as blank separators, are skipped.
				if (colon < 0)
					continue;
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (key.equalsIgnoreCase("CPU implementer")) {
					// Integer.decode accepts the hex form these fields use, e.g. "0x41" gives 65;
					// an unparsable value stores -1.
					info.mCpuImplementer = parseNumber(value);
				} else if (key.equalsIgnoreCase("CPU part")) {
					info.mCpuPart = parseNumber(value);
				} else if (key.equalsIgnoreCase("CPU architecture")) {
					info.mCpuArchitecture = value;
				} else if (key.equalsIgnoreCase("Features") || key.equalsIgnoreCase("flags")) {
					// Either key fills the same field, and a later matching line overwrites an
					// earlier one.
					info.mFeatures = value;
				} else if (key.equals("Processor") || key.equalsIgnoreCase("model name")) {
					if (info.mProcessor.length() == 0)
						info.mProcessor = value;
				}
			}
			return info;
		} finally {
			reader.close();
		}
	}

	private static int parseNumber(String value) {
		try {
			return Integer.decode(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * ARMv6 or later: "CPU architecture" 6 or more, or a processor named "ARMv6".
	 */
	public boolean hasArmv6() {
		if (mProcessor.toLowerCase(Locale.US).contains("armv6"))
			return true;
		// Keeps only the leading digits, e.g. "5TEJ" becomes "5" and "7" stays "7"; a value that
		// doesn't start with a digit is left whole, fails to parse, and gives false.
		String digits = mCpuArchitecture.replaceAll("^(\\d+).*$", "$1");
		try {
			return Integer.parseInt(digits) >= 6;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public boolean supportVfp() {
		// Any token starting with vfp counts, e.g. "vfpv3"; an empty features string yields one
		// empty token and false.
		for (String feature : mFeatures.split("\\s+")) {
			if (feature.startsWith("vfp"))
				return true;
		}
		return false;
	}
}
