/*
 * Sets a view's next forward-focus target only on API 11 or later, where setNextFocusForwardId
 * exists; on older versions the call does nothing.
 */
package tv.danmaku.bili.activities.login;

import android.annotation.TargetApi;
import android.view.View;

import tv.danmaku.android.BuildHelper;

public class FocusCompat {

	/**
	 * 设置焦点顺序
	 * @param view	需要设置的View
	 * @param id	下一个能获得焦点的视图ID
	 */
    @TargetApi(11)
	public static void setNextFocusForwardId(View view, int id) {
        if (BuildHelper.isApi11_HoneyCombOrLater()) {
    		view.setNextFocusForwardId(id);
        }
	}
}
