/*
 * Sets up the "sohu" source with two nested SohuBaseResolver subclasses that differ only in the
 * string given to the base constructor. High quality takes the "super" one and Low takes the
 * "high" one.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.sohu.SohuBaseResolver;

public class SohuResolverFactory extends BaseResolverFactory {
    private static final String FROM = "sohu";

    static class SohuHighResolver extends SohuBaseResolver {
        public SohuHighResolver() {
            super("high");
        }
    }

    static class SohuSuperResolver extends SohuBaseResolver {
        public SohuSuperResolver() {
            super("super");
        }
    }

    public SohuResolverFactory() {
        super("sohu");
        register(Quality.High, new SohuSuperResolver());
        register(Quality.Low, new SohuHighResolver());
    }
}
