/*
 * Describes one playable media resource: where it came from, its type tag, a direct MRL or an
 * index MRL, an ordered list of segments, codec configs, and flags for buffering, decoding and how
 * long the result stays valid. The annotated fields are saved and restored by the BLBundleObject
 * base class. The segment and codec-config lists are added by hand in the Bundle and JSON
 * overrides. The Parcel form is a single Bundle, so parceling and bundling share the same code. A
 * Resolver produces instances and single segments, and the static retry helpers wrap it. The
 * timing helpers walk mSegmentList adding up durations, to map a playback time to a segment order
 * and back.
 */
package tv.danmaku.media.resource;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.JSONParcelableHelper;
import tv.danmaku.bili.activities.player.PlayerCodecConfig;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleBoolField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleLongField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringMapField;

public final class PlayIndex extends BLBundleObject {
    /**
     * Checked by resolveWithRetry before each retried attempt but not before the final one;
     * throwing InterruptedException stops the loop and propagates out of the helper.
     */
    public static interface ResolveCallback {
        void checkCancellation() throws InterruptedException;
    }
    /**
     * Produces whole play indexes and single segments on demand; within these files getSimpleName
     * appears only in the "empty play index" error message built by resolveWithRetry.
     */
    public static interface Resolver {
        PlayIndex resolve(Context context) throws ResolveException;

        Segment resolveSegment(Context context, int index) throws ResolveException;

        String getSimpleName();

        void setPlayIndex(PlayIndex playable);
    }

    public static final String    FROM__UNKNOWN               = "unknown";

    public static final String    FROM__TUDOU                 = "tudou";
    public static final String    FROM__YOUKU                 = "youku";
    public static final String    FROM__QQ                    = "qq";
    public static final String    FROM__SINA                  = "sina";
    public static final String    FROM__BILI                  = "bili";
    public static final String    FROM__IQIYI                 = "iqiyi";
    public static final String    FROM__LETV                  = "letv";
    public static final String    FROM__6CN                   = "6cn";
    public static final String    FROM__SOHU                  = "sohu";
    public static final String    FROM_PPTV                   = "pptv";
    public static final String    FROM__LINK                  = "link";

    public static final String    FROM__LIVE                  = "live";
    public static final String    FROM__LOCAL                 = "local";
    public static final String    FROM__HTML5                 = "html5";
    public static final String    FROM__DOWNLOADED            = "downloaded";
    public static final String    FROM__ALIAS                 = "alias";

    public static final String    TYPE_TAG__ANY               = "any";

    public static final String    TYPE_TAG__ANY_AV2           = "any_av3";
    public static final String    TYPE_TAG__ANY_AV1           = "any_av2";
    public static final String    TYPE_TAG__ANY_AV0           = "any_av1";

    public static final String    TYPE_TAG__FLV               = "flv";
    public static final String    TYPE_TAG__MP4               = "mp4";

    public static final String    TYPE_TAG__IQIYI_AV4         = "iqiyi_av4";
    public static final String    TYPE_TAG__IQIYI_AV3         = "iqiyi_av3";
    public static final String    TYPE_TAG__IQIYI_AV2         = "iqiyi_av2";
    public static final String    TYPE_TAG__IQIYI_AV1         = "iqiyi_av1";
    public static final String    TYPE_TAG__IQIYI_ANY         = "iqiyi_any";

    public static final String    EXTRA_STREAM                = "stream";
    public static final String    EXTRA_LETV_VID              = "letv_vid";
    public static final String    EXTRA_LETV_VTYPE            = "letv_vtype";

    public static final int       LOCAL_PROXY_TYPE__NONE      = 0;
    public static final int       LOCAL_PROXY_TYPE__SINA_MP4  = 1;
    public static final int       LOCAL_PROXY_TYPE__QQ_FLV    = 3;

    /**
     * Unparceling delegates to the private Parcel constructor, which reads one Bundle and hands it
     * to readFromBundle.
     */
    public static final Creator<PlayIndex> CREATOR = new Parcelable.Creator<PlayIndex>() {
        @Override
        public PlayIndex createFromParcel(Parcel in) {
            return new PlayIndex(in);
        }

        @Override
        public PlayIndex[] newArray(int size) {
            return new PlayIndex[size];
        }
    };

    @BLBundleStringField(name = "from")
    public String  mFrom;

    @BLBundleStringField(name = "type_tag")
    public String  mTypeTag;

    @BLBundleBoolField(name = "is_downloaded")
    public boolean mIsDownloaded;

