/*
 * Each resolver registers under its type tag. Resolving checks that the same instance is still
 * registered, builds a playurl request with the iqiyi source and a quality from the stream tag,
 * and rejects the index when its bitrate passes the resolver's cap.
 */
package tv.danmaku.bili.api.mediaresource.resolver.iqiyi;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BiliResolveBuilder;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;

/**
 * Resolves iqiyi streams through the playurl service, which proxies the site: stream "" asks
 * for any quality, "1" low, "2" medium, "4" high; the list mrl carries the "iqiyi" access source.
 * A stream above the resolver's bitrate cap is refused.
 */
public class IQiyiResolveApi {
    private static final String VSL_TAG = "iqiyi";

    /**
     * Keyed by type tag and guarded by the class lock through the synchronized methods.
     */
    private static final HashMap<String, IQiyiBaseResolver> sResolvers = new HashMap<String, IQiyiBaseResolver>();

    public static synchronized void register(IQiyiBaseResolver resolver) {
        sResolvers.put(resolver.getTypeTag(), resolver);
    }

    private static synchronized boolean isRegistered(IQiyiBaseResolver resolver) {
        // Identity, not equality: once another resolver is registered under the same tag, the
        // earlier one fails to resolve.
        return sResolvers.get(resolver.getTypeTag()) == resolver;
    }

    private static MediaOptions.Quality getQuality(String streamTag) {
        if (TextUtils.isEmpty(streamTag)) {
            return MediaOptions.Quality.Any;
        }
        // Any non-empty tag other than "1" maps to High.
        return "1".equals(streamTag) ? MediaOptions.Quality.Low : MediaOptions.Quality.High;
    }

    static MediaResource resolve(Context context, ResolveParams params, IQiyiBaseResolver resolver)
            throws ResolveException {
        if (!isRegistered(resolver)) {
            throw new ResolveException("iqiyi resolver not registered: " + resolver.getTypeTag());
        }
        BiliResolveBuilder builder = new BiliResolveBuilder(params, resolver.getTypeTag(), VSL_TAG);
        builder.setPlatform(BiliResolveBuilder.Platform.Android);
        builder.setQuality(getQuality(resolver.getIQiyiStreamTag()));

        PlayIndex playIndex = builder.resolvePlayIndex(context);
        long bitrate = playIndex.getBitrate();
        // The cap is inclusive: with a cap of 1000000, a 1000000 bps stream passes and a 1200000
        // bps stream throws.
        if (bitrate > resolver.getMaxBitrate()) {
            throw new ResolveException("iqiyi stream over " + resolver.getMaxBitrate() + " bps: " + bitrate);
        }
        // The returned index is tagged with the resolver's from value.
        playIndex.mFrom = resolver.getFrom();
        return new MediaResource(playIndex);
    }
}
