/*
 * Fetches the bangumi timeline as JSON from the API's "bangumi" path and turns it into a
 * BiliTimelineBangumiList. getBangumiList builds and runs the request through HttpManager with an
 * HttpCacheSaver. It copies the response's Date header into the JSON as "httpdate" and rewrites
 * the saved body, then hands the object to parseBangumiList. The String overload parses raw text
 * through the same JSONObject path, so text saved by the saver still yields the server date.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliTimelineBangumiListResolver {

	private static final String TAG = BiliTimelineBangumiListResolver.class.getSimpleName();
	
	private static final int BANGUMI_TYPE_2 = 2;
	private static final int BANGUMI_TYPE_3 = 3;

	public static BiliTimelineBangumiList getBangumiList(Context context, HttpCacheSaver saver)
			throws IOException, JSONException, HttpException, BiliApiException {
		BLAUriBuilder ub = BLAUriBuilder.parse("https://api.bilibili.com");
		ub.path("bangumi");
		ub.setCurrentToken(context);
		ub.appendQueryParameter("type", "json");
		
		// The request always sends btype=2.
		int btype = BANGUMI_TYPE_2;
		ub.appendQueryParameter("btype", String.valueOf(btype));

		HttpGet getRequest = ub.buildHttpGet();
		JSONObject jroot = HttpManager.executeGetForJSONObject(context, getRequest, saver);
		// keep the server's Date header in the cached response
		String dateValue = saver.getHeaderValue("Date");
		if (!TextUtils.isEmpty(dateValue)) {
			jroot.put("httpdate", dateValue);
			// Rewrites the saved body with the added "httpdate" key; without this, re-parsing the
			// saved text would find no date and mServerDate would stay unset.
			saver.reset(jroot.toString());
		}
		return parseBangumiList(context, jroot);
	}

	public static BiliTimelineBangumiList parseBangumiList(Context context, JSONObject jroot)
			throws IOException, JSONException, BiliApiException {
		// A missing "code" defaults to 0, so only negative codes are errors and a response without
		// "code" is accepted.
		int code = jroot.optInt("code", 0);
		if (code < 0) {
			throw new BiliApiException(code, jroot.optString("error"));
		}
		BiliTimelineBangumiList bangumiList = new BiliTimelineBangumiList();
		ArrayList<JSONObject> jList = BiliApi.getBiliArray(jroot, "list");
		if (jList != null) {
			for (JSONObject jData : jList) {
				// Null entries in "list" are skipped rather than added as empty items.
				if (jData == null)
					continue;
				BiliTimelineBangumi bangumi = new BiliTimelineBangumi();
				bangumi.setJSONDataFromIndexJson(jData);
				bangumiList.mList.add(bangumi);
			}
		}

		String dateValue = jroot.optString("httpdate");
		if (!TextUtils.isEmpty(dateValue)) {
			try {
				// DateUtils.parseDate reads HTTP-style date strings; on a DateParseException the
				// trace is logged, mServerDate keeps its prior value, and the list is still
				// returned.
				bangumiList.mServerDate = DateUtils.parseDate(dateValue);
				DebugLog.ifmt(TAG, "timeline date: %s", dateValue);

				Calendar c = Calendar.getInstance();
				c.setTime(bangumiList.mServerDate);
				// Logs the date as seen in the device's default time zone; Calendar.MONTH is
				// zero-based, so +1 prints a March date as 03.
				DebugLog.ifmt(TAG, "timeline date: %s, %04d-%02d-%02d %02d:%02d", c.getTimeZone()
						.getDisplayName(), c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c
								.get(Calendar.MINUTE));
			} catch (DateParseException e) {
				DebugLog.printStackTrace(e);
			}
		}

		return bangumiList;
	}

	public static BiliTimelineBangumiList parseBangumiList(Context context, String json)
			throws IOException, JSONException, BiliApiException {
		if (TextUtils.isEmpty(json)) {
			throw new JSONException("empty response");
		}
		// nextValue reads only the first JSON value, so a top-level array or bare string falls to
		// the "failed to parse response" branch.
		Object jo = new JSONTokener(json).nextValue();
		JSONObject jroot;
		if (JSONObject.class.isInstance(jo)) {
			jroot = (JSONObject) jo;
		} else {
			throw new JSONException("failed to parse response");
		}
		return parseBangumiList(context, jroot);
	}

}
