/*
 * Parses a gift-code reply into its item and card strings; an empty card hands the JSON object to
 * BiliApi.raiseApiException.
 */
package tv.danmaku.bili.api;

import android.text.TextUtils;

import org.json.JSONObject;

import tv.danmaku.bili.api.exception.BiliApiException;

public class BiliGift {

	public String mItem;
	public String mCard;

	public void parseGiftGetCodeResponse(String jsonString) throws BiliApiException {
		final JSONObject jObject = BiliApi.checkApiResponse(jsonString);
		mItem = jObject.optString("item");
		mCard = jObject.optString("card");
		if (TextUtils.isEmpty(mCard)) {
			BiliApi.raiseApiException(jObject);
		}
	}


}
