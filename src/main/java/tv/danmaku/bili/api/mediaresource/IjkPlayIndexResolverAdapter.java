/*
 * Bridges the ijk player's control-message callbacks to a PlayIndex.Resolver, so the player can
 * ask for segment count, URL and duration by index during playback. Each callback asks the
 * resolver again instead of keeping a play index here, so any caching or reloading is left to the
 * resolver. Resolve failures are logged and turned into neutral answers (0 or null) rather than
 * thrown back into the player.
 */
package tv.danmaku.bili.api.mediaresource;

import android.content.Context;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.pragma.DebugLog;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;

public class IjkPlayIndexResolverAdapter implements IjkMediaPlayer.OnControlMessageListener {
    
    public IjkPlayIndexResolverAdapter(Context context, PlayIndex.Resolver resolver) {
        // Holds the application context rather than the caller's context, so an activity passed in
        // is not retained by this listener.
        mAppContext = context.getApplicationContext();
        mResolver = resolver;
    }
    
    @Override
    public int onControlResolveSegmentCount() {
        // Stays 0 when resolving throws, returns null, or yields a missing or empty segment list.
        int segmentCount = 0;
        
        try {
            PlayIndex playIndex = mResolver.resolve(mAppContext);
            if (playIndex != null && playIndex.mSegmentList != null &&
                    playIndex.mSegmentList.size() > 0) {
                segmentCount = playIndex.mSegmentList.size();
            }
        } catch (ResolveException e) {
            DebugLog.printStackTrace(e);
        }
        
        return segmentCount;
    }
    
    /**
     * Returns null when the index is at or beyond the segment count or when resolving fails; used
     * only for duration lookups.
     */
    private Segment getSegment(int index) {
        Segment segment = null;
        try {
            PlayIndex playIndex = mResolver.resolve(mAppContext);
            if (playIndex != null && playIndex.mSegmentList != null &&
                    playIndex.mSegmentList.size() > index) {
                segment = playIndex.mSegmentList.get(index);
            }
        } catch (ResolveException e) {
            DebugLog.printStackTrace(e);
        }
        
        return segment;
    }
    
    @Override
    public String onControlResolveSegmentUrl(int index) {
        String url = null;
        try {
            // The URL comes from resolveSegment rather than getSegment, so the resolver can
            // produce the segment for this index itself.
            Segment segment = mResolver.resolveSegment(mAppContext, index);
            if (segment != null) {
                url = segment.mUrl;
            }
        } catch (ResolveException e) {
            DebugLog.printStackTrace(e);
        }
        
        return url;
    }
    
    @Override
    public String onControlResolveSegmentOfflineMrl(int index) {
        return String.format(Locale.US, "file:///dummy/%d.flv", index);
    }
    
    @Override
    public int onControlResolveSegmentDuration(int index) {
        Segment segment = getSegment(index);
        // A missing segment reports a duration of 0.
        if (segment == null) {
            return 0;
        }
        
        return segment.mDuration;
    }
    
    private Context mAppContext;
    private PlayIndex.Resolver mResolver;
}
