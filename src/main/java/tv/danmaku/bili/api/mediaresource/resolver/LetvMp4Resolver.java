/*
 * Binds the letv source to BaseBiliMp4Resolver with type tag mp4, vsl tag letv and whatever
 * quality the caller chooses.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliMp4Resolver;

public class LetvMp4Resolver extends BaseBiliMp4Resolver {
    public static final String FROM = "letv";
    public static final String TYPE_TAG = "mp4";
    public static final String VSL_TAG = "letv";

    public LetvMp4Resolver(final MediaOptions.Quality quality) {
        super(FROM, TYPE_TAG, VSL_TAG, quality);
    }
}
