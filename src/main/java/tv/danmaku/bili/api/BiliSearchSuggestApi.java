/*
 * Requests search suggestions for a term and turns the reply into a list of BiliSearchSuggest. The
 * reply is a JSON object whose entries sit under the keys "0", "1", "2" and so on, which the
 * parser reads in order.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliSearchSuggestApi {
	private static final String TAG = BiliSearchSuggestApi.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;
	
	
	
	public static ArrayList<BiliSearchSuggest> getSuggestList(Context context, String term, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException, BiliApiException {
	    BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
	    builder.path("suggest");
	    builder.setCurrentToken(context);
	    builder.appendQueryParameter("type", "json");
	    builder.appendQueryParameter("term", term);
	    HttpGet httpGet = builder.buildHttpGet();

	    JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);
	    // Parsing gets no error-code check here; a reply without numbered objects just yields an
	    // empty list.
	    return parseSuggestList(context, jRoot, term);
	}
	
	
	private static ArrayList<BiliSearchSuggest> parseSuggestList(Context context, JSONObject jRoot, String term) {
	    ArrayList<BiliSearchSuggest> arraylist = new ArrayList<BiliSearchSuggest>();
        if (jRoot != null) {
            // length counts every key, so the loop tries "0" up to length - 1; a reply with keys
            // "0" and "1" yields two suggestions, and a missing or non-object index is skipped.
            int length = jRoot.length();
            for (int i = 0; i < length; i++) {
                JSONObject jData = jRoot.optJSONObject(String.valueOf(i));
                if (jData != null) {
                    BiliSearchSuggest suggest = new BiliSearchSuggest();
                    suggest.setJSONDataFromSearchSuggestApi(context, jData);
                    arraylist.add(suggest);
                }
            }
        }
        return arraylist;
	}
	

}
