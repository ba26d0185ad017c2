/*
 * Logs a user in over HTTPS and returns a token holding the member id and access key. call first
 * asks BLACallGetKey for a hash and a public key. It then RSA-encrypts the hash joined with the
 * password and sends the user id and ciphertext as query parameters to the login endpoint. The
 * response passes through parseJSONText and parseJSONObject, which turn any missing field into a
 * BiliApiException.
 */
package tv.danmaku.bili.api2.call;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.api2.utility.RSAEncrypter;
import tv.danmaku.bili.http.HttpManager;

public class BLACallLogin {

	public static final String AMODE_USERNAME_OR_EMAIL = "user_email";
	public static final String AMODE_USERNAME = "username";
	public static final String AMODE_EMAIL = "email";
	public static final String AMODE_TEL = "tel";
	public static final String AMODE_UID = "uid";

	public static BLAToken call(Context context, String login, String password, String verifyCode,
			int appSubId, String mode) throws BiliApiException {

		BLAUriBuilder builder = BLAUriBuilder.parse(BLASite.HTTPS_API_BILIBILI_COM);
		builder.path("login");
		builder.setCommonParams(context);

		builder.appendQueryParameter("type", "json");
		builder.appendQueryParameter("userid", login);

		// The key fetch must finish before the pwd parameter is built, and its failure ends the
		// login with that call's exception.
		String[] keys = BLACallGetKey.call(context);
		String encrytedPwd;
		try {
			// The hash is put before the plain password so each encryption uses the hash from this
			// fetch, and keys[1] is the bare base64 key body.
			encrytedPwd = RSAEncrypter.encryp2Base64(keys[0] + password, keys[1]);
		} catch (Exception e) {
			throw new BiliApiException(e);
		}
		// A null result from the encrypter counts as a failure, so the plain password is never
		// sent.
		if (null == encrytedPwd) throw new BiliApiException("password encryption failed");
		DebugLog.v(null, "password encrypted");
		password = encrytedPwd;
		builder.appendQueryParameter("pwd", password);

		BLAToken token = new BLAToken();

		try {
			HttpGet httpRequest = builder.buildHttpGet();
			String rsp = HttpManager.executeForString(context, httpRequest);
			return parseJSONText(rsp);
		} catch (UnsupportedEncodingException e) {
			throw new BiliApiException(e);
		} catch (IOException e) {
			throw new BiliApiException(e);
		} catch (HttpException e) {
			throw new BiliApiException(e);
		}
	}

	public static BLAToken parseJSONText(String json) throws BiliApiException {
		if (TextUtils.isEmpty(json)) throw new BiliApiException("empty response");

		try {
			Object oResponse = new JSONTokener(json).nextValue();
			if (null == oResponse || !(oResponse instanceof JSONObject))
				throw new BiliApiException("invalid json");
			JSONObject jObject = (JSONObject) oResponse;

			return parseJSONObject(jObject);
		} catch (JSONException e) {
			throw new BiliApiException(e);
		}
	}

	/**
	 * Success needs both mid and access_key to be non-empty. Otherwise the code (default -1) and
	 * "message" (default "invalid response") are thrown with the whole JSON appended, so
	 * {"message":"bad"} gives code -1 and text "bad {"message":"bad"}".
	 */
	public static BLAToken parseJSONObject(JSONObject jObject) throws BiliApiException {
		BLAToken token = new BLAToken();
		token.mMid = jObject.optString("mid");
		token.mAccessKey = jObject.optString("access_key");
		if (TextUtils.isEmpty(token.mMid) || TextUtils.isEmpty(token.mAccessKey)) {
			int code = jObject.optInt("code", -1);
			String msg = jObject.optString("message", "invalid response");

			throw new BiliApiException(code, msg + " " + jObject);
		}

		return token;
	}

}
