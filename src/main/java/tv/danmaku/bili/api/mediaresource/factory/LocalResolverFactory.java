/*
 * Sets up the "local" source. Separate high and low resolvers are each built with their quality
 * and registered under it in the base class maps.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.LocalHighResolver;
import tv.danmaku.bili.api.mediaresource.resolver.LocalLowResolver;

public class LocalResolverFactory extends BaseResolverFactory {
    private static final String FROM = "local";

    public LocalResolverFactory() {
        super("local");
        register(Quality.High, new LocalHighResolver(Quality.High));
        register(Quality.Low, new LocalLowResolver(Quality.Low));
    }
}
