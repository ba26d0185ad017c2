/*
 * Resolves a PlayIndex for one video through a MediaResource.Resolver and caches the last result,
 * reloading only when the cache is absent or reports itself expired. Callers may seed the cache
 * with setPlayIndex. Without a MediaResource.Resolver, the seeded index is returned as-is and
 * never reloaded. Segment lookups first refresh the index through resolve, then delegate to the
 * MediaResource.Resolver or, without one, to the index itself.
 */
package tv.danmaku.bili.api.mediaresource;

import android.content.Context;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;

public class MRPlayIndexResolver implements PlayIndex.Resolver {
    
    public MRPlayIndexResolver(MediaResource.Resolver mrResolver, ResolveParams params) {
        mMrResolver = mrResolver;
        mParams = params;
    }
    
    @Override
    public void setPlayIndex(PlayIndex playIndex) {
        mLastPlayIndex = playIndex;
    }

    @Override
    public String getSimpleName() {
        // The label is the resolver's class name followed by the params, e.g. avid 100, page 2,
        // cid "c1", from "qq", vid "v9" gives the class name then "av100-p2-c1-qq-v9"; either part
        // is left out when null.
        StringBuilder buf = new StringBuilder();

        if (mMrResolver != null) {
            buf.append(mMrResolver.getClass().getSimpleName());
        }

        if (mParams != null) {
            buf.append("av").append(mParams.mAvid);
            buf.append('-');
            buf.append("p").append(mParams.mPage);
            buf.append('-');
            buf.append(mParams.mCid);
            buf.append('-');
            buf.append(mParams.mFrom);
            buf.append('-');
            buf.append(mParams.mVid);
        }

        return buf.toString();
    }

    public boolean isExpired() {
        // A missing index counts as expired, which forces the first resolve to load one.
        return mLastPlayIndex == null ? true : mLastPlayIndex.isExpired();
    }

    @Override
    public PlayIndex resolve(Context context) throws ResolveException {
        if (mMrResolver == null) {
            return mLastPlayIndex;
        }

        if (isExpired()) {
            DebugLog.ifmt(TAG, "TypedPlayIndexResolver.resolve() reload play-index");
            MediaResource mediaResouce = mMrResolver.resolve(context, mParams);
            // A null MediaResource clears the cache, so the next call tries the load again.
            setPlayIndex(mediaResouce == null ? null : mediaResouce.mPlayIndex);
        } else {
            DebugLog.ifmt(TAG, "TypedPlayIndexResolver.resolve() use cached play-index");
        }

        return mLastPlayIndex;
    }

    @Override
    public Segment resolveSegment(Context context, int index) throws ResolveException {
        // Called first so the segment is taken from a current, non-expired index.
        PlayIndex playIndex = resolve(context);
        if (mMrResolver == null) {
            return playIndex.getSegment(index);
        }

        return mMrResolver.resolveSegment(context, playIndex, index);
    }
    
    private PlayIndex mLastPlayIndex;
    private final MediaResource.Resolver mMrResolver;
    private final ResolveParams mParams;
    
    private static final String TAG = "TypedPlayIndexResolver";
}
