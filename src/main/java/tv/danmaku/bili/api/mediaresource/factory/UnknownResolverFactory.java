/*
 * Sets up the fallback "unknown" source. High quality maps to an any-format resolver and low
 * quality to an MP4 resolver, each built with its quality.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.UnknownAnyResolver;
import tv.danmaku.bili.api.mediaresource.resolver.UnknownMp4Resolver;

public class UnknownResolverFactory extends BaseResolverFactory {
    private static final String FROM = "unknown";

    public UnknownResolverFactory() {
        super("unknown");
        register(Quality.High, new UnknownAnyResolver(Quality.High));
        register(Quality.Low, new UnknownMp4Resolver(Quality.Low));
    }
}
