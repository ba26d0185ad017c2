/*
 * Fetches one user's profile by member id. A GET URL is built on the userinfo path with the
 * current token, a json type and the mid. The request runs and returns a JSON object, and
 * parseUserInfo turns that object into a BiliUserInfo. A non-zero code in the reply is raised as
 * BiliApiException and is not parsed.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpManager;

public class BiliUserInfoApi {

    public static BiliUserInfo getUserInfo(Context context, int mid) throws IOException, HttpException,
            JSONException, BiliApiException {
        BLAUriBuilder builder = BLAUriBuilder.parse("https://api.bilibili.com");
        builder.path("userinfo");
        builder.setCurrentToken(context);
        builder.appendQueryParameter("type", "json");
        builder.appendQueryParameter("mid", String.valueOf(mid));
        HttpGet httpGet = builder.buildHttpGet();
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet);
        BiliUserInfo userInfo = parseUserInfo(jRoot);

        return userInfo;
    }

    private static BiliUserInfo parseUserInfo(JSONObject jRoot) throws BiliApiException {
        // A reply without a code key counts as 0 and so is parsed as success. When the error key
        // is absent, the exception gets an empty message.
        int retCode = jRoot.optInt("code", 0);
        if (retCode != 0) {
            String errInfo = jRoot.optString("error");
            throw new BiliApiException(retCode, errInfo);
        }
        BiliUserInfo userInfo = new BiliUserInfo();
        userInfo.setJSONDataFromUserInfoApi(jRoot);
        return userInfo;
    }

}
