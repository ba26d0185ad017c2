/*
 * Holds one video's metadata together with its list of per-page entries. The object can be filled
 * in three ways: from the view API response through setJSONDataFromViewApi, from a JSON object
 * through readFromJSONObject and writeToJSONObject, or from a Parcel that wraps a Bundle. The JSON
 * and Bundle paths lean on the BLBundleObject base class. Each annotation ties a field to one of
 * the key constants declared below. The page list has no annotation, so the JSON overrides read
 * and write it by hand under the page_list key.
 */
package tv.danmaku.bili.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.JSONParcelableHelper;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleBoolField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringField;

public class BiliVideoPageDataList extends BLBundleObject {
    public static final String FIELD_AUTHOR = "author";

    public static final String FIELD_CODE = "code";

    public static final String FIELD_CREATE_TIME = "created_at";

    public static final String FIELD_DESCRIPTION = "description";

    public static final String FIELD_ERROR = "error";

    public static final String FIELD_FAVORITES = "favorites";

    public static final String FIELD_MID = "mid";

    public static final String FIELD_PAGES = "pages";

    public static final String FIELD_PAGE_LIST = "page_list";

    public static final String FIELD_PIC = "pic";

    public static final String FIELD_PLAY = "play";

    public static final String FIELD_REVIEW = "review";

    public static final String FIELD_SEASONID = "season_id";

    public static final String FIELD_SPID = "spid";

    public static final String FIELD_SUBTITLE = "subtitle";

    public static final String FIELD_TAG = "tag";

    public static final String FIELD_TID = "tid";

    public static final String FIELD_TITLE = "title";

    public static final String FIELD_VIDEO_REVIEW = "video_review";

    public static final String FIELD_ALLOW_BP = "allow_bp";

    @BLBundleStringField(name = FIELD_AUTHOR)
    public String mAuthor;

    @BLBundleIntField(name = FIELD_CODE)
    public int mCode;

    @BLBundleStringField(name = FIELD_CREATE_TIME)
    public String mCreateTime;

    /**
     * The danmaku count is stored under the video_review key, not under a key named after the
     * field.
     */
    @BLBundleIntField(name = FIELD_VIDEO_REVIEW)
    public int mDanmaku;

    @BLBundleStringField(name = FIELD_DESCRIPTION)
    public String mDescription;

    @BLBundleStringField(name = FIELD_ERROR)
    public String mError;

    @BLBundleIntField(name = FIELD_FAVORITES)
    public int mFavorites;

    @BLBundleStringField(name = FIELD_MID)
    public String mMid;

    /**
     * This stays false unless a source sets it. In setJSONDataFromViewApi only an allow_bp value
     * of exactly 1 turns it on, so 0, 2 or a missing key all give false.
     */
    @BLBundleBoolField(name = FIELD_ALLOW_BP, defValue = false)
    public boolean mIsAllowBp = false;

    @BLBundleIntField(name = FIELD_PAGES)
    public int mPages;

    @BLBundleStringField(name = FIELD_PIC)
    public String mPic;

    @BLBundleIntField(name = FIELD_PLAY)
    public int mPlay;

    @BLBundleIntField(name = FIELD_REVIEW)
    public int mReview;

    @BLBundleIntField(name = FIELD_SEASONID)
    public int mSeasonId;

    @BLBundleIntField(name = FIELD_SPID)
    public int mSpid;

    @BLBundleStringField(name = FIELD_SUBTITLE)
    public String mSubtitle;

    @BLBundleStringField(name = FIELD_TAG)
    public String mTag;

    @BLBundleIntField(name = FIELD_TID)
    public int mTid;

    @BLBundleStringField(name = FIELD_TITLE)
    public String mTitle;

    /**
     * A response that carries metadata but no pages counts as invalid; at least one page is needed
     * for true.
     */
    public boolean isValidResult() {
        return mPageList != null && !mPageList.isEmpty();
    }

    /**
     * This starts as an empty list, so the resolver can add to it without a null check.
     * readFromJSONObject replaces the whole list instead of appending to it.
     */
    public ArrayList<BiliVideoPageData> mPageList = new ArrayList<BiliVideoPageData>();

    public static final Parcelable.Creator<BiliVideoPageDataList> CREATOR = new Parcelable.Creator<BiliVideoPageDataList>() {

        @Override
        public BiliVideoPageDataList createFromParcel(Parcel in) {
            return new BiliVideoPageDataList(in);
        }

        @Override
        public BiliVideoPageDataList[] newArray(int size) {
            return new BiliVideoPageDataList[size];
        }

    };

    public BiliVideoPageDataList() {
    }

    /**
     * The Bundle is read with ResolveParams' class loader so its contents can be rebuilt.
     * readFromBundle then fills the fields from that Bundle.
     */
    private BiliVideoPageDataList(Parcel in) {
        Bundle bundle = in.readBundle(ResolveParams.class.getClassLoader());
        readFromBundle(bundle);
    }

    /**
     * This uses opt getters, so missing keys give org.json defaults instead of throwing. The text
     * fields pass through BiliApi.UnescapeXML, while code, error and created_at are stored as they
     * arrive. It never touches mPageList; the resolver builds the pages separately.
     */
    public void setJSONDataFromViewApi(JSONObject jData) {
        mCode = jData.optInt("code");
        mError = jData.optString("error");
        mPlay = jData.optInt("play");
        mReview = jData.optInt("review");
        mDanmaku = jData.optInt("video_review");
        mCreateTime = jData.optString("created_at");
        mFavorites = jData.optInt("favorites");
        mSpid = jData.optInt("spid");
        mSeasonId = jData.optInt("season_id");
        mTitle = BiliApi.UnescapeXML(jData.optString("title"));
        mDescription = BiliApi.UnescapeXML(jData.optString("description"));
        mAuthor = BiliApi.UnescapeXML(jData.optString("author"));
        mTag = BiliApi.UnescapeXML(jData.optString("tag"));
        // allow_bp arrives as an integer flag and is turned into a boolean by comparing it with 1.
        mIsAllowBp = jData.optInt("allow_bp") == 1;
        mSubtitle = BiliApi.UnescapeXML(jData.optString("subtitle"));
        mPic = BiliApi.UnescapeXML(jData.optString("pic"));
        mMid = BiliApi.UnescapeXML(jData.optString("mid"));
        mPages = jData.optInt("pages");
        mTid = jData.optInt("tid");
    }

    @Override
    public void readFromJSONObject(JSONObject jObject) throws JSONException {
        // The base class reads the annotated fields first. The page list is then read from
        // page_list and replaces the current list.
        super.readFromJSONObject(jObject);
        mPageList = JSONParcelableHelper.readArrayListFromJSONObject(jObject, FIELD_PAGE_LIST,
                BiliVideoPageData.class, new ArrayList<BiliVideoPageData>());
    }

    @Override
    public void writeToJSONObject(JSONObject jObject) throws JSONException {
        // This mirrors readFromJSONObject: the annotated fields are written by the base class,
        // then the pages are written under the same page_list key, so the two methods round-trip.
        super.writeToJSONObject(jObject);
        JSONParcelableHelper.writeArrayListToJSONObject(jObject, FIELD_PAGE_LIST, mPageList);
    }

}
