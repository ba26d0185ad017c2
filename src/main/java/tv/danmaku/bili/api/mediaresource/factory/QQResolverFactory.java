/*
 * Sets up the "qq" source. It uses one resolver class for both qualities and tells the instances
 * apart only by the quality passed in.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.qq.QQAnyResolver;

public class QQResolverFactory extends BaseResolverFactory {
    private static final String FROM = "qq";

    public QQResolverFactory() {
        super("qq");
        register(Quality.High, new QQAnyResolver(Quality.High));
        register(Quality.Low, new QQAnyResolver(Quality.Low));
    }
}
