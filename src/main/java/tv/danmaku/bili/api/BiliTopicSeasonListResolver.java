/*
 * Fetches a topic and its seasons from the "sp" path, looked up by spid, title or both, and parses
 * the JSON into a BiliTopicSeasonList. The three-argument getTopic passes a null title. The String
 * parseTopic overload turns text into a JSONObject and then takes the same path.
 */
package tv.danmaku.bili.api;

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
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliTopicSeasonListResolver {

	public static BiliTopicSeasonList getTopic(Context context, String spid,
			HttpCacheSaver saver) throws IOException, JSONException,
			HttpException, BiliApiException {
		return getTopic(context, spid, null, saver);
	}

	public static BiliTopicSeasonList getTopic(Context context, String spid,
			String title, HttpCacheSaver saver) throws IOException,
			JSONException, HttpException, BiliApiException {
		BLAUriBuilder ub = BLAUriBuilder.parse("https://api.bilibili.com");
		ub.path("sp");
		ub.setCurrentToken(context);
		ub.appendQueryParameter("type", "json");
		// An empty spid or title is left out of the query, so either lookup key may be absent.
		if (!TextUtils.isEmpty(spid)) {
			ub.appendQueryParameter("spid", spid);
		}
		if (!TextUtils.isEmpty(title)) {
			ub.appendQueryParameter("title", title);
		}

		HttpGet getRequest = ub.buildHttpGet();
		JSONObject jroot = HttpManager.executeGetForJSONObject(context,
				getRequest, saver);

		return parseTopic(context, jroot);
	}

	public static BiliTopicSeasonList parseTopic(Context context, JSONObject json)
			throws IOException, JSONException, BiliApiException {

		// Success is judged by a positive spid rather than a "code" field; a missing spid reads as
		// -1 and is rejected.
		int spid = json.optInt("spid", -1);
		if (spid <= 0) {
			// The spid value itself becomes the exception's code, e.g. 0 or -1.
			throw new BiliApiException(spid, json.optString("error"));
		}

		BiliTopicSeasonList topic = new BiliTopicSeasonList();
		topic.setJSONDataFromSpApi(context, json);

		return topic;
	}

	public static BiliTopicSeasonList parseTopic(Context context, String json)
			throws IOException, JSONException, BiliApiException {
		if (TextUtils.isEmpty(json)) {
			throw new JSONException("empty response");
		}
		// nextValue reads the first JSON value; a non-object raises "failed to parse response".
		Object jo = new JSONTokener(json).nextValue();

		JSONObject jroot;
		if (JSONObject.class.isInstance(jo)) {
			jroot = (JSONObject) jo;
		} else {
			throw new JSONException("failed to parse response");
		}

		return parseTopic(context, jroot);
	}

}
