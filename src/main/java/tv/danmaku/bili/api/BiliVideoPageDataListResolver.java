/*
 * Fetches the view API record for an av id and turns it into a BiliVideoPageDataList.
 * getVideoPageListByAvid builds the request URL and runs a GET through HttpManager, then hands the
 * JSON root to parseVideoPageList. That method rejects negative codes, copies the top-level
 * metadata, and builds one BiliVideoPageData for each non-null entry in the "list" array. The
 * String overload parses raw response text and then delegates to the JSON overload.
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

public class BiliVideoPageDataListResolver {

    public static BiliVideoPageDataList getVideoPageListByAvid(Context context, int avid,
            HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException,
            BiliApiException {
        BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
        builder.path("view");
        // The current token comes from the context and is attached to the builder before the query
        // parameters are added.
        builder.setCurrentToken(context);
        builder.appendQueryParameter("type", "json");
        builder.appendQueryParameter("batch", "1");
        builder.appendQueryParameter("id", String.valueOf(avid));
        builder.appendQueryParameter("check_area", "1");
        HttpGet httpGet = builder.buildHttpGet();
        // The optional cacheSaver is passed straight through to HttpManager; this class does no
        // caching itself.
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);
        return parseVideoPageList(context, jRoot, avid);
    }

    public static BiliVideoPageDataList parseVideoPageList(Context context, JSONObject jRoot,
            int avid) throws IOException, JSONException, BiliApiException {
        // A missing code counts as 0, and only negative codes are errors. For example, code -404
        // with error "x" throws BiliApiException(-404, "x"), while a code of 0 or any positive
        // code goes on to parsing.
        int jCode = jRoot.optInt("code", 0);
        if (jCode < 0) {
            throw new BiliApiException(jCode, jRoot.optString("error"));
        }
        BiliVideoPageDataList pageList = new BiliVideoPageDataList();
        pageList.setJSONDataFromViewApi(jRoot);
        ArrayList<JSONObject> jList = BiliApi.getBiliArray(jRoot, "list");
        if (jList != null) {
            for (JSONObject jData : jList) {
                if (jData == null) {
                    continue;
                }
                // Page numbers start at 1 and count only the pages actually added. So a list of
                // [a, null, b] yields pages 1 and 2, not 1 and 3.
                BiliVideoPageData pageData = new BiliVideoPageData(avid, pageList.mPageList.size() + 1);
                pageData.setJSONDataFromViewApi(jData);
                // Each page takes the parent's tid after its own JSON is applied, so every page
                // carries the video's category.
                pageData.mTid = pageList.mTid;
                pageList.mPageList.add(pageData);
            }
        }
        return pageList;
    }

    public static BiliVideoPageDataList parseVideoPageList(Context context, String response, int avid)
            throws IOException, JSONException, BiliApiException {
        // An empty or null body is reported as a JSONException rather than a parse failure later
        // on.
        if (TextUtils.isEmpty(response)) {
            throw new JSONException("empty response");
        }
        Class<JSONObject> jsonClass = JSONObject.class;
        Object oRoot = new JSONTokener(response).nextValue();
        // nextValue can return an array, string or number; anything that is not a JSONObject is
        // rejected.
        if (!jsonClass.isInstance(oRoot)) {
            throw new JSONException("failed to parse response");
        }
        JSONObject jRoot = (JSONObject) oRoot;
        return BiliVideoPageDataListResolver.parseVideoPageList(context, jRoot, avid);
    }

}
