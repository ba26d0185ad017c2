package tv.danmaku.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Small operations on child views found by id; a missing child is skipped.
 */
public class ViewHelper {

	public static void setOnClickListener(View root, int id, View.OnClickListener listener) {
		View view = root.findViewById(id);
		if (view != null)
			view.setOnClickListener(listener);
	}

	public static void setVisibility(View root, int id, int visibility) {
		View view = root.findViewById(id);
		if (view != null)
			view.setVisibility(visibility);
	}

	/**
	 * Shows text, or the string emptyResId when text is empty.
	 */
	public static void setText(TextView textView, String text, int emptyResId) {
		if (textView == null)
			return;
		if (TextUtils.isEmpty(text)) {
			textView.setText(emptyResId);
		} else {
			textView.setText(text);
		}
	}
}
