/*
 * Binds the unknown source to BaseBiliAnyResolver with type tag any_av1, vsl tag vsl and the
 * caller's quality.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliAnyResolver;

public class LocalHighResolver extends BaseBiliAnyResolver {

    public static final String FROM = "unknown";
    public static final String TYPE_TAG = "any_av1";
    public static final String VSL_TAG = "vsl";

    public LocalHighResolver(final MediaOptions.Quality quality) {
        super(FROM, TYPE_TAG, VSL_TAG, quality);
    }
}
