/*
 * Builds the address of the promo version file for the device's screen density, fetches it as JSON
 * and wraps it in a BiliPromoVerIndex. The density comes from a string resource and is mapped to a
 * density the server offers. The two parse overloads let a cached raw string or an already parsed
 * object go through the same path.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;

public class BiliPromoVerIndexResolver {
    private static final String TAG = BiliPromoVerIndexResolver.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = false;
    
    // maps the device dpi to the dpi of the promo version file
    private static final HashMap<String, String> sSupportedDpis = new HashMap<String, String>() {
        private static final long serialVersionUID = -130007260622125663L;

        {
            put("hdpi", "hdpi");
            put("xhdpi", "xhdpi");
            // tvdpi devices get the xhdpi file, so the map's value, not its key, is what goes into
            // the path.
            put("tvdpi", "xhdpi");
            put("xxhdpi", "xxhdpi");
        }
    };

	public static BiliPromoVerIndex getPromoVerIndex(Context context, HttpCacheSaver cacheSaver) throws IOException, JSONException, HttpException, BiliApiException {
	    String dpi = context.getString(R.string.blc_device_dpi);
	    String supportedDpi;
	    // An empty or unlisted density (for example ldpi or xxxhdpi) falls back to hdpi, so a
	    // request URL is built for every device.
	    if (!TextUtils.isEmpty(dpi) && sSupportedDpis.containsKey(dpi)) {
	        supportedDpi = sSupportedDpis.get(dpi);
	    } else {
	        supportedDpi = "hdpi";  // default dpi
	    }
		Uri.Builder uriBuilder = Uri.parse("http://app.bilibili.com").buildUpon();
		// Locale.US keeps the format independent of the device locale; with xhdpi the path is
		// promo/android3/ver.android3.xhdpi.ver.
		String path = String.format(Locale.US, "promo/android3/ver.android3.%s.ver", supportedDpi);
		uriBuilder.path(path);
		String url = uriBuilder.toString();
		JSONObject jRoot = HttpManager.executeGetForJSONObject(context, url, cacheSaver);
		return parsePromoVerIndex(context, jRoot);
	}

	public static BiliPromoVerIndex parsePromoVerIndex(Context context, JSONObject jRoot)
	        throws IOException, JSONException, BiliApiException {
		BiliPromoVerIndex idx = new BiliPromoVerIndex();
		// The index object reads its own fields from the root; any JSON or API error it raises
		// passes to the caller.
		idx.setJSONDataFromPromoVerApi(jRoot);
		return idx;
	}
    public static BiliPromoVerIndex parsePromoVerIndex(Context context, String response)
            throws IOException, JSONException, BiliApiException {
        if (TextUtils.isEmpty(response)) {
            throw new JSONException("empty response");
        }
        
        // nextValue may return an array, string or number for valid JSON, so the type check below
        // turns anything but an object into a JSONException.
        Object oRoot = new JSONTokener(response).nextValue();
        if (!JSONObject.class.isInstance(oRoot)) {
            throw new JSONException("failed to parse response");
        }
        JSONObject jRoot = (JSONObject) oRoot;
        return parsePromoVerIndex(context, jRoot);
    }

}
