/*
 * Builds the Bilibili play index URL for one cid and resolves it into a PlayIndex. Resolvers set
 * platform, type, quality, CDN flag, from and tags through chained setters, then call
 * resolvePlayIndex. That method fetches the index via BiliResolveApi and finishes it with an index
 * MRL, a single-segment URL and a description. The vsl tag is mutable state: resolvePlayIndex may
 * replace it after a quirk match and before deriving the MRL, so the MRL follows the detected
 * source rather than only the configured tag.
 */
package tv.danmaku.bili.api.mediaresource.resolver.bili;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.quirks.BiliQuirks;
import tv.danmaku.bili.api.mediaresource.quirks.LetvQuirks;
import tv.danmaku.bili.api.mediaresource.quirks.SinaQuirks;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.ijk.media.player.pragma.DebugLog;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;

public class BiliResolveBuilder {
    private static final String TAG = "BiliResolveBuilder";

    /**
     * None carries a null name so isEmpty treats it like a null reference and the platform
     * parameter is left out of the URL.
     */
    public static enum Platform {
        None(null), Android("android"), Ios("ios");

        public final String mName;

        private Platform(String name) {
            mName = name;
        }

        public static boolean isEmpty(Platform p) {
            if (p == null || TextUtils.isEmpty(p.mName)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Same convention as Platform: None or null means no type parameter.
     */
    public static enum Type {
        None(null), Mp4("mp4");

        public final String mName;

        private Type(String name) {
            mName = name;
        }

        public static boolean isEmpty(Type t) {
            if (t == null || TextUtils.isEmpty(t.mName)) {
                return true;
            }

            return false;
        }
    }

    private final String mCid;
    private String mVslTag;
    private boolean mEnableBiliCdnPlay;
    private Platform mPlatform;
    private Type mType;
    private MediaOptions.Quality mQuality;
    protected MediaOptions.UserAgent mUserAgent;
    private String mFrom;
    private String mTypeTag;

    /**
     * Starts with no platform, type, quality or user agent and the CDN flag off, so buildIndexUri
     * would emit only appkey and cid on the playurl path.
     */
    public BiliResolveBuilder(String cid) {
        mQuality = null;
        mUserAgent = null;
        mPlatform = Platform.None;
        mType = Type.None;
        mCid = cid;
    }

    /**
     * Copies cid, CDN flag and from out of params; platform, type and quality stay unset until the
     * caller sets them.
     */
    public BiliResolveBuilder(ResolveParams params, String typeTag, String vslTag) {
        this(params.mCid);
        setEnableBiliCdnPlay(params.mResolveBiliCdnPlay);
        setFrom(params.mFrom);
        setTypeTag(typeTag);
        setVslTag(vslTag);
    }

    final public BiliResolveBuilder setPlatform(Platform platform) {
        mPlatform = platform;
        return this;
    }

    final public BiliResolveBuilder setType(Type type) {
        mType = type;
        return this;
    }

    final public BiliResolveBuilder setQuality(MediaOptions.Quality quality) {
        mQuality = quality;
        return this;
    }

    final public BiliResolveBuilder setUserAgent(MediaOptions.UserAgent userAgent) {
        mUserAgent = userAgent;
        return this;
    }

    final public BiliResolveBuilder setEnableBiliCdnPlay(boolean enable) {
        mEnableBiliCdnPlay = enable;
        return this;
    }

    final public BiliResolveBuilder setVslTag(String vslTag) {
        mVslTag = vslTag;
        return this;
    }

    final public String getVslTag() {
        return mVslTag;
    }


    final public BiliResolveBuilder setTypeTag(String typeTag) {
        mTypeTag = typeTag;
        return this;
    }

    final public String getTypeTag() {
        return mTypeTag;
    }

    final public MediaOptions.UserAgent getUserAgent() {
        return mUserAgent;
    }

    final public MediaOptions.Quality getQuality() {
        return mQuality;
    }

    final public BiliResolveBuilder setFrom(String from) {
        mFrom = from;
        return this;
    }

    final public String getFrom() {
        return mFrom;
    }

    final public Uri buildIndexUri() {
        Uri.Builder builder = Uri.parse("http://interface.bilibili.com").buildUpon();
        builder.appendQueryParameter("appkey", BiliApi.QP_APPKEY__VALUE);
        // The CDN flag taken from ResolveParams picks the v_cdn_play endpoint instead of playurl.
        if (mEnableBiliCdnPlay) {
            builder.path("v_cdn_play");
        } else {
            builder.path("playurl");
        }

        if (!Platform.isEmpty(mPlatform)) {
            builder.appendQueryParameter("platform", mPlatform.mName);
        }

        if (!Type.isEmpty(mType)) {
            builder.appendQueryParameter("type", mType.mName);
        }

        if (!MediaOptions.Quality.isEmpty(mQuality)) {
            builder.appendQueryParameter("quality", String.valueOf(mQuality.mId));
        }

        builder.appendQueryParameter("cid", mCid);

        return builder.build();
    }

    final public String buildIndexUrl() {
        Uri indexUri = buildIndexUri();
        return indexUri.toString();
    }

    final public String buildIndexMrl() {
        String mrl = null;
        if (!TextUtils.isEmpty(mVslTag)) {
            String pseudoAccess = String.format(Locale.US, "http/%s://", mVslTag);
            mrl = buildIndexUrl().replace("http://", pseudoAccess);
        }
        return mrl;
    }

    /**
     * Throws ResolveException when fetching or parsing fails or no segments are found, and changes
     * this builder's vsl tag when a quirk matches.
     */
    public PlayIndex resolvePlayIndex(Context context) throws ResolveException {
        final String indexUrl = buildIndexUrl();
        final String userAgent = (mUserAgent == null) ? null : mUserAgent.mName;

        PlayIndex playIndex = BiliResolveApi.resolvePlayIndexByIndexUrl(context, getFrom(),
                getTypeTag(), indexUrl, userAgent);
        playIndex.mNeedRingbuf = true;

        // Checked in order and the first match wins; the chosen tag replaces the constructor's and
        // must be set before buildIndexMrl below. With no match the configured tag, possibly
        // empty, is kept.
        if (LetvQuirks.isMatched(playIndex)) {
            setVslTag("letv");
            DebugLog.i(TAG, "BiliResolveBuilder apply quirk: letv");
        } else if (SinaQuirks.isMatched(playIndex)) {
            setVslTag("sina");
            DebugLog.i(TAG, "BiliResolveBuilder apply quirk: sina");
        } else if (BiliQuirks.isMatched(playIndex)) {
            setVslTag("vsl");
            DebugLog.i(TAG, "BiliResolveBuilder apply quirk: bili");
        } else {
            DebugLog.i(TAG, "BiliResolveBuilder apply quirk: NONE");
        }

        playIndex.mIndexMrl = buildIndexMrl();

        ArrayList<Segment> segmentList = playIndex.mSegmentList;
        // Only a one-segment index gets a direct normal MRL; multi-segment indexes leave it
        // untouched.
        if (segmentList.size() == 1) {
            playIndex.mNormalMrl = playIndex.getSingleSegmentUrl();
        }

        // The description is MP4 only for Type.Mp4; None falls back to the FLV label.
        if (mType == Type.Mp4) {
            playIndex.mDescription = context.getString(R.string.PlayerMediaType_BiliMp4);
        } else {
            playIndex.mDescription = context.getString(R.string.PlayerMediaType_BiliFlv);
        }

        return playIndex;
    }
}