    @BLBundleStringField(name = "description")
    public String  mDescription;

    @BLBundleStringField(name = "normal_mrl")
    public String  mNormalMrl;

    @BLBundleStringField(name = "index_mrl")
    public String  mIndexMrl;

    @BLBundleLongField(name = "psedo_bitrate")
    public long    mPseudoBitrate;

    @BLBundleBoolField(name = "need_membuf")
    public boolean mNeedMembuf;

    @BLBundleBoolField(name = "need_ringbuf")
    public boolean mNeedRingbuf;

    @BLBundleBoolField(name = "need_faad")
    public boolean mNeedFaad;

    @BLBundleBoolField(name = "prefer_vlc")
    public boolean mPreferVlc;

    @BLBundleStringField(name = "user_agent")
    public String  mUserAgent;

    @BLBundleBoolField(name = "is_stub", defValue = false)
    public boolean mIsStub;

    /**
     * Declared with default true, unlike mIsStub, so a bundle lacking this key is read as already
     * resolved.
     */
    @BLBundleBoolField(name = "is_resolved", defValue = true)
    public boolean mIsResolved;

    @BLBundleStringMapField(name = "extra_info")
    public Map<String, String>
                   mExtraInfo                                     = new HashMap<String, String>();

    /**
     * Wall-clock milliseconds at parse time; isExpired subtracts it from
     * System.currentTimeMillis() when mAvailablePeriodMilli is positive.
     */
    @BLBundleLongField(name = "parsed_milli", defValue = -1L)
    public long    mParsedMilli                                   = -1;

    /**
     * The default of -1 makes isExpired return false, so an index that never sets a period never
     * expires.
     */
    @BLBundleLongField(name = "available_period_milli", defValue = -1L)
    public long    mAvailablePeriodMilli                          = -1;

    @BLBundleIntField(name = "local_proxy_type", defValue = LOCAL_PROXY_TYPE__NONE)
    public int     mLocalProxyType                                = LOCAL_PROXY_TYPE__NONE;

    /**
     * These two lists carry no annotation, so the base class ignores them and each override below
     * writes or reads them under these keys.
     */
    private final static String BUNDLE_SEGMENT_LIST                = "segment_list";
    public ArrayList<Segment>   mSegmentList                       = new ArrayList<Segment>();

    private final static String BUNDLE_PLAYER_CODEC_CONFIG_LIST    = "player_codec_config_list";
    public ArrayList<PlayerCodecConfig>   mPlayerCodecConfigList   = new ArrayList<PlayerCodecConfig>();
    
    public String  mPrivateTypeTag;
    
    public PlayIndex() {
            
    }

    /**
     * The class loader lets the Bundle rebuild the nested Segment and PlayerCodecConfig
     * parcelables inside the lists.
     */
    private PlayIndex(Parcel in) {
        final Bundle tempBundle = in.readBundle(PlayIndex.class.getClassLoader());
        readFromBundle(tempBundle);
    }

    /**
     * Both arguments must be non-empty; the Assure checks run before any field is assigned.
     */
    public PlayIndex(String from, String typeTag) {
        Assure.checkNotEmptyString(from);
        Assure.checkNotEmptyString(typeTag);

        mFrom       = from;
        mTypeTag    = typeTag;
    }

    /**
     * Returns null for an empty list; getSingleSegment instead needs exactly one segment. Both URL
     * helpers also return null when the chosen segment's mUrl is empty.
     */
    public Segment getFirstSegment() {
        return mSegmentList.size() >= 1 ? mSegmentList.get(0) : null;
    }

    public String getFirstSegmentUrl() {
        Segment segment = getFirstSegment();
        if (segment != null && !TextUtils.isEmpty(segment.mUrl)) {
            return segment.mUrl;
        }
        return null;
    }

    public Segment getSingleSegment() {
        return mSegmentList.size() == 1 ? mSegmentList.get(0) : null;
    }

    public String getSingleSegmentUrl() {
        Segment segment = getSingleSegment();
        if (segment != null && !TextUtils.isEmpty(segment.mUrl)) {
            return segment.mUrl;
        }
        return null;
    }

    /**
     * A bad index makes ArrayList.get throw IndexOutOfBoundsException; a null list throws the same
     * type, so callers need handle only one exception.
     */
    public Segment getSegment(int index) throws IndexOutOfBoundsException {
        if (mSegmentList != null) {
            return mSegmentList.get(index);
        }
        throw new IndexOutOfBoundsException("null segment list");
    }

