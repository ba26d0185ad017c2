/*
 * Base for resolvers identified by a source name and a type tag. It derives a resolver key from
 * them and leaves resolve to subclasses. Its default segment lookup reads straight from the
 * PlayIndex and turns an out-of-range index into a ResolveException.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import android.content.Context;

import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;

public abstract class BaseTypedResolver implements MediaResource.Resolver {
    private final String mFrom;
    private String mTypeTag;
    private final String mResolverKey;

    public BaseTypedResolver(String from, String typeTag) {
        mFrom = from;
        mTypeTag = typeTag;
        // The key is built once, so a later setTypeTag does not change it; for example, from alias
        // and tag any give alias.any.
        mResolverKey = getFrom() + "." + getTypeTag();
    }

    @Override
    public String getSimpleName() {
        // For alias and any this returns alias-any-alias.any; it reads the current type tag, so it
        // follows setTypeTag while the key part does not.
        return mFrom + "-" + mTypeTag + "-" + mResolverKey;
    }

    @Override
    public abstract MediaResource resolve(final Context context, final ResolveParams params) throws ResolveException;

    public final String getResolverKey() {
        return mResolverKey;
    }

    public final String getFrom() {
        return mFrom;
    }

    public final String getTypeTag() {
        return mTypeTag;
    }

    public final void setTypeTag(String typeTag) {
        this.mTypeTag = typeTag;
    }

    @Override
    public Segment resolveSegment(Context context, PlayIndex playIndex, int expectedSegment) throws ResolveException {
        try {
            return playIndex.getSegment(expectedSegment);
        } catch (IndexOutOfBoundsException e) {
            throw new ResolveException(e);
        }
    }
}
