/*
 * Youku resolver with type tag any, always at Low quality, like YoukuLowResolver but with a
 * different tag.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;

public class YoukuAnyResolver extends YoukuBaseResolver {
    private static final String TYPE_TAG        = "any";

    public YoukuAnyResolver() {
        super(TYPE_TAG, MediaOptions.Quality.Low);
    }
}
