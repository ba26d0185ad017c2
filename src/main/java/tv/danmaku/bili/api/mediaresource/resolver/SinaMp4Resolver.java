/*
 * Binds the sina source to BaseBiliMp4Resolver with type tag mp4 and vsl tag sina, always at Low
 * quality.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliMp4Resolver;

public class SinaMp4Resolver extends BaseBiliMp4Resolver {
    public static final String FROM = "sina";
    public static final String TYPE_TAG = "mp4";
    public static final String VSL_TAG = "sina";

    public SinaMp4Resolver() {
        super(FROM, TYPE_TAG, VSL_TAG, MediaOptions.Quality.Low);
    }
}
