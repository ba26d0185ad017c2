/*
 * Binds the alias source to BaseBiliMp4Resolver under type tag mp4 and vsl tag vsl, passing
 * through whatever quality the caller chooses.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliMp4Resolver;

public class AliasMp4Resolver extends BaseBiliMp4Resolver {
    public static final String FROM = "alias";
    public static final String TYPE_TAG = "mp4";
    public static final String VSL_TAG = "vsl";

    public AliasMp4Resolver(final MediaOptions.Quality quality) {
        super(FROM, TYPE_TAG, VSL_TAG, quality);
    }
}
