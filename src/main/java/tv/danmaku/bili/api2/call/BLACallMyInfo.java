/*
 * Fetches the signed-in user's profile over HTTP using an access key and parses it into BLAMyInfo.
 * call checks the key, builds a GET for myinfo with the common parameters and type=json, and sends
 * it through HttpManager. parseJSONText requires a JSON object, and parseJSONObject maps its
 * fields onto the entity.
 */
package tv.danmaku.bili.api2.call;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpManager;

public class BLACallMyInfo {

	public static BLAMyInfo call(Context context, String accessKey) throws BiliApiException {
		// An empty or null key is rejected before any request is built.
		if (TextUtils.isEmpty(accessKey)) throw new BiliApiException("null accessKey");

		BLAUriBuilder builder = BLAUriBuilder.parse(BLASite.HTTP_API_BILIBILI_COM);

		builder.setCommonParams(context);
		builder.path("myinfo");
		builder.setAccessKey(accessKey);
		builder.appendQueryParameter("type", "json");

		// The request is declared outside the try so the finally block can abort it after success
		// or failure, which releases the connection.
		HttpGet httpRequest = null;
		try {
			httpRequest = builder.buildHttpGet();
			String rsp = HttpManager.executeForString(context, httpRequest);
			return parseJSONText(rsp);
		} catch (IOException e) {
			throw new BiliApiException(e);
		} catch (HttpException e) {
			throw new BiliApiException(e);
		} finally {
			if (null != httpRequest) httpRequest.abort();
		}
	}

	public static BLAMyInfo parseJSONText(String json) throws BiliApiException {
		if (TextUtils.isEmpty(json)) throw new BiliApiException("empty response");

		try {
			Object oResponse = new JSONTokener(json).nextValue();
			if (null == oResponse || !(oResponse instanceof JSONObject))
				throw new BiliApiException("invalid json " + json);
			JSONObject jObject = (JSONObject) oResponse;

			return parseJSONObject(jObject);
		} catch (JSONException e) {
			throw new BiliApiException(e);
		}
	}

	public static BLAMyInfo parseJSONObject(JSONObject jObject) throws BiliApiException {
		String mid = jObject.optString("mid");
		// A non-empty mid is the only success test; errors read the "msg" field, not "message" as
		// in login.
		if (TextUtils.isEmpty(mid)) {
			int code = jObject.optInt("code", -1);
			String msg = jObject.optString("msg", "invalid response");

			throw new BiliApiException(code, msg + " " + jObject);
		}

		BLAMyInfo myInfo = new BLAMyInfo();

		myInfo.mMid = jObject.optString("mid");

		myInfo.mUName = jObject.optString("uname");
		myInfo.mFace = jObject.optString("face");
		myInfo.mSmallFace = jObject.optString("s_face");
		myInfo.mRank = jObject.optString("rank");
		myInfo.mScores = jObject.optString("scores");
		myInfo.mCoins = jObject.optString("coins");

		JSONObject dynamic = jObject.optJSONObject("dynamic");
		// sp is set only when "dynamic" is an object; otherwise mSpNum keeps its default 0.
		if (null != dynamic) myInfo.mSpNum = dynamic.optInt("sp");

		JSONObject attentions = jObject.optJSONObject("attentions");
		// "attentions" is read as an object keyed "0", "1" and so on up to its length, and a
		// missing key yields 0: {"0":5,"2":7} has length 2 and gives [5, 0].
		if (null != attentions) {
			int length = attentions.length();
			for (int i = 0; i < length; ++i) {
				int fid = attentions.optInt(String.valueOf(i));
				myInfo.mAttentions.add(fid);
			}
		}

		return myInfo;
	}
}
