/*
 * Runs keyword searches against the search endpoint and turns the JSON into a BiliVideoDataList,
 * plus a small handshake that spaces out searches. Starting a request clears a shared ready flag,
 * and setSearchApiReady sets it again and wakes waiters. waitSearchApiReady blocks for at most one
 * second while the flag is clear. The raw string overload parses cached text through the same
 * result rules as a live request.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliSearchApi {
    public static final long DELAY_MILLI_AFTER_SUCCEEDED = 1000;
    public static final long DELAY_MILLI_AFTER_FAILED = 10000;
    
    /**
     * Guards mReady and serves as the monitor for wait and notifyAll; the flag is only read or
     * written inside synchronized blocks on it.
     */
    private static Object mReadyLock = new Object();
    private static boolean mReady = true;

    public static void setSearchApiReady() {
        DebugLog.efmt("BiliSearchApi", "setSearchApiReady");

        synchronized (mReadyLock) {
            mReady = true;
            // notifyAll wakes every thread waiting in waitSearchApiReady, not just one.
            mReadyLock.notifyAll();
        }
    }

    public static void waitSearchApiReady() {
        DebugLog.efmt("BiliSearchApi", "waitSearchApiReady");

        try {
            synchronized (mReadyLock) {
                // The wait is a single timed wait with no loop, so the method returns on notify,
                // after 1000 ms or on a spurious wakeup, without checking the flag again.
                if (!mReady) {
                    DebugLog.efmt("BiliSearchApi", "wait");
                    mReadyLock.wait(DELAY_MILLI_AFTER_SUCCEEDED);
                } else {
                    DebugLog.efmt("BiliSearchApi", "is ready");
                }
            }
        } catch (InterruptedException e) {
            // An interrupt is logged and the method returns as if the wait had ended.
            DebugLog.printStackTrace(e);
        }
    }

	public static BiliVideoDataList getSearchList(Context context, String keyword, BiliApi.SearchOrder searchOrder, int page, int pageSize, HttpCacheSaver cacheSaver) throws IOException, HttpException, JSONException, BiliApiException {
		BiliVideoDataList videoList = new BiliVideoDataList();
		// An empty or null keyword sends no request and returns an empty list with mHasMoreData
		// left at its default.
		if (!TextUtils.isEmpty(keyword)) {
		    BLAUriBuilder builder = BLAUriBuilder.parse("http://api.bilibili.com");
			builder.path("search");
			builder.setCurrentToken(context);
			builder.appendQueryParameter("type", "json");
			builder.appendQueryParameter("page", String.valueOf(page));
			builder.appendQueryParameter("pagesize", String.valueOf(pageSize));
			builder.appendQueryParameter("order", searchOrder.getText());
			builder.appendQueryParameter("keyword", keyword);
			HttpGet httpGet = builder.buildHttpGet();

			synchronized (mReadyLock) {
				// The flag is cleared before the request and stays cleared until setSearchApiReady
				// is called, so later waitSearchApiReady calls may block up to a second.
				mReady = false;
			}

			JSONObject jRoot = HttpManager.executeGetForJSONObject(context, httpGet, cacheSaver);
			videoList = parseSearchList(context, jRoot, page, pageSize);
		}
		return videoList;
	}
	
	
	private static BiliVideoDataList parseSearchList(Context context, JSONObject jRoot, int page, int pageSize)
	        throws BiliApiException {
        // A missing code reads as 0 and counts as success; any other value throws with a message
        // like "-3, error text".
        int retCode = jRoot.optInt("code", 0);
        if (0 != retCode) {
            throw new BiliApiException(retCode, String.format(Locale.US, "%d, %s", retCode, jRoot.optString("error")));
        }

        BiliVideoDataList videoList = new BiliVideoDataList();

        // get has more
        int pages = jRoot.optInt("numPages");
        // With numPages 5, page 4 gives true and page 5 gives false; a missing numPages reads as
        // 0, so there is no more data.
        videoList.mHasMoreData = (pages > page);
        
        ArrayList<JSONObject> jList = BiliApi.getBiliArray(jRoot, "result");
        if (jList != null) {
            for (JSONObject jData : jList) {
                if (jData != null) {
                    String type = jData.optString("type");
                    // Entries with no type and mylist entries are dropped; types other than
                    // special and video also fall through unused.
                    if (!TextUtils.isEmpty(type) && !type.equalsIgnoreCase("mylist")) {
                        if (type.equalsIgnoreCase("special")) {
                            BiliVideoData videoData = new BiliVideoData();
                            BiliSpecialData specialData = new BiliSpecialData();
                            specialData.setJSONDataFromSpSearchApi(context, jData);
                            // A special entry is carried in a BiliVideoData whose only filled part
                            // is mSpecialData.
                            videoData.mSpecialData = specialData;
                            videoList.mList.add(videoData);
                        } else if (type.equalsIgnoreCase("video")) {
                            BiliVideoData videoData = new BiliVideoData();
                            videoData.setJSONDataFromSearchApi(jData);
                            // Videos whose avid is on the blacklist are dropped, so a page can
                            // hold fewer items than pageSize.
                            if (!BiliAvidBlackList.isAvidBlackedOut(context, videoData.mAvid)) {
                                videoList.mList.add(videoData);
                            }
                        }
                    }
                }
            }
        }

        return videoList;
	}
	
	public static BiliVideoDataList parseSearchList(Context context, String response, int page, int pageSize)
	        throws JSONException, BiliApiException {
        if (TextUtils.isEmpty(response)) {
            throw new JSONException("empty response");
        }

        Object oRoot = new JSONTokener(response).nextValue();
        if (!JSONObject.class.isInstance(oRoot)) {
            throw new JSONException("failed to parse response");
        }
        JSONObject jRoot = (JSONObject) oRoot;
        return parseSearchList(context, jRoot, page, pageSize);
	}
}
