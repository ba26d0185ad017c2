/*
 * Sets up the "sina" source. High quality maps to an FLV resolver and low quality to an MP4 one,
 * and both take no constructor arguments.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.SinaFlvResolver;
import tv.danmaku.bili.api.mediaresource.resolver.SinaMp4Resolver;

public class SinaResolverFactory extends BaseResolverFactory {
    private static final String FROM = "sina";

    public SinaResolverFactory() {
        super("sina");
        register(Quality.High, new SinaFlvResolver());
        register(Quality.Low, new SinaMp4Resolver());
    }
}
