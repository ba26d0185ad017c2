/*
 * Completes a remote login: a request carrying mid and access_key query parameters is checked by
 * fetching the user's info, the resulting token is saved, and the outcome is returned as JSON and
 * also broadcast inside the app. It is registered on the HTTP server under its pattern and runs on
 * that server's worker threads.
 */
package com.bilibili.tv.server;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.api2.entity.BLAToken;

public class RemoteLoginHandler implements HttpRequestHandler {

    public static final String ACTION_REMOTE_LOGGEDIN = "com.bilibili.tv.action.REMOTE_LOGGEDIN";
    private static final String EXTRAS_RESULT = "result";
    private static final String EXTRAS_ERROR_CODE = "errorcode";

    public static final String PATH = "/bili/login";
    private static final String PATTERN = "/bili/login*";

    private static final String TAG = "RemoteLoginHandler";
    private BLAClient mClient;
    private Context mContext;

    public RemoteLoginHandler(Context context){
        // Only the application context is kept, and it is used to send the broadcast.
        mContext = context.getApplicationContext();
        mClient = BLAClient.defaultClient(context);
    }
    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
        String url = request.getRequestLine().getUri();

        Uri uri = Uri.parse(url);
        // only the path is logged, the query carries the access key
        DebugLog.i(TAG, "handle request:" + uri.getPath());

        BLAToken token = new BLAToken();
        // getQueryParameter returns null for an absent parameter, so a request without a query
        // gives a token with null fields.
        String mid = uri.getQueryParameter("mid");
        String accessKey = uri.getQueryParameter("access_key");
        token.mMid = mid;
        token.mAccessKey = accessKey;

        BLAMyInfo myInfo = null;
        JSONObject json = new JSONObject();
        try {
            myInfo = mClient.callMyInfo(token);
            // The mid reported by the user info replaces the one from the query before the token
            // is saved.
            token.mMid = myInfo.mMid;
            mClient.saveToken(token);
            DebugLog.i(TAG, "success to get user info: " + myInfo.mUName);
        } catch (BiliApiException e) {
            try {
                // An error code is recorded only for API errors; myInfo stays null, so result
                // becomes false.
                json.put(EXTRAS_ERROR_CODE, e.mCode);
            } catch (JSONException ignore) {
            }
        }

        try {
            json.put(EXTRAS_RESULT, myInfo != null);
        } catch (JSONException ignore) {
        }
        // The status is 200 on failure too; callers read the body, e.g. result true on success, or
        // result false plus errorcode after an API error.
        response.setStatusCode(HttpStatus.SC_OK);
        response.setEntity(new StringEntity(json.toString(), "UTF-8"));

        Intent intent = new Intent(ACTION_REMOTE_LOGGEDIN);
        intent.putExtra(EXTRAS_RESULT, myInfo!=null);
        // -1 means no API error code was recorded.
        intent.putExtra(EXTRAS_ERROR_CODE, json.optInt(EXTRAS_ERROR_CODE, -1));
        mContext.sendBroadcast(intent);
    }

    @Override
    public String getPattern() {
        return PATTERN;
    }
}
