/*
 * Fetches the index API and groups its entries into categories by the numeric part of each
 * top-level key. getCategoryList builds the request inside a BLApiExecutor runnable. Both
 * parseCategoryList overloads end in the JSONObject version, which turns a key like "type13" into
 * category 13 with one BiliVideoData per entry.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.PatternHelper;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.api2.utility.BLApiExecutor;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliCategoryListResolver {
	public static BiliCategoryList getCategoryList(Context context, final HttpCacheSaver cacheSaver)
			throws IOException, JSONException, HttpException, BiliApiException {
		return BLApiExecutor.execute(new BLApiExecutor.ApiRunnable<BiliCategoryList>() {
			// Set during run, so getUrl returns null if it is called before the request is built.
			String apiUrl;
			
			@Override
			public BiliCategoryList run(Context appContext) throws IOException, JSONException, HttpException, BiliApiException {
				BLAUriBuilder builder = BLAUriBuilder.parse("https://api.bilibili.com");
		        builder.path("index");
		        builder.appendQueryParameter("v", "2");
		        builder.setCurrentToken(appContext);
		        builder.appendQueryParameter("type", "json");
		        
				HttpGet httpRequest = builder.buildHttpGet();
				apiUrl = httpRequest.getURI().toString();
				
		        JSONObject jRoot = HttpManager.executeGetForJSONObject(appContext, httpRequest, cacheSaver);

		        return parseCategoryList(appContext, jRoot);
			}
			
			@Override
			public String getUrl() {
				return apiUrl;
			}
		}, context);
	}

	public static BiliCategoryList parseCategoryList(Context context, JSONObject jRoot) throws IOException, JSONException, BiliApiException {
        int retCode;

        // Only negative codes are errors; a missing code counts as 0 and parsing continues.
        retCode = jRoot.optInt("code", 0);
        if (retCode < 0) {
            throw new BiliApiException(retCode, jRoot.optString("error"));
        }

        JSONArray jNames = jRoot.names();
    	BiliCategoryList catList = new BiliCategoryList();

        int count = jNames == null ? 0 : jNames.length();
        if (count > 0) {
            String name;
            PatternHelper findTypeId = new PatternHelper("type(\\d+)");
            for (int i = 0; i < count; ++i) {
                name = jNames.optString(i);
                if (!TextUtils.isEmpty(name)) {
                    // A key without digits after "type", such as "code", gives -1 and is skipped;
                    // "type0" is also skipped by the check below.
                    int tid = findTypeId.getFirstMatchInt(name, -1);

					if (tid > 0) {
						// Each category value may be an array or an object with keys "0", "1" and
						// so on.
						ArrayList<JSONObject> jDataList = BiliApi.getBiliArray(jRoot, name);
						if (jDataList != null && !jDataList.isEmpty()) {
							BiliCategory cat = new BiliCategory(tid);
							for (JSONObject jData: jDataList) {
								BiliVideoData videoData = new BiliVideoData();
								videoData.setJSONDataFromIndexApi(jData);
								
								cat.mList.add(videoData);
							}
							if (!cat.mList.isEmpty()) {
								catList.mList.add(cat);
							}
						}
					}
                }
            }
            
            // Returns null, not an empty list, when no key produced a category or the root had no
            // keys.
            if (catList.mList.isEmpty()) {
            	catList = null;
            }
            return catList;
        }
        
        return null;
	}
	
	/**
	 * Empty text and text that is not a JSON object both raise JSONException before any parsing.
	 */
	public static BiliCategoryList parseCategoryList(Context context, String response) throws IOException, JSONException, BiliApiException {
        if (TextUtils.isEmpty(response)) {
            throw new JSONException("empty response");
        }

		Class<JSONObject> jsonClass = JSONObject.class;

		Object oRoot = new JSONTokener(response).nextValue();
		if (!jsonClass.isInstance(oRoot)) {
			throw new JSONException("failed to parse response");
		}

		JSONObject jRoot = (JSONObject) oRoot;

        return parseCategoryList(context, jRoot);
	}

}