    /**
     * Durations are in milliseconds and bytes are summed as long. Example: 2,000,000 bytes over
     * 16000 ms gives 16,000,000 / 16 = 1,000,000 bit/s. If the size is zero or the duration is
     * under one second, the stored pseudo bitrate is used instead.
     */
    public long getBitrate(){
        long segmentTotalSize = 0;
        long segmentTotalDuration = 0;
        for (Segment item: mSegmentList) {
            segmentTotalSize += item.mBytes;
            segmentTotalDuration += item.mDuration;
        }
        // The 1000 ms floor keeps the divisor, a count of whole seconds, above zero. Integer
        // division truncates, so 1,000,000 bytes over 1999 ms gives 8,000,000 / 1 = 8,000,000
        // bit/s.
        if (segmentTotalDuration >= 1000 && segmentTotalSize > 0) {
            // unit: bit/second
            return (segmentTotalSize * 8) / (segmentTotalDuration / 1000);
        }
        return mPseudoBitrate;
    }

    /**
     * Sums in a long; returns 0 for an empty list.
     */
    public long getTotalDuration() {
        long segmentTotalDuration = 0;
        for (Segment item: mSegmentList) {
            segmentTotalDuration += item.mDuration;
        }
        return segmentTotalDuration;
    }

    /**
     * Returns the index of the segment whose cumulative time range holds timeMs, with a boundary
     * belonging to the next segment. With durations 10000 and 20000: 5000 gives 0, 10000 gives 1,
     * and 40000 finds no hit, so it clamps to the last index, 1. A null or empty list gives -1.
     */
    public int getOrderByTime(long timeMs) {
        if (mSegmentList == null || mSegmentList.isEmpty()) {
            return -1;
        }
        long segmentTotalDuration = 0;
        int order = 0;
        boolean hit = false;
        for (Segment item: mSegmentList) {
            segmentTotalDuration += item.mDuration;
            if(timeMs < segmentTotalDuration) {
                hit = true;
                break;
            }
            order += 1;
        }
        if(!hit) {
            order = mSegmentList.size() -1;
        }
        return order;
    }

    /**
     * Defined as the start of the next segment. For the last order, getStartTime stops at the list
     * size, so the result is the total duration.
     */
    public int getEndTime(int order) {
        return getStartTime(order+1);
    }

    /**
     * Adds the durations of the segments before order, in an int. With durations 10000 and 20000:
     * order 0 or below gives 0, order 1 gives 10000, and order 2 or more gives 30000.
     */
    public int getStartTime(int order) {
        int time= 0;
        for (int i = 0; i < order && i < mSegmentList.size(); i++) {
            Segment item = mSegmentList.get(i);
            time += item.mDuration;
        }
        return time;
    }

    public boolean isSegmentListEmpty() {
        if (mSegmentList == null || mSegmentList.isEmpty()) {
            return true;
        }
        return false;
    }

    // NOTE: a period of 0 is always expired, a negative period never expires
    public boolean isExpired() {
        // With a period of 60000 and parsing at T, a current time of T+30000 is not expired, and
        // an offset of exactly 60000 is still valid. A current time before T counts as expired.
        boolean expired = true;

        if (mAvailablePeriodMilli == 0) {
            expired = true;
        } else if (mAvailablePeriodMilli < 0) {
            expired = false;
        } else {
            long currentMilli = System.currentTimeMillis();
            long offsetMilli = currentMilli - mParsedMilli;

            if (offsetMilli < 0 || offsetMilli > mAvailablePeriodMilli) {
                expired = true;
            } else {
                expired = false;
            }
        }
        return expired;
    }

    public final boolean hasNormalMrl() {
        return !TextUtils.isEmpty(mNormalMrl);
    }

    public final boolean hasIndexMrl() {
        return !TextUtils.isEmpty(mIndexMrl);
    }

    /**
     * An index MRL counts only when segments exist to go with it; a normal MRL is enough on its
     * own.
     */
    public final boolean isPlayable() {
        if (!TextUtils.isEmpty(mIndexMrl) && !mSegmentList.isEmpty()) {
            return true;
        }

        if (!TextUtils.isEmpty(mNormalMrl)) {
            return true;
        }
        return false;
    }

    public static PlayIndex resolveWithRetry(Context context, Resolver resolver, int retryMax, long retryDelayMs) throws ResolveException, InterruptedException {
        return resolveWithRetry(context, resolver, retryMax, retryDelayMs, null);
    }

