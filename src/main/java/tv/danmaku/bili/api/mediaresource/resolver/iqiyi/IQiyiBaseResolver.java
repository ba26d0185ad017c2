package tv.danmaku.bili.api.mediaresource.resolver.iqiyi;

import android.content.Context;

import tv.danmaku.bili.api.mediaresource.resolver.BaseTypedResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.ResolveException;

/**
 * Base of the iqiyi resolvers: each names the stream it asks for and the highest bitrate it
 * accepts; IQiyiResolveApi does the request.
 */
public abstract class IQiyiBaseResolver extends BaseTypedResolver {

    public IQiyiBaseResolver(String from, String typeTag) {
        super(from, typeTag);
    }

    protected abstract long getMaxBitrate();

    protected abstract String getIQiyiStreamTag();

    @Override
    public MediaResource resolve(Context context, ResolveParams params) throws ResolveException {
        return IQiyiResolveApi.resolve(context, params, this);
    }
}
