/*
 * Copies plain text to the system clipboard. It uses the content ClipboardManager with an
 * unlabelled ClipData when BuildHelper.isApi11_HoneyCombOrLater() is true, and the older text
 * ClipboardManager otherwise.
 */
package tv.danmaku.android;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

@TargetApi(11)
public class ClipboardHelper {
	
	public static void copy(Context context, String text) {
		if (BuildHelper.isApi11_HoneyCombOrLater()) {
			ClipboardManager clip = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setPrimaryClip(ClipData.newPlainText(null, text));
		} else {
			android.text.ClipboardManager clip = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setText(text);
		}
	}
}
