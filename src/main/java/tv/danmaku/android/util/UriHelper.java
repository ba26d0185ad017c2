/*
 * Extracts the file extension from a URI string's last path segment.
 */
package tv.danmaku.android.util;

import android.net.Uri;
import android.text.TextUtils;

public class UriHelper {

	/**
	 * 取URI最后一段路径的扩展名；输入为空时原样返回
	 */
	public static String getUriFileExtension(String originalUri) {
		String extension = originalUri;
		if (!TextUtils.isEmpty(originalUri)) {
			Uri uri = Uri.parse(originalUri);
			String lastSegment = uri.getLastPathSegment();
			if (TextUtils.isEmpty(lastSegment)) {
				return null;
			}
			
			int extPos = lastSegment.lastIndexOf(".");
			if (extPos == -1 || extPos >= lastSegment.length()) {
				return null;
			}
			
			extension = lastSegment.substring(extPos + 1);
		}
		
		return extension;
	}
	
}
