/*
 * Builds the resolver factory for the "alias" source, mapping high quality to an AliasAnyResolver
 * and low quality to an AliasMp4Resolver through the base class registries.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.AliasAnyResolver;
import tv.danmaku.bili.api.mediaresource.resolver.AliasMp4Resolver;

public class AliasResolverFactory extends BaseResolverFactory {
    private static final String FROM = "alias";

    public AliasResolverFactory() {
        super("alias");
        register(Quality.High, new AliasAnyResolver(Quality.High));
        register(Quality.Low, new AliasMp4Resolver(Quality.Low));
    }
}
