/*
 * Result handler that shows the app's name as its title and a fixed Chinese label instead of the
 * scanned text; the factory picks it for login links.
 */
package tv.danmaku.bili.activities.qrcode.result;

import android.app.Activity;

import tv.danmaku.bili.R;

public class BiliRemoteLoginResultHandler extends ResultHandler {
	
	BiliRemoteLoginResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getDisplayTitle() {
		return R.string.bili;
	}

	@Override
	public CharSequence getDisplayContents() {
		return "扫码登录";
	}
}
