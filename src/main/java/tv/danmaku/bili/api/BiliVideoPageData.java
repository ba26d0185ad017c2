/*
 * Holds one page of a video: its avid, page number, cid, source type, links, title and download
 * flags. Annotated fields name their bundle keys through the BUNDLE_ constants. The Parcel
 * constructor restores them from a Bundle through readFromBundle, and readFromJSONObject lets the
 * superclass fill them before post-processing. setJSONDataFromViewApi fills the same fields from a
 * view API item instead. On both JSON paths, title and offsite text end up XML-unescaped.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.StringHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleBoolField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringField;

public class BiliVideoPageData extends BLBundleObject implements Cloneable {
    /**
     * Each FIELD_ constant holds the same string as its matching BUNDLE_ key; raw_vid has only a
     * BUNDLE_ key.
     */
    public static final String FIELD_AVID = "avid";
    public static final String FIELD_PAGE = "page";
    public static final String FIELD_CID = "cid";
    public static final String FIELD_MWEB = "weblink";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_LINK = "link";
    public static final String FIELD_VID = "vid";
    public static final String FIELD_PART = "part";
    public static final String FIELD_TID = "tid";
    public static final String FIELD_OFFSITE = "offsite";
    public static final String FIELD_HAS_ALIAS = "has_alias";
    public static final String FIELD_DOWNLOADABLE = "downloadable";
    public static final String FIELD_DOWNLOADABLE_DETAIL = "downloadable_detail";

    public static final String BUNDLE_AVID = "avid";
    public static final String BUNDLE_PAGE = "page";
    public static final String BUNDLE_CID = "cid";
    public static final String BUNDLE_WEB = "weblink";
    public static final String BUNDLE_TYPE = "type";
    public static final String BUNDLE_LINK = "link";
    public static final String BUNDLE_VID = "vid";
    public static final String BUNDLE_RAWVID = "raw_vid";
    public static final String BUNDLE_PART = "part";
    public static final String BUNDLE_TID = "tid";
    public static final String BUNDLE_OFFSITE = "offsite";
    public static final String BUNDLE_HAS_ALIAS = "has_alias";
    public static final String BUNDLE_DOWNLOADABLE = "downloadable";
    public static final String BUNDLE_DOWNLOADABLE_DETAIL = "downloadable_detail";

    @BLBundleIntField(name = BUNDLE_AVID)
    public int mAvid;

    @BLBundleIntField(name = BUNDLE_PAGE)
    public int mPage;

    @BLBundleStringField(name = BUNDLE_CID)
    public String mCid;

    /**
     * Stored under the key type. getFormattedFrom treats an empty value as a denied video.
     */
    @BLBundleStringField(name = BUNDLE_TYPE)
    public String mFrom;

    @BLBundleStringField(name = BUNDLE_LINK)
    public String mLink;

    @BLBundleStringField(name = BUNDLE_WEB)
    public String mWeb;

    /**
     * Holds the first |-separated part of mRawVid, derived in setJSONDataFromViewApi.
     */
    @BLBundleStringField(name = BUNDLE_VID)
    public String mVid_deprecated;

    @BLBundleStringField(name = BUNDLE_RAWVID)
    public String mRawVid;

    @BLBundleStringField(name = BUNDLE_PART)
    public String mPageTitle;

    @BLBundleIntField(name = BUNDLE_TID)
    public int mTid;

    @BLBundleBoolField(name = BUNDLE_HAS_ALIAS)
    public boolean mHasAlias;

    @BLBundleStringField(name = BUNDLE_OFFSITE)
    public String mOffsite;

    @BLBundleBoolField(name = BUNDLE_DOWNLOADABLE, defValue = true)
    public boolean mDownloadable = true;

    @BLBundleStringField(name = BUNDLE_DOWNLOADABLE_DETAIL)
    public String mDownloadableDetail;

    /**
     * Carries no bundle annotation, unlike the fields above.
     */
    public boolean mAlreadyPlayed;

    public static final Parcelable.Creator<BiliVideoPageData> CREATOR = new Parcelable.Creator<BiliVideoPageData>() {
        @Override
        public BiliVideoPageData createFromParcel(Parcel in) {
            return new BiliVideoPageData(in);
        }

        @Override
        public BiliVideoPageData[] newArray(int size) {
            return new BiliVideoPageData[size];
        }
    };

    /**
     * Reads the whole object from a Bundle written into the parcel, using this class's loader.
     */
    private BiliVideoPageData(Parcel in) {
        readFromBundle(in.readBundle(BiliVideoPageData.class.getClassLoader()));
    }

    public BiliVideoPageData() {
    }

    public BiliVideoPageData(int avid, int page) {
        mAvid = avid;
        mPage = page;
    }

    @Override
    public BiliVideoPageData clone() throws CloneNotSupportedException {
        return (BiliVideoPageData) super.clone();
    }

    /**
     * A page counts as valid only from 1 upward, so a default-constructed object, with page 0, is
     * invalid.
     */
    public boolean isValid() {
        return mPage >= 1;
    }

    /**
     * When a key is missing, page keeps its current value, tid becomes 0, has_alias becomes false,
     * and the string fields take optString's empty string.
     */
    public void setJSONDataFromViewApi(JSONObject jData) {
        mPage = jData.optInt("page", mPage);
        mFrom = StringHelper.dup(jData.optString("type"));
        mCid = StringHelper.dup(jData.optString("cid"));
        mLink = StringHelper.dup(jData.optString("link"));
        mWeb = jData.optString("weblink");
        mPageTitle = BiliApi.UnescapeXML(jData.optString("part"));
        mTid = jData.optInt("tid", 0);
        mOffsite = BiliApi.UnescapeXML(jData.optString("offsite"));
        mHasAlias = jData.optBoolean("has_alias", false);
        mRawVid = StringHelper.dup(jData.optString("vid"));
        // Splits on a literal |, so "abc|def" gives abc. Input "|" splits into an empty array, so
        // the else branch keeps "|" whole.
        if (mRawVid != null) {
            String[] rawVidComponentList = mRawVid.split("\\|");
            if (rawVidComponentList != null && rawVidComponentList.length > 0) {
                mVid_deprecated = rawVidComponentList[0];
            } else {
                mVid_deprecated = mRawVid;
            }
        }
    }

    /**
     * Returns the video_denied text when the page has no type, and an empty string otherwise.
     */
    public static final String getFormattedFrom(Context context, BiliVideoPageData pageData) {
        final String from = pageData.mFrom;
        if (TextUtils.isEmpty(from)) {
            return context.getString(R.string.video_denied);
        } else {
            return "";
        }
    }

    @Override
    public void readFromJSONObject(JSONObject jObject) throws JSONException {
        super.readFromJSONObject(jObject);
        if (!TextUtils.isEmpty(mPageTitle)) {
            mPageTitle = BiliApi.UnescapeXML(mPageTitle);
        }
        if (!TextUtils.isEmpty(mOffsite)) {
            mOffsite = BiliApi.UnescapeXML(mOffsite);
        }
    }

}
