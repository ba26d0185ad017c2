package tv.danmaku.android.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamHelper {

	/**
	 * Closes quietly; null is allowed.
	 */
	public static void closeStream(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
		}
	}

	/**
	 * The UTF-8 text of the stream, each line ended by '\n'; null when reading fails.
	 */
	public static String readStreamLineByLine(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
			return null;
		}
		return sb.toString();
	}
}
