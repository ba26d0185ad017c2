/*
 * Binds the alias source to BaseBiliAnyResolver under type tag any and vsl tag vsl, passing
 * through whatever quality the caller chooses.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliAnyResolver;

public class AliasAnyResolver extends BaseBiliAnyResolver {
    public static final String FROM    = "alias";
    public static final String TYPE_TAG = "any";
    public static final String VSL_TAG = "vsl";

    public AliasAnyResolver(final MediaOptions.Quality quality) {
        super(FROM, TYPE_TAG, VSL_TAG, quality);
    }
}
