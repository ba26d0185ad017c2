/*
 * Carries the inputs for resolving one playable resource: source, ids, page, link, user agent and
 * what the caller expects. Each field carries a bundle key, so the object can travel in a Bundle,
 * and CREATOR rebuilds it from a Parcel. Callers fill it either field by field or through the
 * nine-argument constructor. Resolvers then read the public fields directly, as LinkAnyResolver
 * does with mLink. Two helpers, isEmptyCid and isLive, classify the content it describes.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

import tv.danmaku.bili.widget.annotations.blbundle.BLBundleBoolField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringField;

public class ResolveParams extends BLBundleObject implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable as long as this value is
     * left unchanged.
     */
    private static final long serialVersionUID = 3604825843149300129L;

    @BLBundleStringField(name = "from")
    public String mFrom;
    @BLBundleStringField(name = "cid")
    public String mCid;
    @BLBundleStringField(name = "vid")
    public String mVid;
    @BLBundleStringField(name = "link")
    public String mLink;
    @BLBundleStringField(name = "raw_vid")
    public String mRawVid;
    @BLBundleBoolField(name = "has_alias", defValue = false)
    public boolean mHasAlias;
    @BLBundleIntField(name = "avid")
    public int mAvid;
    @BLBundleIntField(name = "page", defValue = 1)
    public int mPage;
    @BLBundleIntField(name = "tid", defValue = 0)
    public int mTid;
    @BLBundleBoolField(name = "resolve_bili_cdn_play", defValue = false)
    public boolean mResolveBiliCdnPlay;
    @BLBundleIntField(name = "spid")
    public int mSpid;
    @BLBundleStringField(name = "user_agent")
    public String mUserAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.7; rv:16.0) Gecko/20100101 Firefox/16.0";
    @BLBundleStringField(name = "weblink")
    public String mWeb;
    @BLBundleStringField(name = "page_title")
    public String mPageTitle;
    @BLBundleStringField(name = "expected_type_tag")
    public String mExpectedTypeTag;
    @BLBundleIntField(name="expected_quality", defValue = 0)
    public int mExpectedQuality;
    @BLBundleBoolField(name = "request_from_downloader", defValue = false)
    public boolean mRequestFromDownloader;

    public ResolveParams() {

    }

    /**
     * Sets only nine fields; the rest keep their Java defaults and the mUserAgent initializer.
     * Note that rawVid comes before link in the argument list, unlike the field order.
     */
    public ResolveParams(String from, String cid, String vid, String rawVid, String link, boolean hasAlias, int avid,
                         int page, int tid) {
        mFrom = from;
        mCid = cid;
        mVid = vid;
        mLink = link;
        mRawVid = rawVid;
        mHasAlias = hasAlias;
        mAvid = avid;
        mPage = page;
        mTid = tid;
    }

    /**
     * Reads one Bundle with this class's loader so the nested values can be loaded, then leaves
     * filling the fields to readFromBundle.
     */
    private ResolveParams(Parcel in) {
        readFromBundle(in.readBundle(ResolveParams.class.getClassLoader()));
    }

    public final boolean isEmptyCid() {
        // Treats null, the empty string and "0" in any case as no cid; a value such as "00" still
        // counts as a cid.
        return (TextUtils.isEmpty(mCid) || mCid.equalsIgnoreCase("0"));
    }

    public final boolean isLive() {
        // A null or empty mFrom is never live; otherwise the match is case-insensitive, so "LIVE"
        // returns true.
        return TextUtils.isEmpty(mFrom) ? false : mFrom.equalsIgnoreCase("live");
    }

    /**
     * Creator required for Parcel unpacking; createFromParcel goes through the private
     * Bundle-reading constructor.
     */
    public static final Parcelable.Creator<ResolveParams> CREATOR = new Parcelable.Creator<ResolveParams>() {
        @Override
        public ResolveParams createFromParcel(Parcel in) {
            return new ResolveParams(in);
        }

        @Override
        public ResolveParams[] newArray(int size) {
            return new ResolveParams[size];
        }
    };
}
