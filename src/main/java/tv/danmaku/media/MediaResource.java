/*
 * Bundle-backed media description holding a play index and a VOD index, stored through
 * BLBundleObject under the keys play_index and vod_index. CREATOR rebuilds an instance by reading
 * a Bundle from the parcel and passing it to readFromBundle. isPlayable delegates to the play
 * index, and obtainPlayIndexResolver hands this resource and a given index to
 * MediaResourcesResolver. The nested Resolver interface declares resolving a whole resource from
 * params and resolving one segment of a play index by an int position.
 */
package tv.danmaku.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import tv.danmaku.bili.api.mediaresource.MediaResourcesResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObjectField;
import tv.danmaku.media.resource.FromUnknownException;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;
import tv.danmaku.media.resource.VodIndex;

public class MediaResource extends BLBundleObject {

    public interface Resolver {
        public MediaResource resolve(Context context, ResolveParams params) throws ResolveException;

        public Segment resolveSegment(Context context, PlayIndex index, int i) throws ResolveException;

        public String getSimpleName();
    }

    @BLBundleObjectField(name = "play_index")
    public PlayIndex mPlayIndex;

    @BLBundleObjectField(name = "vod_index")
    public VodIndex mVodIndex;

    /**
     * Leaves both indexes null; the Parcel constructor uses this state and then fills the fields
     * through readFromBundle.
     */
    public MediaResource() {}

    public MediaResource(PlayIndex playIndex) {
        mPlayIndex = playIndex;
    }

    public MediaResource(PlayIndex playIndex, VodIndex vodIndex) {
        mPlayIndex = playIndex;
        mVodIndex = vodIndex;
    }
    
    public final boolean isPlayable() {
        // False when there is no play index; otherwise the play index decides.
        return (mPlayIndex != null) && mPlayIndex.isPlayable();
    }

    public PlayIndex.Resolver obtainPlayIndexResolver(Context context, ResolveParams params, PlayIndex pi)
            throws FromUnknownException {
        return MediaResourcesResolver.obtainPlayIndexResolver(context, params, this, pi);
    }

    public static final Parcelable.Creator<MediaResource> CREATOR = new Parcelable.Creator<MediaResource>() {

        @Override
        public MediaResource createFromParcel(Parcel source) {
            return new MediaResource(source);
        }

        @Override
        public MediaResource[] newArray(int size) {
            return new MediaResource[size];
        }
    };

    private MediaResource(Parcel source) {
        // Reading with this class's loader lets the bundle rebuild the app-defined parcelable
        // types stored in it.
        final Bundle bundle = source.readBundle(MediaResource.class.getClassLoader());
        readFromBundle(bundle);
    }

}
