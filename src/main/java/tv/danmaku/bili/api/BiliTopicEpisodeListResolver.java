/*
 * Requests the episodes of one topic season from the "spview" path and turns the JSON "list" into
 * a BiliVideoDataList. getEpisodeList adds spid and season_id to the query, and adds the bangumi
 * flag only when it is non-zero, before passing the response to parseEpisodeList. The String
 * overload parses text to a JSONObject first and then takes the same path.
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

public class BiliTopicEpisodeListResolver {

	public static BiliVideoDataList getEpisodeList(Context context, int spid, int seasonId, int isBangumi, HttpCacheSaver saver)
			throws IOException, JSONException, HttpException, BiliApiException {
		BLAUriBuilder ub = BLAUriBuilder.parse("https://api.bilibili.com");
        ub.path("spview");
        ub.setCurrentToken(context);
        ub.appendQueryParameter("type", "json");
        // A zero isBangumi leaves the parameter out; any other value is sent as is, e.g. 1 becomes
        // bangumi=1.
        if (isBangumi != 0) {
            ub.appendQueryParameter("bangumi", String.valueOf(isBangumi));
        }
        ub.appendQueryParameter("spid", String.valueOf(spid));
        ub.appendQueryParameter("season_id", String.valueOf(seasonId));

		HttpGet getRequest = ub.buildHttpGet();
		JSONObject jroot = HttpManager.executeGetForJSONObject(context, getRequest, saver);

		return parseEpisodeList(context, jroot);
	}

	public static BiliVideoDataList parseEpisodeList(Context context, JSONObject json) throws IOException, JSONException, BiliApiException {
		// "code" defaults to -1, so a response without it is rejected; only exactly 0 passes,
		// which is stricter than the timeline parser.
		int code = json.optInt("code", -1);
		if (code != 0) {
			throw new BiliApiException(code, json.optString("error"));
		}

		BiliVideoDataList episodeList = new BiliVideoDataList();
		// The whole episode list comes in one response, so the result is marked as having no
		// further pages.
		episodeList.mHasMoreData = false;

		ArrayList<JSONObject> jArray = BiliApi.getBiliArray(json, "list");
		if (jArray != null) {
			for (JSONObject jDetail : jArray) {
				BiliVideoData aVideoData = new BiliVideoData();
				aVideoData.setJSONDataFromSpApi(jDetail);
				episodeList.mList.add(aVideoData);
			}
		}

		return episodeList;
	}

	public static BiliVideoDataList parseEpisodeList(Context context, String json) throws IOException, JSONException, BiliApiException {
		if (TextUtils.isEmpty(json)) {
			throw new JSONException("empty response");
		}
		// nextValue reads the first JSON value; anything other than an object raises "failed to
		// parse response".
		Object jo = new JSONTokener(json).nextValue();

		JSONObject jroot;
		if (JSONObject.class.isInstance(jo)) {
			jroot = (JSONObject) jo;
		} else {
			throw new JSONException("failed to parse response");
		}

		return parseEpisodeList(context, jroot);
	}

}
