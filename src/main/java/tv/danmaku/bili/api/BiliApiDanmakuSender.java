/*
 * Posts one comment entry for a video or live room and returns the id the server assigns. The
 * target host and path, the query parameters and a form body are built with BLAUriBuilder, and the
 * stored login token is attached when it is complete. The response is then read as JSON for its
 * "dmid" field.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.org.apache.http.util.TextUtils;

public class BiliApiDanmakuSender {
	private static final boolean ENABLE_VERBOSE = true;
	
    private static final String TAG = BiliApiDanmakuSender.class.getSimpleName();
    
    /**
     * Convenience form with medium size, white color and left-flying mode; the returned id is
     * discarded.
     */
    public static void sendDanmaku(Context context, String cid, String avid, String page, String danmakuText, int playTimeMS)
    		throws IOException, HttpException {
    	sendDanmaku(context, cid, avid, page, BiliApi.TEXT_SIZE_MEDIUM, danmakuText, playTimeMS, 0xFFFFFF, BiliApi.COMMENT_TYPE_FLY_TO_LEFT, null, false);
    }
    
    public static String sendDanmaku(Context context,
    		String cid, String avid, String page,
    		int fontsize, String msg, int playTimeMS,
    		int color, int mode,
    		String rnd,
    		boolean isLive) throws IOException, HttpException {
    	// Milliseconds become fractional seconds, so 12345 is sent as 12.345 in the "playTime"
    	// field.
    	double playTimeInSeconds = ((double) playTimeMS) / 1000.0;

		BLAUriBuilder builder;
		if (isLive) {
			builder = BLAUriBuilder.parse("https://live.bilibili.com");
			builder.path("api/sendmsg");
		} else {
			builder = BLAUriBuilder.parse("https://api.bilibili.com");
			builder.path("comment/post");
		}
		builder.appendQueryParameter("platform", "android");
		builder.appendQueryParameter("cid", cid);
		builder.appendQueryParameter("pid", page);
		builder.appendQueryParameter("aid", avid);
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	BLAToken token = BLAClient.defaultClient(context).loadToken();
        // Access key and mid are added only when the token has both; otherwise the post goes out
        // without login data.
        if (token != null && !TextUtils.isEmpty(token.mAccessKey) && !TextUtils.isEmpty(token.mMid)) {
        	builder.setAccessKey(token.mAccessKey);
        	nameValuePairs.add(new BasicNameValuePair("mid", token.mMid));
        }
    	nameValuePairs.add(new BasicNameValuePair("type", "json"));
    	nameValuePairs.add(new BasicNameValuePair("cid", cid));
    	nameValuePairs.add(new BasicNameValuePair("playTime", String.valueOf(playTimeInSeconds)));
    	// Colors go as decimal text, so 0xFFFFFF is sent as "16777215".
    	nameValuePairs.add(new BasicNameValuePair("color", String.valueOf(color)));
    	nameValuePairs.add(new BasicNameValuePair("msg", msg));
    	nameValuePairs.add(new BasicNameValuePair("fontsize", String.valueOf(fontsize)));
    	nameValuePairs.add(new BasicNameValuePair("mode", String.valueOf(mode)));
    	nameValuePairs.add(new BasicNameValuePair("pool", "0"));
    	// rnd is optional and is left out when null or empty.
    	if (!TextUtils.isEmpty(rnd)) {
    		nameValuePairs.add(new BasicNameValuePair("rnd", rnd));
    	}

    	HttpPost httpRequest = builder.buildHttpPost();
		httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		
		String response = HttpManager.executeForString(context, httpRequest);
        if (ENABLE_VERBOSE) {
        	DebugLog.v(TAG, response);
        }
        
        // Returns the "dmid" value, which is an empty string when that key is absent; an empty
        // response or unparseable JSON gives null.
        if (!TextUtils.isEmpty(response)) {
        	try {
				JSONObject jsonObj = new JSONObject(response);
				return jsonObj.optString("dmid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        return null;
    }
}
