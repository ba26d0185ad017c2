/*
 * Binds the unknown source to BaseBiliMp4Resolver with type tag mp4 and vsl tag letv, not vsl,
 * using the caller's quality.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliMp4Resolver;

public class UnknownMp4Resolver extends BaseBiliMp4Resolver {
    public static final String FROM = "unknown";
    public static final String TYPE_TAG = "mp4";
    public static final String VSL_TAG = "letv";

    public UnknownMp4Resolver(final MediaOptions.Quality quality) {
        super(FROM, TYPE_TAG, VSL_TAG, quality);
    }
}
