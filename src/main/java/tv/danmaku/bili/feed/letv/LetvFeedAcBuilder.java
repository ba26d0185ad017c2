/*
 * Builds the play-event report. The constructor layers fixed values, the caller's video ID, length
 * in seconds, type and URL onto the base parameter map. The chainable setters can then overwrite
 * the error code, play time, used time and URL. Calling asyncFeed sends everything to the play
 * endpoint. Each setter writes straight into mParameters, so the last value written for a key is
 * the one sent.
 */
package tv.danmaku.bili.feed.letv;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

public class LetvFeedAcBuilder extends LetvFeedBaseBuilder {

    public LetvFeedAcBuilder(Context context, String ac, String uuid, String vid, String videoTypeText, long seconds, String videoUrl) {
        // The feed name becomes, for example, "ac=play"; the same ac string is also stored as the
        // ac parameter below.
        super(context, "ac=" + ac, uuid, Uri.parse("http://dc.letv.com/pl/").buildUpon());

        // An unrecognised type name yields "-" here, not a number.
        String videoType = LetvApi.getVTypeIDAsString(videoTypeText, DEFAULT_VALUE);

        mParameters.put("ver", "2.0");
        mParameters.put("ac", ac);
        // The defaults go through the setters so they are encoded exactly as later updates would
        // be: err "0", pt "0" and ut "-".
        setError(0);
        setPlayTimeMilli(0);
        setUsedTimeMilli(-1);
        mParameters.put("uid", DEFAULT_VALUE);
        mParameters.put("auid", getAndroidId(context, DEFAULT_VALUE));
        mParameters.put("cid", "100");
        mParameters.put("pid", DEFAULT_VALUE);
        mParameters.put("vid", vid);
        mParameters.put("vlen", String.valueOf(seconds));
        mParameters.put("ch", "bcloud_100172");
        mParameters.put("ry", "0");
        mParameters.put("ty", "0");
        mParameters.put("vt", videoType);
        setVideoUrl(videoUrl);
        mParameters.put("ref", DEFAULT_VALUE);
        mParameters.put("pv", "BiliDroid/3.3.0");
        mParameters.put("py", DEFAULT_VALUE);
        mParameters.put("st", DEFAULT_VALUE);
        mParameters.put("ilu", "0");
        mParameters.put("pcode", DEFAULT_VALUE);
        mParameters.put("weid", DEFAULT_VALUE);
        mParameters.put("ap", "1");
    }

    public LetvFeedAcBuilder setError(int error) {
        mParameters.put("err", String.valueOf(error));
        return this;
    }

    public LetvFeedAcBuilder setPlayTimeMilli(long playTimeMilli) {
        // The value is converted to whole seconds by integer division. For example, 65400 ms gives
        // "65", and anything under 1000 ms gives "0".
        mParameters.put("pt", String.valueOf(playTimeMilli / 1000));
        return this;
    }

    public LetvFeedAcBuilder setUsedTimeMilli(long usedTimeMilli) {
        // A negative value stands for unknown and is sent as "-". Unlike pt, ut keeps milliseconds
        // unchanged, so 1500 is sent as "1500".
        if (usedTimeMilli < 0) {
            mParameters.put("ut", DEFAULT_VALUE);
        } else {
            mParameters.put("ut", String.valueOf(usedTimeMilli));
        }
        return this;
    }

    public LetvFeedAcBuilder setVideoUrl(String videoUrl) {
        // A null or empty URL is stored as "-".
        if (TextUtils.isEmpty(videoUrl))
            mParameters.put("url", DEFAULT_VALUE);
        else
            mParameters.put("url", videoUrl);
        return this;
    }

    public static String getAndroidId(Context context, String defaultValue) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls back to the caller's default.
        return !TextUtils.isEmpty(androidId) ? androidId : defaultValue;
    }

    @Override
    public LetvFeedAcBuilder asyncFeed() {
        // Narrows the return type so callers can chain the setters after sending.
        return (LetvFeedAcBuilder) super.asyncFeed();
    }
}
