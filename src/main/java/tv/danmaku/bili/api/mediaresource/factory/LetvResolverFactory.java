/*
 * Sets up the "letv" source, with an FLV resolver for high quality and an MP4 resolver for low
 * quality, each built with its quality.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.LetvFlvResolver;
import tv.danmaku.bili.api.mediaresource.resolver.LetvMp4Resolver;

public class LetvResolverFactory extends BaseResolverFactory {
    private static final String FROM = "letv";

    public LetvResolverFactory() {
        super("letv");
        register(Quality.High, new LetvFlvResolver(Quality.High));
        register(Quality.Low, new LetvMp4Resolver(Quality.Low));
    }
}
