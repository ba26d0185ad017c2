/*
 * Resolves from the caller-supplied link alone, with no other parameter read and no request made
 * here. It wraps the link as the normal MRL of a PlayIndex tagged link/any.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import android.content.Context;

import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;

public class LinkAnyResolver extends BaseTypedResolver {

    private static final String FROM    = "link";
    private static final String TYPE_TAG = "any";

    public LinkAnyResolver() {
        super(FROM, TYPE_TAG);
    }

    @Override
    public MediaResource resolve(Context context, ResolveParams params) throws ResolveException {
        PlayIndex playIndex = new PlayIndex(FROM, TYPE_TAG);
        // The link is copied as given; a null or empty value is not checked here and reaches the
        // MediaResource unchanged.
        playIndex.mNormalMrl = params.mLink;
        return new MediaResource(playIndex);
    }
}
