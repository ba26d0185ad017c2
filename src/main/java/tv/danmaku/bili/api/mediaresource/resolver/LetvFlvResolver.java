/*
 * Binds the letv source to the generic BaseBiliAnyResolver, not an flv-specific base, with type
 * tag flv, vsl tag letv and the caller's quality.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliAnyResolver;

public class LetvFlvResolver extends BaseBiliAnyResolver {
    public static final String FROM            = "letv";
    public static final String TYPE_TAG        = "flv";
    public static final String VSL_TAG         = "letv";

    public LetvFlvResolver(final MediaOptions.Quality quality) {
        super(FROM, TYPE_TAG, VSL_TAG, quality);
    }
}
