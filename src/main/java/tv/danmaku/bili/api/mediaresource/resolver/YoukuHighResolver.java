/*
 * Youku resolver with type tag any_av3 and fixed High quality, the only Youku variant here not
 * using Low.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;

public class YoukuHighResolver extends YoukuBaseResolver {
    private static final String TYPE_TAG        = "any_av3";

    public YoukuHighResolver() {
        super(TYPE_TAG, MediaOptions.Quality.High);
    }
}
