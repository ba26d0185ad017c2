/*
 * Sets up the "iqiyi" source. Every resolver goes through registerIQiyi, which adds it to the base
 * registries and also to the shared static resolve API, so both know the same set.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.IQiyiAnyResolver;
import tv.danmaku.bili.api.mediaresource.resolver.IQiyiHighResolver;
import tv.danmaku.bili.api.mediaresource.resolver.IQiyiLowResolver;
import tv.danmaku.bili.api.mediaresource.resolver.IQiyiMediumResolver;
import tv.danmaku.bili.api.mediaresource.resolver.iqiyi.IQiyiBaseResolver;
import tv.danmaku.bili.api.mediaresource.resolver.iqiyi.IQiyiResolveApi;

public class IQiyiResolverFactory extends BaseResolverFactory {
    private static final String FROM = "iqiyi";

    public IQiyiResolverFactory() {
        super("iqiyi");
        registerIQiyi(Quality.Any, new IQiyiAnyResolver());
        // Registering Any a second time points Any at this resolver's tag. If the two tags differ,
        // the earlier resolver can still be found by its own tag.
        registerIQiyi(Quality.Any, new IQiyiHighResolver());
        registerIQiyi(Quality.High, new IQiyiMediumResolver());
        registerIQiyi(Quality.Low, new IQiyiLowResolver());
    }

    public final void registerIQiyi(Quality quality, IQiyiBaseResolver resolver) {
        super.register(quality, resolver);
        IQiyiResolveApi.register(resolver);
    }
}
