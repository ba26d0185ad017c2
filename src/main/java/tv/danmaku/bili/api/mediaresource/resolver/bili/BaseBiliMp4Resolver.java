/*
 * Specialises the generic resolver to request MP4 streams: its builder adds type=mp4 to the index
 * URL, which also makes resolvePlayIndex label the result with the MP4 description.
 */
package tv.danmaku.bili.api.mediaresource.resolver.bili;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;

public class BaseBiliMp4Resolver extends BaseBiliAnyResolver {
    public BaseBiliMp4Resolver(String from, String typeTag, String vslTag, MediaOptions.Quality quality) {
        super(from, typeTag, vslTag, quality);
    }

    @Override
    final public BiliResolveBuilder obtainResolveBuilder(ResolveParams params) {
        BiliResolveBuilder builder = super.obtainResolveBuilder(params);
        builder.setPlatform(BiliResolveBuilder.Platform.Android);
        builder.setType(BiliResolveBuilder.Type.Mp4);
        return builder;
    }
}
