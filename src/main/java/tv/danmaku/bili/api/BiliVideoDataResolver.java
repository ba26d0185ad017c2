/*
 * Fetches the view endpoint for one avid and page, with no cache saver, and fills a new
 * BiliVideoData from the reply.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpManager;

public class BiliVideoDataResolver {

    /**
     * The request carries the current token, type=json, the page, and the avid as id.
     */
    public static BiliVideoData getVideoDataByAvid(Context context, int avid, int page)
        throws IOException, JSONException, HttpException
    {
        BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
        builder.path("view");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("type", "json");
        builder.appendQueryParameter("page", String.valueOf(page));
        builder.appendQueryParameter("id", String.valueOf(avid));
        HttpGet httpGet = builder.buildHttpGet();
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet);
        BiliVideoData videoData = new BiliVideoData();
        // The avid is taken from the argument and set before the reply is parsed into the object.
        videoData.mAvid = avid;
        videoData.setJSONDataFromViewApi(jRoot);
        return videoData;
    }

}
