/*
 * Follows and unfollows users, checks the follow endpoint, and fetches pages of followed users
 * through GET requests signed with the current token. The three action calls share one pattern: a
 * null JSON reply fails as -1, and a non-zero code fails with the error text. getFollowList feeds
 * its reply to parseFollowList, which wraps each followed user in a BiliVideoData so the result
 * fits the same BiliVideoDataList used for video lists.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliFriendApi {
	private static final boolean ENABLE_VERBOSE = false;
	private static final String TAG = BiliFriendApi.class.getSimpleName();

	/**
	 * mid identifies the user to follow and is sent as the mid query parameter. A zero or absent
	 * code counts as success.
	 */
	public static void add(Context context, int mid) throws IOException, HttpException, BiliApiException, JSONException {
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("friend/attention/add");
		uriBuilder.setCurrentToken(context);
		uriBuilder.appendQueryParameter("type", "json");
		uriBuilder.appendQueryParameter("mid", String.valueOf(mid));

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

	public static void delete(Context context, int mid) throws IOException, HttpException, BiliApiException, JSONException {
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("friend/attention/del");
		uriBuilder.setCurrentToken(context);
		uriBuilder.appendQueryParameter("type", "json");
		uriBuilder.appendQueryParameter("mid", String.valueOf(mid));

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
	 * Requests the follow endpoint only to check its code; no list is read and nothing is
	 * returned.
	 */
	public static void attention(Context context) throws IOException, HttpException, BiliApiException, JSONException {
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("friend/attention/");
		uriBuilder.setCurrentToken(context);
		uriBuilder.appendQueryParameter("type", "json");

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
	 * cacheSaver is passed to HttpManager, and page and pageSize become the page and pagesize
	 * parameters.
	 */
	public static BiliVideoDataList getFollowList(Context context, int page, int pageSize, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException, BiliApiException {
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("friend/attention");
		uriBuilder.setCurrentToken(context);
		uriBuilder.appendQueryParameter("type", "json");
		uriBuilder.appendQueryParameter("page", String.valueOf(page));
		uriBuilder.appendQueryParameter("pagesize", String.valueOf(pageSize));

		HttpGet httpRequest = uriBuilder.buildHttpGet();
		JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpRequest, cacheSaver);
		return parseFollowList(context, jRoot, page, pageSize);
	}

	private static BiliVideoDataList parseFollowList(Context context, JSONObject jRoot, int page, int pageSize) throws BiliApiException {
		// Error text here comes from the message field, not from error as in the other calls in
		// this file. A missing code counts as 0.
		int retCode = jRoot.optInt("code", 0);
		if (retCode != 0) {
			throw new BiliApiException(retCode, jRoot.optString("message"));
		} else if (!jRoot.has("pages")) {
			throw new BiliApiException(-1, jRoot.optString("message"));
		}

		BiliVideoDataList videoList = new BiliVideoDataList();
		videoList.mHasMoreData = false;
		// "list" is an object keyed by index strings, not an array
		JSONObject list = jRoot.optJSONObject("list");
		if (null != list) {
			// Keys are read as the strings "0" through length-1. For {"0":a,"1":b} the length is 2
			// and both entries are read; a key outside that range is never reached.
			int length = list.length();
			for (int i = 0; i < length; i++) {
				JSONObject jData = list.optJSONObject(String.valueOf(i));
				// Each non-null entry becomes a video item whose mUserInfo is filled from that
				// entry, and any such entry marks the list as having more data.
				if (null != jData) {
					BiliVideoData videoData = new BiliVideoData();
					BiliUserInfo userInfo = new BiliUserInfo();
					userInfo.setJSONDataFromFirendAttentionApi(context, jData);
					videoData.mUserInfo = userInfo;
					videoList.mList.add(videoData);
					videoList.mHasMoreData = true;
				}
			}
		}
		return videoList;
	}

}
