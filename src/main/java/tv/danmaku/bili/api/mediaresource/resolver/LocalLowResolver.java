/*
 * Binds the unknown source to BaseBiliAnyResolver with type tag any_av3, vsl tag vsl and the
 * caller's quality.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliAnyResolver;

public class LocalLowResolver extends BaseBiliAnyResolver {

    public static final String FROM = "unknown";
    public static final String TYPE_TAG = "any_av3";
    public static final String VSL_TAG = "vsl";

    public LocalLowResolver(final MediaOptions.Quality quality) {
        super(FROM, TYPE_TAG, VSL_TAG, quality);
    }
}
