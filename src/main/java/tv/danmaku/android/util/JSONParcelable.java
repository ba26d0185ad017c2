package tv.danmaku.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 和Parcelable一样，只不过和JSON打交道，写法类似。
 *
 * @see JSONParcelableHelper
 */
public interface JSONParcelable {

	/**
	 * @throws JSONException 如果有错，直接向上抛即可
	 */
	public void readFromJSONObject(JSONObject jsonObject) throws JSONException;

	/**
	 * @throws JSONException 如果有错，直接向上抛即可
	 */
	public void writeToJSONObject(JSONObject jsonObject) throws JSONException;
}
