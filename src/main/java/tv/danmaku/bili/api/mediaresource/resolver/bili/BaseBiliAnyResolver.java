/*
 * Resolves a Bilibili play index for a cid. obtainResolveBuilder configures a BiliResolveBuilder
 * from the request params plus this resolver's type tag, vsl tag and quality, and resolve runs it
 * and wraps the result in a MediaResource. Subclasses override obtainResolveBuilder to add query
 * options.
 */
package tv.danmaku.bili.api.mediaresource.resolver.bili;

import android.content.Context;

import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.BaseTypedResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.ResolveException;

public class BaseBiliAnyResolver extends BaseTypedResolver {
    private final MediaOptions.Quality mQuality;
    private final String mVslTag;

    public BaseBiliAnyResolver(String from, String typeTag, String vslTag, MediaOptions.Quality quality) {
        super(from, typeTag);
        mVslTag = vslTag;
        mQuality = quality;
    }

    /**
     * Overridable hook; resolve calls it once per request and does not keep the builder.
     */
    public BiliResolveBuilder obtainResolveBuilder(ResolveParams params) {
        BiliResolveBuilder builder = new BiliResolveBuilder(params, getTypeTag(), mVslTag);
        builder.setPlatform(BiliResolveBuilder.Platform.Android);
        builder.setQuality(mQuality);

        return builder;
    }

    @Override
    public MediaResource resolve(Context context, ResolveParams params) throws ResolveException {
        BiliResolveBuilder resolveBuilder = obtainResolveBuilder(params);

        MediaResource mediaResource = new MediaResource();
        mediaResource.mPlayIndex = resolveBuilder.resolvePlayIndex(context);
        // The builder created the index with params.mFrom; this overwrites it with the resolver's
        // own from value.
        mediaResource.mPlayIndex.mFrom = getFrom();
        return mediaResource;
    }
}
