/*
 * Queries the live service for paged room lists and single room details, and parses the replies
 * into BiliLiveVideoData objects. Each getOnlineLiveList and getLiveList overload ends in the
 * seven-argument getLiveList. That method builds a tokenized GET with status, order, page, page
 * size and the app version code, sends it with an optional cache saver, and passes the root object
 * to parseLiveList. The String parseLiveList overload tokenizes text and delegates to the
 * JSONObject one. getLiveRoomData follows the same request path into parseLiveData, which also
 * requires a "data" object.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.PackageManagerHelper;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliLiveApi {

    public static BiliVideoDataList getOnlineLiveList(Context context, int page, HttpCacheSaver cacheSaver)
            throws IOException, JSONException, HttpException, BiliApiException {

        // A null keyword means the request is sent without a "keyword" parameter.
        return getOnlineLiveList(context, page, null, cacheSaver);
    }

    public static BiliVideoDataList getOnlineLiveList(Context context, int page, @Nullable String keyword, HttpCacheSaver cacheSaver)
            throws IOException, JSONException, HttpException, BiliApiException {

        // Online listing is fixed at 25 rooms per page, status "LIVE" only, and order "online".
        return getLiveList(context, page, 25, keyword, new String[] {"LIVE"}, "online", cacheSaver);
    }

    public static BiliVideoDataList getLiveList(Context context, int page, int pagesize, String[] status, String order, HttpCacheSaver cacheSaver)
            throws IOException, JSONException, HttpException, BiliApiException {

        return getLiveList(context, page, pagesize, null, status, order, cacheSaver);
    }

    public static BiliVideoDataList getLiveList(Context context, int page, int pagesize, @Nullable String keyword, String[] status, String order, HttpCacheSaver cacheSaver)
            throws IOException, JSONException, HttpException, BiliApiException {

        BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://live.bilibili.com");
        uriBuilder.path("api/room_list");

        StringBuilder builder = new StringBuilder();
        // Joins statuses with commas, with no trailing comma: {"LIVE", "PREPARING"} becomes
        // "LIVE,PREPARING", and an empty array gives an empty parameter. status must be non-null,
        // or reading its length throws NullPointerException.
        for (int i = 0; i < status.length; i++) {
            builder.append(status[i]);
            if (i < (status.length - 1)) {
                builder.append(',');
            }
        }

        // "buld" is sent as the installed package's version code, read through
        // PackageManagerHelper.
        uriBuilder.appendQueryParameter("status",   builder.toString())
                .appendQueryParameter("order",    order)
                .appendQueryParameter("page",     String.valueOf(page))
                .appendQueryParameter("pagesize", String.valueOf(pagesize))
                .appendQueryParameter("buld",     String.valueOf(PackageManagerHelper.getVersionCode(context)))
                .setCurrentToken(context);

        // Null and empty keywords are treated the same, and neither adds a parameter.
        if (!TextUtils.isEmpty(keyword)) {
            uriBuilder.appendQueryParameter("keyword", keyword);
        }

        HttpGet httpGet = uriBuilder.buildHttpGet();
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);

        return parseLiveList(context, jRoot, page);
    }

    public static BiliVideoDataList parseLiveList(Context context, String json, int curPage)
            throws JSONException, IOException, BiliApiException {

        // Null or empty text fails as a JSONException before tokenizing.
        if (TextUtils.isEmpty(json)) {
            throw new JSONException("empty response");
        }

        Object jToken = new JSONTokener(json).nextValue();
        if (!JSONObject.class.isInstance(jToken)) {
            throw new JSONException("failed to parse response");
        }

        JSONObject jRoot = (JSONObject) jToken;
        return parseLiveList(context, jRoot, curPage);
    }

    public static BiliVideoDataList parseLiveList(Context context, JSONObject jRoot, int curPage)
            throws IOException, JSONException, BiliApiException {

        // Same code rule as the history parser: a missing "code" gives -1, only negative codes
        // fail, and 0 or positive codes pass.
        if (!jRoot.has("code")) {
            throw new BiliApiException(-1, jRoot.optString("error"));
        }

        final int code = jRoot.optInt("code", -1);
        if (code < 0) {
            throw new BiliApiException(code, jRoot.optString("error"));
        }

        final BiliVideoDataList videoList = new BiliVideoDataList();
        // More data exists when the server's page count is above the requested page: "pages" 3
        // with curPage 2 gives true, and curPage 3 gives false. A missing "pages" reads as 0, so
        // the result is false.
        videoList.mHasMoreData = (jRoot.optInt("pages") > curPage);
        ArrayList<JSONObject> jList = BiliApi.getBiliArray(jRoot, "list");
        if (jList != null) {
            for (JSONObject jData : jList) {
                if (jData != null) {
                    // Each non-null entry becomes a BiliLiveVideoData stored in the general video
                    // list, so callers must cast to reach the live fields.
                    BiliLiveVideoData video = new BiliLiveVideoData();
                    video.setJSONDataFromLiveListApi(jData);
                    videoList.mList.add(video);
                }
            }
        }

        return videoList;
    }

    public static BiliLiveVideoData getLiveRoomData(Context context, int roomId, HttpCacheSaver cacheSaver)
            throws IOException, HttpException, JSONException, BiliApiException {

        BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://live.bilibili.com");
        uriBuilder.path("api/room_info")
                .appendQueryParameter("room_id", String.valueOf(roomId))
                .appendQueryParameter("buld", String.valueOf(PackageManagerHelper.getVersionCode(context)))
                .setCurrentToken(context);

        HttpGet httpGet = uriBuilder.buildHttpGet();
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);

        return parseLiveData(context, jRoot);
    }

    public static BiliLiveVideoData parseLiveData(Context context, JSONObject jRoot)
            throws BiliApiException {

        if (!jRoot.has("code")) {
            throw new BiliApiException(-1, jRoot.optString("error"));
        }

        final int code = jRoot.optInt("code", -1);
        if (code < 0) {
            throw new BiliApiException(code, jRoot.optString("error"));
        }

        // A missing "data" key, or one that is not an object, fails with -1 even when "code"
        // passed.
        JSONObject jData = jRoot.optJSONObject("data");
        if (jData == null) {
            throw new BiliApiException(-1, jRoot.optString("error"));
        }

        BiliLiveVideoData video = new BiliLiveVideoData();
        // The room-info mapping fills the list-level fields plus meta and schedule when those are
        // present.
        video.setJSONDataFromLiveRoomApi(jData);

        return video;
    }
}
