/*
 * Binds the sina source to BaseBiliAnyResolver with type tag flv and vsl tag sina, always at High
 * quality.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliAnyResolver;

public class SinaFlvResolver extends BaseBiliAnyResolver {
    public static final String FROM = "sina";
    public static final String TYPE_TAG = "flv";
    public static final String VSL_TAG = "sina";

    public SinaFlvResolver() {
        super(FROM, TYPE_TAG, VSL_TAG, MediaOptions.Quality.High);
    }
}
