/*
 * Adapts the Lua-backed resolution in LuaResolveApi to the MediaResource.Resolver interface.
 * resolve delegates whole-resource resolution and rewraps any exception as a ResolveException with
 * the same message. resolveSegment takes the segment from the play index and lets the Lua script
 * replace it.
 */
package tv.danmaku.bili.api.mediaresource.resolver.lua;

import android.content.Context;

import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.utils.LuaHelper;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;

public class LuaAnyResolver implements MediaResource.Resolver {
    public static final String TAG = "LuaAnyResolver";

    @Override
    public String getSimpleName() {
        return TAG;
    }

    @Override
    public MediaResource resolve(Context context, ResolveParams params) throws ResolveException {
        try{
            MediaResource mediaResource = LuaResolveApi.resolveMediaResource(context, params);
            return mediaResource;
        }catch (Exception e) {
            throw new ResolveException(e.getMessage());
        }
    }

    @Override
    public Segment resolveSegment(Context context, PlayIndex playIndex, int segmentId) throws ResolveException {
        // If the Lua call throws, the segment from the play index is returned unchanged. A
        // non-string or unparseable script result replaces it with null.
        Segment segment = playIndex.getSegment(segmentId);
        try {
            segment = LuaResolveApi.resolveSegment(context, playIndex, segment);
        } catch (LuaHelper.LuaException e) {
            e.printStackTrace();
        }
        return segment;
    }
}
