/*
 * Fetches a one-time hash and an RSA public key from the secure host and returns them as a
 * two-element string array. call builds a GET with the common parameters, path login and
 * act=getkey, and runs it through HttpManager. parseJSONText checks that the body is a JSON
 * object, and parseJSONObject then pulls out the two fields. Every network or parsing failure
 * reaches the caller as a BiliApiException.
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
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpManager;

public class BLACallGetKey {

	public static String[] call(Context context) throws BiliApiException {
		BLAUriBuilder builder = BLAUriBuilder.parse(BLASite.HTTPS_SECURE_BILIBILI_COM);

		builder.setCommonParams(context);
		builder.path("login");
		builder.appendQueryParameter("act", "getkey");

		try {
			HttpGet httpRequest = builder.buildHttpGet();
			String rsp = HttpManager.executeForString(context, httpRequest);
			return parseJSONText(rsp);
		} catch (IOException e) {
			throw new BiliApiException(e);
		} catch (HttpException e) {
			throw new BiliApiException(e);
		}
	}

	public static String[] parseJSONText(String json) throws BiliApiException {
		if (TextUtils.isEmpty(json)) throw new BiliApiException("empty response");

		try {
			Object oResponse = new JSONTokener(json).nextValue();
			if (null == oResponse || !(oResponse instanceof JSONObject))
				throw new BiliApiException("invalid json");
			JSONObject jObject = (JSONObject) oResponse;

			return parseJSONObject(jObject);
		} catch (JSONException e) {
			throw new BiliApiException(e);
		} catch (Exception e) {
			throw new BiliApiException(e);
		}
	}

	private static String[] parseJSONObject(JSONObject jObject) {
		String hash = jObject.optString("hash");
		// Strips the PEM header and the footer, including its trailing newline, so only the base64
		// key body remains; a missing "key" field gives an empty string here.
		String key = jObject.optString("key").replaceFirst("-----BEGIN PUBLIC KEY-----\n", "")
				.replace("\n-----END PUBLIC KEY-----\n", "");
		// Index 0 is the hash and index 1 is the key; BLACallLogin relies on this order when it
		// prefixes the password and picks the encryption key.
		return new String[] { hash, key };
	}

}
