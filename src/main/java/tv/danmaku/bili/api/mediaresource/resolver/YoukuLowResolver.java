/*
 * Youku resolver with type tag any_av1 and fixed Low quality, sharing that quality with
 * YoukuAnyResolver.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;

public class YoukuLowResolver extends YoukuBaseResolver {
    private static final String TYPE_TAG        = "any_av1";

    public YoukuLowResolver() {
        super(TYPE_TAG, MediaOptions.Quality.Low);
    }
}
