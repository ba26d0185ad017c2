/*
 * Sets up the "youku" source with one resolver each for Any, High and Low. getTypeTag only ever
 * asks for High or Low, so the Any entry is reached through getResolverByQuality or by its tag.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.YoukuAnyResolver;
import tv.danmaku.bili.api.mediaresource.resolver.YoukuHighResolver;
import tv.danmaku.bili.api.mediaresource.resolver.YoukuLowResolver;

public class YoukuResolverFactory extends BaseResolverFactory {
    private static final String FROM = "youku";

    public YoukuResolverFactory() {
        super("youku");
        register(Quality.Any, new YoukuAnyResolver());
        register(Quality.High, new YoukuHighResolver());
        register(Quality.Low, new YoukuLowResolver());
    }
}
