/*
 * Fetches BP rank data with authenticated GET requests and turns the JSON into model objects. Both
 * methods throw BiliApiException when the response "code" is non-zero. They also share
 * parseRankList to turn a list of JSON objects into BPRank entries.
 */
package tv.danmaku.bili.api.bp;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpManager;

public class BPRankListApi {
    /**
     * Builds a GET to "bp/info" for one video, using the current token, and returns the summary
     * together with the first rank list.
     */
    public static BPRankListInfo getRankListInfo(Context context, int aid) throws IOException, HttpException, JSONException, BiliApiException {
        BLAUriBuilder builder = BLAUriBuilder.parse("https://api.bilibili.com");
        builder.path("bp/info").appendQueryParameter("aid", String.valueOf(aid)).setCurrentToken(context);
        HttpGet httpGet = builder.buildHttpGet();
        JSONObject response = HttpManager.executeGetForJSONObject(context, httpGet);
        int code = response.optInt("code");
        if (code != 0) {
            throw new BiliApiException(code, response.optString("message"));
        }
        BPRankListInfo rankListInfo = new BPRankListInfo();
        // getJSONObject throws JSONException if "data" is missing or not an object, and that
        // exception is passed on to the caller.
        JSONObject data = response.getJSONObject("data");
        rankListInfo.setDataFromApi(data);
        // The list is read from inside "data" here, whereas getRankList reads it from the top
        // level of the response.
        ArrayList<JSONObject> array = BiliApi.getBiliArray(data, "list");
        // With no list, mRankList stays null rather than becoming an empty list.
        if (array != null) {
            rankListInfo.mRankList = parseRankList(array);
        }
        return rankListInfo;
    }

    /**
     * Fetches one page of ranks for a video. It returns null when the list is absent or empty, for
     * example on a page past the last one, so callers must check for null.
     */
    public static BPRankList getRankList(Context context, int aid, int page) throws IOException, HttpException, JSONException, BiliApiException {
        BLAUriBuilder builder = BLAUriBuilder.parse("https://api.bilibili.com");
        builder.path("bp/bp_list").appendQueryParameter("aid", String.valueOf(aid)).appendQueryParameter("page", String.valueOf(page)).setCurrentToken(context);
        HttpGet httpGet = builder.buildHttpGet();
        JSONObject response = HttpManager.executeGetForJSONObject(context, httpGet);
        int code = response.optInt("code");
        if (code != 0) {
            throw new BiliApiException(code, response.optString("message"));
        }
        BPRankList rankList = new BPRankList();
        ArrayList<JSONObject> array = BiliApi.getBiliArray(response, "list");
        if (array == null || array.isEmpty()) {
            rankList = null;
        } else {
            rankList.mRankList = parseRankList(array);
            // "pages" is read from the top level of the response and falls back to 0 if it is
            // absent.
            rankList.mPages = response.optInt("pages");
        }
        return rankList;
    }

    /**
     * Keeps server order and sizes the result to the input, so 20 JSON entries give 20 BPRank
     * objects in the same order.
     */
    private static List<BPRank> parseRankList(ArrayList<JSONObject> rankList) {
        List<BPRank> dataList = new ArrayList<>(rankList.size());
        for (int i = 0; i < rankList.size(); i++) {
            JSONObject json = rankList.get(i);
            BPRank data = new BPRank();
            data.setDataFromApi(json);
            dataList.add(data);
        }
        return dataList;
    }

}
