/*
 * Binds the unknown source to BaseBiliAnyResolver with type tag any, vsl tag vsl and whatever
 * quality the caller chooses.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliAnyResolver;

public class UnknownAnyResolver extends BaseBiliAnyResolver {
    public static final String FROM        = "unknown";
    public static final String TYPE_TAG    = "any";
    public static final String VSL_TAG     = "vsl";

    public UnknownAnyResolver(final MediaOptions.Quality quality) {
        super(FROM, TYPE_TAG, VSL_TAG, quality);
    }
}
