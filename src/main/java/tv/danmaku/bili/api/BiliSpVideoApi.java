/*
 * Calls the special (sp) endpoints: attention, add and delete change the user's collection for one
 * spid, and the list call fetches the collected specials a page at a time. Each request is a GET
 * carrying the current token and the spid under both the spid and id parameters. Change calls
 * return nothing and report failure only by throwing BiliApiException. List results come back as
 * BiliVideoData items that each wrap a BiliSpecialData.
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

public class BiliSpVideoApi {
    private static final String TAG = BiliSpVideoApi.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;

    
    /** 收藏专辑 */
    public static void attention(Context context, int spid) throws IOException, HttpException, JSONException, BiliApiException {
        // Collects the special; success is a reply whose code is 0 or absent, checked in execute.
        BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
        builder.path("sp/attention");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("spid", String.valueOf(spid));
        builder.appendQueryParameter("id", String.valueOf(spid));
        HttpGet httpGet = builder.buildHttpGet();
        execute(context, httpGet);
    }

    /** api result
        {"code":0}
     */
    private static void execute(Context context, HttpGet httpGet)
            throws IOException, HttpException, JSONException, BiliApiException {
        // This call passes no cache saver, so change requests go through the HTTP layer without
        // one.
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet);
        if (jRoot == null) {
            // A null root becomes error code -1 with no message, so callers can still tell failure
            // from success.
            throw new BiliApiException(-1, null);
        } else {
            // A missing code reads as 0, so a reply without one counts as success.
            int jCode = jRoot.optInt("code");
            if (jCode != 0) {
                throw new BiliApiException(jCode, jRoot.optString("error"));
            }
        }
    }
    
    /**
     * Same request shape as attention but on sp/add; the outcome is judged only by execute.
     */
    public static void add(Context context, int spid) throws IOException, HttpException, BiliApiException, JSONException {
        BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
        builder.path("sp/add");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("spid", String.valueOf(spid));
        builder.appendQueryParameter("id", String.valueOf(spid));
        HttpGet httpGet = builder.buildHttpGet();
        execute(context, httpGet);
    }

    /** 取消收藏专辑 */
    public static void delete(Context context, int spid) throws IOException, HttpException, BiliApiException, JSONException {
        BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
        builder.path("sp/del");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("spid", String.valueOf(spid));
        builder.appendQueryParameter("id", String.valueOf(spid));
        HttpGet httpGet = builder.buildHttpGet();

        // Same checks as execute, written out here; a null root throws -1 through the one-argument
        // constructor.
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet);

        if (jRoot == null) {
            throw new BiliApiException(-1);
        } else {
            int jCode = jRoot.optInt("code");
            if (jCode != 0) {
                throw new BiliApiException(jCode, jRoot.optString("error"));
            }
        }
    }
    
    /**
     * page and pageSize go to the server, and page is reused below to compute whether more pages
     * exist.
     */
    public static BiliVideoDataList getFavoriteSpVideoList(Context context, int page, int pageSize, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException, BiliApiException {
        BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
        builder.path("sp/list");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("page", String.valueOf(page));
        builder.appendQueryParameter("pagesize", String.valueOf(pageSize));
        HttpGet httpGet = builder.buildHttpGet();
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);
        return parseFavoriteSpVideoList(context, jRoot, page, pageSize);
    }
    
    
    private static BiliVideoDataList parseFavoriteSpVideoList(Context context, JSONObject jRoot, int page, int pageSize)
    	        throws BiliApiException {
    	        // A reply without pages is treated as an error, code -1, carrying any error text
    	        // the server sent.
    	        if (!jRoot.has("pages")) {
    	            throw new BiliApiException(-1, jRoot.optString("error"));
    	        }
    
    	        BiliVideoDataList videoList = new BiliVideoDataList();
    
    	        // get has more
    	        videoList.mHasMoreData = page < jRoot.optInt("pages");
    
    	        ArrayList<JSONObject> jList = BiliApi.getBiliArray(jRoot, "list");
    	        if (jList != null) {
    	            for (JSONObject jData : jList) {
    	                if (jData != null) {
    	                    BiliSpecialData spData = new BiliSpecialData();
    	                    // Only spid, title, cover and create time are read on this path;
    	                    // counts and description stay at their defaults.
    	                    spData.setJSONDataFromSpApi(context, jData);
    
    	                    BiliVideoData videoData = new BiliVideoData();
    	                    videoData.mSpecialData = spData;
    	                    videoList.mList.add(videoData);
    	                }
    	            }
    	        }
    
    	        return videoList;
    	    }



    
    public static BiliVideoDataList parseFavoriteSpVideoList(Context context, String response, int page, int pageSize)
            throws JSONException, BiliApiException {
        if (TextUtils.isEmpty(response)) {
            throw new JSONException("empty response");
        }

        // nextValue can return non-object JSON values, so the type check turns those into a
        // JSONException as well.
        Object oRoot = new JSONTokener(response).nextValue();
        if (!JSONObject.class.isInstance(oRoot)) {
            throw new JSONException("failed to parse response");
        }
        JSONObject jRoot = (JSONObject) oRoot;
        return parseFavoriteSpVideoList(context, jRoot, page, pageSize);
    }

}
