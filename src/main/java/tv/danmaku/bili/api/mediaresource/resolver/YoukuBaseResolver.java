/*
 * Holds the youku source and vsl tag shared by the Youku resolvers, passing each subclass's type
 * tag and quality to BaseBiliAnyResolver.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliAnyResolver;

public class YoukuBaseResolver extends BaseBiliAnyResolver {
    private static final String FROM            = "youku";
    private static final String VSL_TAG         = "youku";

    public YoukuBaseResolver(String typeTag, MediaOptions.Quality quality) {
        super(FROM, typeTag, VSL_TAG, quality);
    }
}
