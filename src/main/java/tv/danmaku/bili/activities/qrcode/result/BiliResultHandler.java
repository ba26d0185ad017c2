/*
 * Result handler that overrides only the title, setting it to the app's name and leaving
 * everything else to ResultHandler.
 */
package tv.danmaku.bili.activities.qrcode.result;

import android.app.Activity;

import tv.danmaku.bili.R;

public class BiliResultHandler  extends ResultHandler{

	BiliResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}
	
	@Override
	public int getDisplayTitle() {
		return R.string.bili;
	}

}
