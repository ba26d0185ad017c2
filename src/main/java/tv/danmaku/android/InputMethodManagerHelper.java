/*
 * Shows or hides the soft keyboard for a view through the input method service, and does nothing
 * when that service is unavailable.
 */
package tv.danmaku.android;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodManagerHelper {
	public static void showSoftInput(Context context, View view, int flags) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, flags);
		}
	}
	
	public static void hideSoftInput(Context context, View view, int flags) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Hiding is keyed to the view's window token rather than to the view itself.
			imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
		}
	}
}