    /**
     * Makes retryMax-1 guarded attempts, each followed after a failure by a sleep of retryDelayMs,
     * then one final attempt whose ResolveException propagates. With retryMax 3 that is two logged
     * failures, two sleeps and a third attempt that throws; a retryMax of 1 or less skips the
     * loop.
     */
    public static PlayIndex resolveWithRetry(Context context, Resolver resolver, int retryMax, long retryDelayMs, ResolveCallback callback)
            throws ResolveException, InterruptedException {
        PlayIndex step = null;
        for (int i = 0; i < retryMax - 1; ++i) {
            if (callback != null) {
                callback.checkCancellation();
            }
            try {
                step = resolver.resolve(context);
                // A null result or one without segments is turned into a ResolveException, so it
                // is retried like a real failure.
                if (step == null || step.mSegmentList == null || step.mSegmentList.isEmpty()) {
                    throw new ResolveException("empty play index " + resolver.getSimpleName());
                }
                return step;
            } catch (ResolveException e) {
                DebugLog.printStackTrace(e);
            }
            // Reached only after a failure; an interrupt during the sleep propagates as
            // InterruptedException.
            Thread.sleep(retryDelayMs);
        }
        step = resolver.resolve(context);
        if (step == null || step.mSegmentList == null || step.mSegmentList.isEmpty()) {
            throw new ResolveException("empty play index " + resolver.getSimpleName());
        }
        return step;
    }

    public static Segment resolveSegmentWithRetry(Context context, Resolver resolver, PlayIndex playable, int index, int retryMax)
            throws ResolveException, InterruptedException {
        return resolveSegmentWithRetry(context, resolver, playable, index, retryMax, null);
    }

    /**
     * Uses the same attempt count as resolveWithRetry, but retries right away with no delay. Only
     * a null segment or a ResolveException counts as failure; other exceptions propagate at once.
     */
    public static Segment resolveSegmentWithRetry(Context context, Resolver resolver, PlayIndex playable, int index, int retryMax, ResolveCallback callback)
            throws ResolveException, InterruptedException {
        Segment segment = null;
        for (int i = 0; i < retryMax - 1; ++i) {
            try {
                segment = resolver.resolveSegment(context, index);
                if (segment == null) {
                    throw new ResolveException("empty Segment");
                }
                return segment;
            } catch (ResolveException e) {
                DebugLog.printStackTrace(e);
            }
        }
        segment = resolver.resolveSegment(context, index);
        if (segment == null) {
            throw new ResolveException("empty Segment");
        }
        return segment;
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        // The base class writes the annotated fields first; the two lists are then added under
        // their private keys.
        super.writeToBundle(bundle);
        bundle.putParcelableArrayList(BUNDLE_SEGMENT_LIST, mSegmentList);
        bundle.putParcelableArrayList(BUNDLE_PLAYER_CODEC_CONFIG_LIST, mPlayerCodecConfigList);
    }

    @Override
    public void readFromBundle(Bundle bundle) {
        super.readFromBundle(bundle);
        // A missing key leaves the list null, which isSegmentListEmpty, getSegment and
        // getOrderByTime check for.
        mSegmentList    = bundle.getParcelableArrayList(BUNDLE_SEGMENT_LIST);
        mPlayerCodecConfigList = bundle.getParcelableArrayList(BUNDLE_PLAYER_CODEC_CONFIG_LIST);
    }

    @Override
    public void readFromJSONObject(JSONObject jObject) throws JSONException {
        super.readFromJSONObject(jObject);
        // Each list is replaced outright, not merged into the existing one; a fresh empty list is
        // passed as the helper's fallback.
        mSegmentList = JSONParcelableHelper.readArrayListFromJSONObject(jObject, BUNDLE_SEGMENT_LIST,
                Segment.class, new ArrayList<Segment>());
        mPlayerCodecConfigList = JSONParcelableHelper.readArrayListFromJSONObject(jObject, BUNDLE_PLAYER_CODEC_CONFIG_LIST, 
                    PlayerCodecConfig.class, new ArrayList<PlayerCodecConfig>());
    }

    @Override
    public void writeToJSONObject(JSONObject jObject) throws JSONException {
        super.writeToJSONObject(jObject);
        JSONParcelableHelper.writeArrayListToJSONObject(jObject, BUNDLE_SEGMENT_LIST, mSegmentList);
        JSONParcelableHelper.writeArrayListToJSONObject(jObject, BUNDLE_PLAYER_CODEC_CONFIG_LIST, mPlayerCodecConfigList);
    }
}
