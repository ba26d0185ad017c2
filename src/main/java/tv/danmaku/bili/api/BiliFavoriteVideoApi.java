/*
 * Adds and removes favourite videos and fetches pages of the favourite list through GET requests
 * on the bilibili API. Each request is built by BLAUriBuilder with the current login token and a
 * type=json parameter. Add and delete only check the reply's code field and return nothing. The
 * list call goes through the shared JSONObject parser, and the public string overload reaches that
 * same parser after parsing raw text, so a live or a cached response yields the same
 * BiliVideoDataList.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliFavoriteVideoApi {
	private static final boolean ENABLE_VERBOSE = false;
	private static final String TAG = BiliFavoriteVideoApi.class.getSimpleName();

	/**
	 * Fails with code -1 when HttpManager yields no JSON object. Otherwise any non-zero code
	 * becomes a BiliApiException carrying the server's error text, and a zero or absent code
	 * counts as success.
	 */
	public static void add(Context context, int avid) throws IOException, HttpException, BiliApiException, JSONException {
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("favourite/add");
		uriBuilder.setCurrentToken(context);
		uriBuilder.appendQueryParameter("type", "json");
		uriBuilder.appendQueryParameter("id", String.valueOf(avid));

		HttpGet httpRequest = uriBuilder.buildHttpGet();
		JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpRequest);
		if (null == jRoot) {
			throw new BiliApiException(-1, null);
		}

		final int jCode = jRoot.optInt("code");
		if (jCode != 0) {
			throw new BiliApiException(jCode, jRoot.optString("error"));
		}
	}

	public static void delete(Context context, int avid) throws IOException, HttpException, BiliApiException, JSONException {
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("favourite/del");
		uriBuilder.setCurrentToken(context);
		uriBuilder.appendQueryParameter("type", "json");
		uriBuilder.appendQueryParameter("id", String.valueOf(avid));

		HttpGet httpRequest = uriBuilder.buildHttpGet();
		JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpRequest);
		if (null == jRoot) {
			throw new BiliApiException(-1);
		}

		final int jCode = jRoot.optInt("code");
		if (jCode != 0) {
			throw new BiliApiException(jCode, jRoot.optString("error"));
		}
	}

	/**
	 * page and pageSize are sent as the page and pagesize query parameters, and cacheSaver is
	 * handed to HttpManager along with the request.
	 */
	public static BiliVideoDataList getFavoriteVideoList(Context context, int page, int pageSize, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException, BiliApiException {
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("favourite");
		uriBuilder.setCurrentToken(context);
		uriBuilder.appendQueryParameter("type", "json");
		uriBuilder.appendQueryParameter("page", String.valueOf(page));
		uriBuilder.appendQueryParameter("pagesize", String.valueOf(pageSize));

		HttpGet httpRequest = uriBuilder.buildHttpGet();
		JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpRequest, cacheSaver);
		return parseFavoriteVideoList(context, jRoot, page, pageSize);
	}

	private static BiliVideoDataList parseFavoriteVideoList(Context context, JSONObject jRoot, int page, int pageSize) throws BiliApiException {
		// A missing code defaults to 0, so only an explicit non-zero code is an API error. A reply
		// without a pages key is rejected as -1 even when its code is fine.
		int retCode = jRoot.optInt("code", 0);
		if (retCode != 0) {
			throw new BiliApiException(retCode, jRoot.optString("error"));
		} else if (!jRoot.has("pages")) {
			throw new BiliApiException(-1, jRoot.optString("error"));
		}

		BiliVideoDataList videoList = new BiliVideoDataList();
		// Starts false and turns true as soon as one non-null item is added, so an empty or absent
		// item array reports no more data.
		videoList.mHasMoreData = false;
		ArrayList<JSONObject> jList = BiliApi.getBiliArray(jRoot, null);
		if (null != jList) {
			for (JSONObject jData : jList) {
				// Null entries in the array are skipped rather than added as empty videos.
				if (null != jData) {
					BiliVideoData videoData = new BiliVideoData();
					videoData.setJSONDataFromFavoriteApi(jData);
					videoList.mList.add(videoData);
					videoList.mHasMoreData = true;
				}
			}
		}
		return videoList;
	}

	public static BiliVideoDataList parseFavoriteVideoList(Context context, String response, int page, int pageSize) throws JSONException, BiliApiException {
		// Null and empty text are both rejected before tokenizing.
		if (TextUtils.isEmpty(response)) {
			throw new JSONException("empty response");
		}

		JSONObject jRoot;
		Class<JSONObject> c = JSONObject.class;
		// nextValue reads only the first JSON value. A top-level array, string or number is
		// rejected below, so only an object reaches the parser.
		Object oRoot = new JSONTokener(response).nextValue();
		if (c.isInstance(oRoot)) {
			jRoot = c.cast(oRoot);
		} else {
			throw new JSONException("failed to parse response");
		}

		return parseFavoriteVideoList(context, jRoot, page, pageSize);
	}
}
