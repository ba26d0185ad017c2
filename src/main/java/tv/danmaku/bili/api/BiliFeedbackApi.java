/*
 * Posts a new comment or a reply on a video, and records agreement with an existing comment; both
 * calls require a stored BLAToken. Posting sends a UTF-8 form body by POST and parses the reply
 * text itself, while rating uses a GET and ignores the reply body.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpManager;

public class BiliFeedbackApi {
	private static final boolean ENABLE_VERBOSE = false;
	private static final String TAG = "BiliFeedbackApi";

	/**
	 * The access key and aid go in the URL, while mid, type, msg and the optional quoteID go in
	 * the form body. A positive fbid makes the post a reply quoting that comment, and 0 or a
	 * negative value posts a top-level comment. Returns the server's rid, or -1 when the reply has
	 * none.
	 */
	public static long send(Context context, int avid, long fbid, String msg) throws IOException, HttpException, BiliApiException, JSONException {
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("feedback/post");

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		BLAToken token = BLAClient.defaultClient(context).loadToken();
		// Without a stored token nothing is sent, and the call fails with code -101.
		if (token == null) {
			throw new BiliApiException(-101);
		}
		uriBuilder.setAccessKey(token.mAccessKey);
		nameValuePairs.add(new BasicNameValuePair("mid", token.mMid));
		uriBuilder.appendQueryParameter("aid", String.valueOf(avid));
		nameValuePairs.add(new BasicNameValuePair("type", "json"));
		nameValuePairs.add(new BasicNameValuePair("msg", msg));
		if (fbid > 0) {
			nameValuePairs.add(new BasicNameValuePair("quoteID", String.valueOf(fbid)));
		}
		HttpPost httpRequest = uriBuilder.buildHttpPost();
		httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		JSONObject jRoot;
		Class<JSONObject> c = JSONObject.class;
		String rsp = HttpManager.executeForString(context, httpRequest);
		Object oRoot = new JSONTokener(rsp).nextValue();
		if (c.isInstance(oRoot)) {
			jRoot = c.cast(oRoot);
		} else {
			throw new JSONException("failed to parse response");
		}

		final int jCode = jRoot.optInt("code");
		if (jCode != 0) {
			throw new BiliApiException(jCode, jRoot.optString("error"));
		}
		return jRoot.optLong("rid", -1L);
	}

	public static void rating(Context context, int avid, long rid) throws BiliApiException, IOException, HttpException {
		// The token is loaded only to fail early with -101; the query itself is signed by
		// setCurrentToken.
		BLAToken token = BLAClient.defaultClient(context).loadToken();
		if (token == null) {
			throw new BiliApiException(-101);
		}
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("feedback/agreement");
		uriBuilder.setCurrentToken(context);
		uriBuilder.appendQueryParameter("aid", String.valueOf(avid));
		uriBuilder.appendQueryParameter("rid", String.valueOf(rid));
		HttpGet httpRequest = uriBuilder.buildHttpGet();
		// The returned text is not examined, so only transport errors reach the caller.
		HttpManager.executeForString(context, httpRequest);
	}
}
