/*
 * Sets up the "link" source. Both High and Low get their own LinkAnyResolver, so each quality
 * points at the same kind of resolver.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.LinkAnyResolver;

public class LinkResolverFactory extends BaseResolverFactory {
    private static final String FROM = "link";

    public LinkResolverFactory() {
        super("link");
        register(Quality.High, new LinkAnyResolver());
        register(Quality.Low, new LinkAnyResolver());
    }
}
