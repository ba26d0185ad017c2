/*
 * Builds request URIs for the list endpoint of the video API, fetches them through HttpManager
 * with an optional cache saver, and turns the JSON reply into a BiliVideoDataList. The four fetch
 * methods differ only in which query parameters they add: a category id, a tag with a remapped id
 * and build number, an uploader id, or a choice keyed by mType. All four finish in the JSONObject
 * overload of parseVideoDataList. Two JSON-shaped static strings serve as lookup tables keyed by
 * tid, and they are read by a substring search rather than a JSON parser.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.bili.api.category.CategoryManager;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliVideoDataListResolver {

    /**
     * Maps a tid to the tag name sent as the tag parameter. It is read only through
     * getTargetValueByKey, so every entry must keep the "key": "value" shape with no quote inside
     * a value.
     */
    static final String sTagnameTable = "{\"151\": \"OVA\u2022OAD\", \"150\": \"TV\u52a8\u753b\", \"115\": \"\u56fd\u5916\u7efc\u827a\", \"61\": \"\u9884\u544a\u8d44\u8baf\", \"88\": \"\u65e5\u5267\", \"63\": \"\u5b9e\u51b5\u89e3\u8bf4\", \"64\": \"\u6e38\u620f\u6742\u8c08\", \"110\": \"\u56fd\u4ea7\", \"66\": \"\u6e38\u620f\u96c6\u9526\", \"112\": \"\u7f8e\u5267\", \"68\": \"\u7535\u7ade\u8d5b\u4e8b\", \"69\": \"\u5b9e\u51b5\u89e3\u8bf4\", \"139\": \"\u5b9e\u51b5\u89e3\u8bf4\", \"81\": \"\u6599\u7406\u5236\u4f5c\", \"80\": \"\u7f8e\u98df\u89c6\u9891\", \"49\": \"ACG\u914d\u97f3\", \"44\": \"\u5267\u60c5MMD\", \"45\": \"\u539f\u521b\u6a21\u578b\", \"43\": \"\u821e\u8e48MMD\", \"40\": \"\u6280\u672f\u5b85\", \"87\": \"\u56fd\u4ea7\", \"105\": \"\u6f14\u793a\", \"144\": \"\u7efc\u827a\u526a\u8f91\", \"89\": \"\u7f8e\u5267\", \"142\": \"\u6f2b\u5c55\", \"143\": \"cosplay\", \"140\": \"\u6e38\u620f\u6742\u8c08\", \"141\": \"\u6e38\u620f\u96c6\u9526\", \"120\": \"\u5267\u573a\u7248\", \"148\": \"TV\u52a8\u753b\", \"149\": \"OVA\u2022OAD\", \"77\": \"\u55b5\u661f\u4eba\", \"74\": \"\u65e5\u5e38\", \"132\": \"korea\u97f3\u4e50\u821e\u8e48\", \"72\": \"\u8fd0\u52a8\", \"70\": \"\u6e38\u620f\u96c6\u9526\", \"102\": \"NHK\", \"103\": \"\u8bfe\u7a0b\", \"100\": \"\u63a2\u7d22\u9891\u9053\", \"101\": \"\u56fd\u5bb6\u5730\u7406\", \"94\": \"\u5267\u573a\u7248\", \"104\": \"\u516c\u5f00\u8bfe\", \"78\": \"\u6c6a\u661f\u4eba\", \"133\": \"korea\u7efc\u827a\", \"58\": \"VOCALOID\u4e2d\u6587\u66f2\", \"114\": \"\u56fd\u5185\u7efc\u827a\", \"57\": \"UTAU\", \"56\": \"VOCALOID\", \"50\": \"\u624b\u4e66\", \"52\": \"\u52a8\u6f2b\u6742\u8c08\", \"99\": \"BBC\u7eaa\u5f55\u7247\", \"123\": \"\u624b\u529e\u6a21\u578b\", \"111\": \"\u65e5\u5267\"}";

    /**
     * Maps a tid to the tid actually sent with a tag query; for example, key 61 gives 17. A tid
     * with no entry is sent unchanged.
     */
    static final String sTidTable = "{\"151\": \"32\", \"150\": \"32\", \"115\": \"71\", \"61\": \"17\", \"88\": \"34\", \"63\": \"17\", \"64\": \"17\", \"110\": \"15\", \"66\": \"17\", \"112\": \"15\", \"68\": \"60\", \"69\": \"60\", \"139\": \"65\", \"81\": \"76\", \"80\": \"76\", \"49\": \"27\", \"44\": \"25\", \"45\": \"25\", \"43\": \"25\", \"40\": \"122\", \"87\": \"34\", \"105\": \"122\", \"144\": \"71\", \"89\": \"34\", \"142\": \"21\", \"143\": \"21\", \"140\": \"65\", \"141\": \"65\", \"120\": \"33\", \"148\": \"33\", \"149\": \"33\", \"77\": \"75\", \"74\": \"21\", \"132\": \"131\", \"72\": \"21\", \"70\": \"60\", \"102\": \"37\", \"103\": \"103\", \"100\": \"37\", \"101\": \"37\", \"94\": \"32\", \"104\": \"103\", \"78\": \"75\", \"133\": \"131\", \"58\": \"30\", \"114\": \"71\", \"57\": \"30\", \"56\": \"30\", \"50\": \"27\", \"52\": \"27\", \"99\": \"37\", \"123\": \"122\", \"111\": \"15\"}";

    /**
     * Requests one page of the list for category tid. The order parameter is added only when order
     * is not DEFAULT, so a DEFAULT request carries no order at all. cacheSaver is handed straight
     * to HttpManager.
     */
    public static BiliVideoDataList getVideoDataListByTid(Context context, int tid,
            int page, int pageSize, BiliApi.ListOrder order, HttpCacheSaver cacheSaver)
        throws IOException, JSONException, HttpException, BiliApiException {
        BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
        builder.path("list");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("type", "json");
        builder.appendQueryParameter("tid", String.valueOf(tid));
        builder.appendQueryParameter("page", String.valueOf(page));
        builder.appendQueryParameter("pagesize", String.valueOf(pageSize));
        if (order != BiliApi.ListOrder.DEFAULT) {
            builder.appendQueryParameter("order", order.getText());
        }
        HttpGet httpGet = builder.buildHttpGet();
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);
        return parseVideoDataList(context, jRoot, page, pageSize);
    }

    /**
     * Works like getVideoDataListByTid, but also adds a tag name, replaces tid with its sTidTable
     * value, and sends the app's version code as build.
     */
    public static BiliVideoDataList getVideoDataListByTagNameAndTid(Context context, int tid,
            int page, int pageSize, BiliApi.ListOrder order, HttpCacheSaver cacheSaver)
        throws IOException, JSONException, HttpException, BiliApiException {
        BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
        builder.path("list");
        builder.setCurrentToken(context);
        // The tag comes from sTagnameTable first and from CategoryManager otherwise. A null or
        // empty result leaves the tag parameter out.
        String tagname = getTagNameByTid(context, tid);
        if (!TextUtils.isEmpty(tagname)) {
            builder.appendQueryParameter("tag", tagname);
        }
        builder.appendQueryParameter("type", "json");
        // Example: tid 139 is sent as tid 65, while its tag is still looked up under 139. A tid
        // with no table entry, such as 200, is sent as 200.
        String realTid = getTargetValueByKey(String.valueOf(tid), sTidTable);
        if (realTid == null) {
            realTid = String.valueOf(tid);
        }
        builder.appendQueryParameter("tid", realTid);
        builder.appendQueryParameter("page", String.valueOf(page));
        builder.appendQueryParameter("pagesize", String.valueOf(pageSize));
        // Falls back to 0 when the package lookup fails, so build is present in every query from
        // this method.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        builder.appendQueryParameter("build", String.valueOf(versionCode));
        if (order != BiliApi.ListOrder.DEFAULT) {
            builder.appendQueryParameter("order", order.getText());
        }
        HttpGet httpGet = builder.buildHttpGet();
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);
        return parseVideoDataList(context, jRoot, page, pageSize);
    }

    /**
     * The table is checked first, so for any tid listed there its built-in name wins over
     * CategoryManager.
     */
    private static String getTagNameByTid(Context context, int tid) {
        String tagname = getTargetValueByKey(String.valueOf(tid), sTagnameTable);
        if (tagname == null) {
            tagname = CategoryManager.getStringByTid(context, tid);
        }
        return tagname;
    }

    /**
     * Returns the text between the first pair of quotes that follows the first occurrence of
     * "key":, or null when the key is absent or no closing quote follows. Example: key 61 in
     * sTidTable finds "61": and returns 17. The leading quote in the pattern keeps key 1 from
     * matching inside "61":.
     */
    private static String getTargetValueByKey(String key, String tableString) {
        // match the key followed by its colon so that an equal value is not taken for the key
        String tag = String.format(Locale.US, "\"%s\":", key);
        int startPos = tableString.indexOf(tag);
        if (startPos > -1) {
            // The search starts just past the colon, so the next quote found is the one that opens
            // the value.
            int openQuotePos = tableString.indexOf("\"", tag.length() + startPos);
            int closeQuotePos = tableString.indexOf("\"", openQuotePos + 1);
            if (openQuotePos > -1 && closeQuotePos > -1) {
                return tableString.substring(openQuotePos + 1, closeQuotePos);
            }
        }
        return null;
    }

    public static BiliVideoDataList getVideoDataListByMid(Context context, int mid,
            int page, int pageSize, BiliApi.ListOrder order, HttpCacheSaver cacheSaver)
        throws IOException, JSONException, HttpException, BiliApiException {
        BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
        builder.path("list");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("type", "json");
        builder.appendQueryParameter("mid", String.valueOf(mid));
        builder.appendQueryParameter("page", String.valueOf(page));
        builder.appendQueryParameter("pagesize", String.valueOf(pageSize));
        if (order != BiliApi.ListOrder.DEFAULT) {
            builder.appendQueryParameter("order", order.getText());
        }
        HttpGet httpGet = builder.buildHttpGet();
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);
        return parseVideoDataList(context, jRoot, page, pageSize);
    }

    public static BiliVideoDataList getHotVideoDataList(Context context, int tid,
            int page, int pageSize, BiliApi.ListOrder order, HttpCacheSaver cacheSaver, int mType, int mTid)
        throws IOException, JSONException, HttpException, BiliApiException
    {
        BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
        builder.path("list");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("type", "json");
        builder.appendQueryParameter("page", String.valueOf(page));
        builder.appendQueryParameter("pagesize", String.valueOf(pageSize));
        if (order != BiliApi.ListOrder.DEFAULT) {
            builder.appendQueryParameter("order", order.getText());
        }
        // mType picks the filter: 101 adds original=1, 102 sends the CategoryManager on-air
        // bangumi tid, and -1 sends mTid. Any other value adds none of these parameters.
        if (mType == 101) {
            builder.appendQueryParameter("original", String.valueOf(1));
        } else if (mType == 102) {
            builder.appendQueryParameter("tid", String.valueOf(CategoryManager.T2_BANGUMI__ON_AIR));
        } else if (mType == -1) {
            builder.appendQueryParameter("tid", String.valueOf(mTid));
        }
        HttpGet httpGet = builder.buildHttpGet();

        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);
        return parseVideoDataList(context, jRoot, page, pageSize);
    }

    /**
     * Throws BiliApiException with the reply's code and error text whenever code is not 0. A
     * missing code reads as -1, so it throws as well. Each non-null item of list becomes a
     * BiliVideoData unless its avid is on the blacklist.
     */
    public static BiliVideoDataList parseVideoDataList(Context context, JSONObject jRoot,
            int page, int pageSize) throws IOException, JSONException, BiliApiException {
        int retCode = jRoot.optInt("code", -1);
        if (retCode != 0) {
            throw new BiliApiException(retCode, jRoot.optString("error"));
        }
        BiliVideoDataList videoList = new BiliVideoDataList();
        // mHasMoreData ends true only when at least one item was kept, so an empty or fully
        // blacklisted page reports no more data.
        videoList.mHasMoreData = false;
        ArrayList<JSONObject> jList = BiliApi.getBiliArray(jRoot, "list");
        // A null array from getBiliArray yields an empty list rather than an error.
        if (jList != null) {
            for (JSONObject jData : jList) {
                if (jData != null) {
                    BiliVideoData videoData = new BiliVideoData();
                    videoData.setJSONDataFromListApi(jData);
                        if (!BiliAvidBlackList.isAvidBlackedOut(context, videoData.mAvid)) {
                            videoList.mList.add(videoData);
                            videoList.mHasMoreData = true;
                        }
                }
            }
        }
        return videoList;
    }

    /**
     * Parses a raw response string and then delegates to the JSONObject overload. A null or empty
     * string, or a top-level value that is not an object (an array, for example), raises
     * JSONException, and malformed text raises it from JSONTokener.
     */
    public static BiliVideoDataList parseVideoDataList(Context context, String response, int page, int pageSize)
        throws IOException, JSONException, BiliApiException
    {
        if (TextUtils.isEmpty(response)) {
            throw new JSONException("empty response");
        }
        Object oRoot = new JSONTokener(response).nextValue();
        if (!JSONObject.class.isInstance(oRoot)) {
            throw new JSONException("failed to parse response");
        }
        JSONObject jRoot = (JSONObject) oRoot;
        return parseVideoDataList(context, jRoot, page, pageSize);
    }

}
