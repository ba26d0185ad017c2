/*
 * Turns a promo list response into a BiliPromoList. getPromoList fetches a JSON object over HTTP
 * and hands it to parsePromoList; a string overload parses raw text into the same path. Entries
 * whose type is not recognised are dropped.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliPromoListResolver {
    private static final String TAG = BiliPromoListResolver.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;
    
    public static BiliPromoList getPromoList(Context context, String url, HttpCacheSaver cacher) throws IOException,
            JSONException, HttpException, BiliApiException {
        JSONObject jRoot = HttpManager.executeGetForJSONObject(context, url, cacher);
        return parsePromoList(context, jRoot);
    }
    
    public static BiliPromoList parsePromoList(Context context, JSONObject jRoot) throws IOException, JSONException,
            BiliApiException {
        int jVersion = jRoot.optInt("version", 0);
        // A negative "version" signals an error and becomes a BiliApiException carrying that code
        // and the "error" text. A missing version counts as 0 and is accepted.
        if (jVersion < 0) {
            throw new BiliApiException(jVersion, jRoot.optString("error"));
        } else {
            BiliPromoList result = new BiliPromoList();
            // The stored version comes from the separate "ver" key, not from "version".
            result.mVersion = jRoot.optInt("ver");
            
            ArrayList<JSONObject> al = BiliApi.getBiliArray(jRoot, "list");
            if (null != al) {
                for (JSONObject jData : al) {
                    if (null != jData) {
                        BiliPromo d = new BiliPromo();
                        d.setJSONDataFromPromoApi(jData);

                        // Entries whose type matches no BiliPromo.Type name are discarded; for
                        // example, type "video" is dropped while "bilivideo" is kept.
                        if (d.getType() != BiliPromo.Type.Unknown) {
                            result.mList.add(d);
                        }
                    }
                }
            }
            return result;
        }
    }
    
    public static BiliPromoList parsePromoList(Context context, String response) throws IOException, JSONException,
            BiliApiException {
        // Empty or null text raises JSONException, and so does a top-level value that is not an
        // object, such as a JSON array.
        if (TextUtils.isEmpty(response)) {
            throw new JSONException("empty response");
        } else {
            Object oRoot = new JSONTokener(response).nextValue();
            if (JSONObject.class.isInstance(oRoot)) {
                JSONObject jRoot = (JSONObject) oRoot;
                return parsePromoList(context, jRoot);
            } else {
                throw new JSONException("failed to parse response");
            }
        }
    }
}
