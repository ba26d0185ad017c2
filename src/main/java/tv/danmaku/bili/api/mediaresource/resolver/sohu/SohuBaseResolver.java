/*
 * Turns a raw id of the form aid|vid into one playable MediaResource from a JSON video-info API.
 * resolveVodIndex fetches the info and checks its status field. It then builds one PlayIndex for
 * each definition in DEFINITIONS, from parallel comma-separated lists of segment URLs, byte sizes
 * and durations. resolve keeps the PlayIndex for the requested definition, or the first one, and
 * rebuilds the VodIndex around it.
 */
package tv.danmaku.bili.api.mediaresource.resolver.sohu;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import junit.framework.Assert;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.api.mediaresource.resolver.BaseTypedResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.app.AppConfig;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;
import tv.danmaku.media.resource.VodIndex;

public abstract class SohuBaseResolver extends BaseTypedResolver {
	public static final String FROM = "sohu";
	public static final String TYPE_TAG = "mp4";
	public static final String VSL_TAG = FROM;

	public static final String HTTP_UA = AppConfig.SYSTEM_HTTP_UA;

	private static final String API_KEY = "9859ce09997243e2072546b220f7ea3e";
	private static final String PLATFORM = "6";
	private static final String SVER = "4.0.2";
	private static final String PARTNER = "2";

	public static final String DEFINITION_HIGH = "high";// 高清
	public static final String DEFINITION_SUPER = "super";// 超清
	/**
	 * Only these two are fetched and parsed. A tag such as DEFINITION_NOR gets no PlayIndex of its
	 * own here, so resolve falls back to the first one, high, if getPlayIndexByTag returns null.
	 */
	private static final String[] DEFINITIONS = new String[] {
			DEFINITION_HIGH, DEFINITION_SUPER
	};

	public static final String DEFINITION_NOR = "nor"; // 标清
	public static final String DEFINITION_ORIGINAL = "original";

	public SohuBaseResolver(String definitionType) {
		// A null definition becomes DEFINITION_HIGH.
		super(FROM, definitionType == null ? DEFINITION_HIGH : definitionType);

	}

	/**
	 * Field initialisers run after the super constructor, so this reads the tag already passed up.
	 */
	private String mDefinition = getTypeTag();

	@Override
	public MediaResource resolve(Context context, ResolveParams aParams) throws ResolveException {
		Assert.assertNotNull(aParams.mRawVid);

		// ids[0] is used as aid and ids[1] as the path id, so the raw id needs at least two parts.
		String[] ids = aParams.mRawVid.split("\\|");
		Assert.assertNotNull(ids);

		final VodIndex aVodIndex = resolveVodIndex(context, aParams.mRawVid, ids);

		// 从VodIndex中提出用户想要的definition
		PlayIndex playIndex = aVodIndex.getPlayIndexByTag(mDefinition);
		if (playIndex == null) {
			// 若不存在，则取第一个
			playIndex = aVodIndex.getFirstPlayIndex();
		}

		if (playIndex == null) {
			// 若找不到任何合理的playindex
			throw new ResolveException();
		} else {
			// 找到了，那么就创建MediaResource，并重新创建VodIndex
			aVodIndex.mVodList.clear();
			aVodIndex.mVodList.add(playIndex);
			return new MediaResource(playIndex, aVodIndex);
		}
	}

	private static String buildIndexMrl(Context context, String vslTag, String vid) {
		if (TextUtils.isEmpty(vslTag)) {
			return null;
		} else {
			return String.format("http/%s://souhu/%s", vslTag, vid);
		}
	}

	private static final String PREFIX_URL = "url_";
	private static final String PREFIX_CLIPS_BYTES = "clips_bytes_";
	private static final String PREFIX_CLIPS_DURATION = "clips_duration_";

	private VodIndex resolveVodIndex(Context context, String rawVid, String[] ids) throws ResolveException {
		Uri.Builder builder = Uri.parse("http://api.tv.sohu.com/v4/video/info/").buildUpon();
		// Example: raw id 12|34 requests .../v4/video/info/34.json?aid=12 plus fixed site, key,
		// platform, version and partner parameters.
		builder.appendPath(ids[1] + ".json").appendQueryParameter("aid", ids[0]).appendQueryParameter("site", "0")
				.appendQueryParameter("api_key", API_KEY).appendQueryParameter("plat", PLATFORM).appendQueryParameter("sver", SVER)
				.appendQueryParameter("partner", PARTNER);
		String dataUrl = builder.toString();

		HttpGet dataGet = new HttpGet(dataUrl);
		dataGet.setHeader("User-Agent", HTTP_UA);
		try {
			JSONObject dataResponse = HttpManager.executeGetForJSONObject(context, dataGet);
			int status = dataResponse.getInt("status");
			String statusText = dataResponse.getString("statusText");

			// Success is decided by the JSON status field, not the HTTP code; any other value
			// throws with status and statusText.
			if (status != 200) {
				throw new ResolveException("Failed: " + status + "," + statusText);
			}

			VodIndex aVodIndex = new VodIndex();

			PlayIndex playIndex;
			String[] urls;
			String[] bytes;
			String[] durations;
			String url;
			JSONObject data = dataResponse.getJSONObject("data");
			for (String definition : DEFINITIONS) {
				playIndex = new PlayIndex(FROM, definition);

				// Keys follow one pattern, e.g. url_high_mp4, clips_bytes_high,
				// clips_duration_high; a missing key throws JSONException, wrapped below.
				urls = data.getString(PREFIX_URL + definition + "_mp4").split(",");
				bytes = data.getString(PREFIX_CLIPS_BYTES + definition).split(",");
				durations = data.getString(PREFIX_CLIPS_DURATION + definition).split(",");

				for (int i = 0; i < urls.length; i++) {
					url = urls[i];
					// The three lists are read at the same index i. Durations are seconds, turned
					// into truncated milliseconds: "12.5" gives 12500 and "0.0004" gives 0.
					int duration = (int) (Float.parseFloat(durations[i]) * 1000);
					playIndex.mSegmentList.add(new Segment(url, duration, Integer.parseInt(bytes[i])));

					// Every pass sets the same values, and split always yields at least one entry,
					// so they are always set.
					playIndex.mIndexMrl = buildIndexMrl(context, VSL_TAG, rawVid);
					playIndex.mNeedRingbuf = true;
					playIndex.mUserAgent = HTTP_UA;
				}
				aVodIndex.mVodList.add(playIndex);
			}
			return aVodIndex;
		} catch (IOException e) {
			// IO, HTTP and JSON failures all leave as ResolveException with the cause kept.
			throw new ResolveException(e);
		} catch (HttpException e) {
			throw new ResolveException(e);
		} catch (JSONException e) {
			throw new ResolveException(e);
		}
	}
}
