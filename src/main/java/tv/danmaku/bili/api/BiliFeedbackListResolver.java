/*
 * Fetches a page of comments for a video and turns the JSON reply into a BiliFeedbackList. The
 * page can be ordered, limited to the replies of one comment, or forced past caches. The public
 * overloads each fill in defaults and funnel into the eight-argument getFeedbackList, which builds
 * the GET URL and hands the parsed object to parseFeedbackList. The string overload of
 * parseFeedbackList reaches the same parser from raw text.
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

public class BiliFeedbackListResolver {
	public static BiliFeedbackList getFeedbackList(Context context, int avid, boolean bypassCache, int page, int pageSize, HttpCacheSaver cacheSaver) throws IOException, JSONException, HttpException, BiliApiException {
		return getFeedbackList(context, avid, bypassCache, null, page, pageSize, cacheSaver);
	}

	public static BiliFeedbackList getFeedbackReplyList(Context context, int avid, boolean bypassCache, long fbid, int page, int pageSize, HttpCacheSaver cacheSaver) throws IOException, JSONException, HttpException, BiliApiException {
		// The null order together with a long fbid selects the eight-argument overload, so no
		// order parameter is sent for replies.
		return getFeedbackList(context, avid, bypassCache,  null, fbid, page, pageSize, cacheSaver);
	}

	public static BiliFeedbackList getFeedbackListOrderByGood(Context context, int avid, boolean bypassCache, int page, int pageSize, HttpCacheSaver cacheSaver) throws IOException, JSONException, HttpException, BiliApiException {
		return getFeedbackList(context, avid, bypassCache, "good", page, pageSize, cacheSaver);
	}

	public static BiliFeedbackList getFeedbackList(Context context, int avid, boolean bypassCache, String order, int page, int pageSize, HttpCacheSaver cacheSaver) throws IOException, JSONException, HttpException, BiliApiException {
		// An fbid of 0 means no replyID parameter is sent, which gives top-level comments.
		return getFeedbackList(context, avid, bypassCache, order, 0, page,  pageSize, cacheSaver);
	}

	public static BiliFeedbackList getFeedbackList(Context context, int avid, boolean bypassCache, String order, long fbid, int page, int pageSize, HttpCacheSaver cacheSaver) throws IOException, JSONException, HttpException, BiliApiException {
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("feedback");
		uriBuilder.setCurrentToken(context);
		uriBuilder.appendQueryParameter("type", "json");
		uriBuilder.appendQueryParameter("aid", String.valueOf(avid));
		uriBuilder.appendQueryParameter("page", String.valueOf(page));
		uriBuilder.appendQueryParameter("pagesize", String.valueOf(pageSize));
		uriBuilder.appendQueryParameter("ver", "3");
		// Only a positive fbid adds replyID, and a null or empty order adds no order parameter.
		if (fbid > 0) {
			uriBuilder.appendQueryParameter("replyID", String.valueOf(fbid));
		}
		if (!TextUtils.isEmpty(order)) {
			uriBuilder.appendQueryParameter("order", order);
		}
		if (bypassCache) {
			// Appends a random r value from 0 to 999 so that repeated requests get differing URLs.
			uriBuilder.appendQueryParameter("r", String.valueOf((int)(Math.random() * 1000)));
		}

		HttpGet httpRequest = uriBuilder.buildHttpGet();
		JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpRequest, cacheSaver);
		return parseFeedbackList(context, jRoot, page, pageSize);
	}

	public static BiliFeedbackList parseFeedbackList(Context context, JSONObject jRoot, int page, int pageSize)throws IOException, JSONException, BiliApiException{
		// No code field is checked here, unlike the video list parsers. A reply lacking pages is
		// the only rejection, raised as -1 with its error text.
		if (!jRoot.has("pages")) {
			throw new BiliApiException(-1, jRoot.optString("error"));
		}
		BiliFeedbackList feedbackList = new BiliFeedbackList();
		feedbackList.mHasMoreData = false;
		feedbackList.mPages = jRoot.optInt("pages");
		if (jRoot.has("list")) {
			extractList(jRoot, "list", feedbackList.mList);
		}
		// The hot list is read only on page 1, so every later page returns an empty mHotList.
		if (page == 1 && jRoot.has("hotList")) {
			extractList(jRoot, "hotList", feedbackList.mHotList);
		}

		// There is more data while page is below the page count: page 2 of 5 sets this to true,
		// and page 5 of 5 leaves it false.
		if (page < feedbackList.mPages) {
			feedbackList.mHasMoreData = true;
		}
		return feedbackList;
	}

	/**
	 * Appends into the caller's list rather than returning a new one. An absent array leaves the
	 * list untouched, and null entries are skipped.
	 */
	private static void extractList(JSONObject jRoot, String targetName, ArrayList<BiliFeedback> list) {
		ArrayList<JSONObject> jList = BiliApi.getBiliArray(jRoot, targetName);
		if (null == jList) {
			return;
		}
		for (JSONObject jData : jList) {
			if (null != jData) {
				BiliFeedback feedback = new BiliFeedback();
				feedback.setJSONDataFromFeedbackApi(jData);
				list.add(feedback);
			}
		}
	}

	public static BiliFeedbackList parseFeedbackList(Context context, String response, int page, int pageSize)throws IOException, JSONException, BiliApiException {
		// Null and empty text are rejected as a JSONException before tokenizing; a top-level value
		// that is not an object is rejected too.
		if (TextUtils.isEmpty(response)) {
			throw new JSONException("empty response");
		}

		JSONObject jRoot;
		Class<JSONObject> c = JSONObject.class;
		Object oRoot = new JSONTokener(response).nextValue();
		if (c.isInstance(oRoot)) {
			jRoot = c.cast(oRoot);
		} else {
			throw new JSONException("failed to parse response");
		}

		return parseFeedbackList(context, jRoot, page, pageSize);
	}
}
