/*
 * Holds one video's metadata as public fields and fills them from several server reply shapes.
 * Each setter reads its own subset of keys and leaves every other field as it was, so calling more
 * than one setter merges their data. The object crosses Android components as a Parcelable that
 * wraps the parceled fields in a single Bundle. A small JSON string of title, author and picture
 * holds it in a database. mergeDataFrom overlays a page list's values where they look set, and
 * formatPubDate_YMD_hm renders the publish time.
 */
package tv.danmaku.bili.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.DebugLog;

public class BiliVideoData implements Parcelable {

    // 数据库field
    public static final String DB_FIELD_TITLE = "title";
    /**
     * These three keys are written by getJSONDataForDatabase and read by setJSONDataFromDatabase.
     * If a key changes, strings stored under the old key read back as empty fields.
     */
    public static final String DB_FIELD_PIC = "pic";
    public static final String DB_FIELD_AUTHOR = "author";

    // api field
    private static final String FIELD_AID = "aid";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_MSG = "msg";
    private static final String FIELD_PIC = "pic";
    private static final String FIELD_COVER = "cover";
    private static final String FIELD_AUTHOR = "author";
    private static final String FIELD_UNAME = "uname";
    private static final String FIELD_MID = "mid";
    private static final String FIELD_PLAY = "play";
    private static final String FIELD_CLICK = "click";
    private static final String FIELD_VIDEO_REVIEW = "video_review";
    private static final String FIELD_FAVORITES = "favorites";
    private static final String FIELD_SPID = "spid";
    private static final String FIELD_SEASONID = "season_id";
    private static final String FIELD_REVIEW = "review";
    private static final String FIELD_CREDIT = "credit";
    private static final String FIELD_COINS = "coins";
    private static final String FIELD_ALLOW_BP = "allow_bp";
    private static final String FIELD_TYPEID = "typeid";
    private static final String FIELD_DESCRIPTION = "description";

    // list api
    private static final String FIELD_CREATE = "create";
    private static final String FIELD_DURATION = "duration";
    private static final String FIELD_THUMB = "thumb";
    private static final String FIELD_ARCRANK = "arcrank";
    private static final String FIELD_TYPENAME = "typename";
    private static final String FIELD_TYPEURL = "typeurl";

    private static final String FIELD_SUBTITLE = "subtitle";
    /**
     * timestamp is read only by the dynamic API setter, which multiplies it by 1000 before storing
     * it in mPubDate.
     */
    private static final String FIELD_TIMESTAMP = "timestamp";

    // dynamic
    private static final String FIELD_EPISODE = "episode";

    // search api
    private static final String FIELD_TAG = "tag";
    private static final String FIELD_PUB_DATE = "pubdate";

    // for bundle
    private static final String BUNDLE_AID = "aid";
    /**
     * Bundle keys serve only the parcel round trip, so the constructor and writeToParcel must use
     * the same key for each field. Several differ from the API keys, such as danmaku against
     * video_review and tid against typeid.
     */
    private static final String BUNDLE_TITLE = "title";
    private static final String BUNDLE_AUTHOR = "author";
    private static final String BUNDLE_MID = "mid";
    private static final String BUNDLE_PIC = "pic";
    private static final String BUNDLE_PLAY = "play";
    private static final String BUNDLE_DANMAKU = "danmaku";
    private static final String BUNDLE_FAVORITES = "favorites";
    private static final String BUNDLE_SPID = "spid";
    private static final String BUNDLE_SEASONID = "seasonid";
    private static final String BUNDLE_REVIEW = "review";
    private static final String BUNDLE_CREDIT = "credit";
    private static final String BUNDLE_COINS = "coins";
    private static final String BUNDLE_ALLOW_BP = "allow_bp";
    private static final String BUNDLE_TID = "tid";
    private static final String BUNDLE_DESCRIPTION = "description";

    private static final String BUNDLE_CREATE_TIME = "create_time";
    private static final String BUNDLE_DURATION = "duration";
    private static final String BUNDLE_INCLUDE_PAGES_ONLY = "include_pages_only";

    private static final String BUNDLE_TAG = "tag";
    private static final String BUNDLE_PUB_DATE = "pubdate";
    private static final String BUNDLE_EPISODE = "episode";

    public int mAvid;
    public String mTitle;
    public String mAuthor;
    public int mMid;
    public String mPic;
    public int mPlayed;
    /**
     * Every JSON setter that fills this field reads it from the video_review key.
     */
    public int mDanmaku;
    public int mFavorites;
    public int mSpid;
    public int mSeasonId;
    public int mReview;
    public int mCredit;
    public int mCoins;
    /**
     * Becomes true only when the view API sends allow_bp equal to 1, or when mergeDataFrom copies
     * a true flag from a page list.
     */
    public boolean mIsAllowBp = false;
    public int mTid;
    public String mDescription;
    /**
     * Not written to the parcel, so it is always false after unparceling.
     */
    public boolean mAlreadyPlayed;
    public String mCreateTime;
    public String mDuration;
    /**
     * May be null. A null list is stored in the Bundle as null and reads back as null.
     */
    public ArrayList<Integer> mIncludePagesOnly;

    // not written to parcel
    public BiliSpecialData mSpecialData;
    public BiliUserInfo mUserInfo;
        
    public String mTag;
    /**
     * The dynamic setter stores timestamp times 1000, while the search setter stores pubdate
     * unchanged. formatPubDate_YMD_hm treats 0 or below as no date.
     */
    public long mPubDate;
    public String mEpisode;
    /**
     * Not written to the parcel, so it reads 0 after unparceling.
     */
    public long mDBTimeStamp;

    /**
     * Rebuilds the object from the Bundle written by writeToParcel. Values are looked up by key,
     * so their order does not matter. A missing key yields 0, false or null.
     */
    private BiliVideoData(Parcel in) {
        Bundle bundle = in.readBundle(BiliVideoData.class.getClassLoader());
        mAvid = bundle.getInt(BUNDLE_AID);
        mTid = bundle.getInt(BUNDLE_TID);
        mTitle = bundle.getString(BUNDLE_TITLE);
        mAuthor = bundle.getString(BUNDLE_AUTHOR);
        mMid = bundle.getInt(BUNDLE_MID);
        mPic = bundle.getString(BUNDLE_PIC);
        mPlayed = bundle.getInt(BUNDLE_PLAY);
        mDanmaku = bundle.getInt(BUNDLE_DANMAKU);
        mFavorites = bundle.getInt(BUNDLE_FAVORITES);
        mSpid = bundle.getInt(BUNDLE_SPID);
        mSeasonId = bundle.getInt(BUNDLE_SEASONID);
        mReview = bundle.getInt(BUNDLE_REVIEW);
        mCredit = bundle.getInt(BUNDLE_CREDIT);
        mCoins = bundle.getInt(BUNDLE_COINS);
        mIsAllowBp = bundle.getBoolean(BUNDLE_ALLOW_BP);
        mCreateTime = bundle.getString(BUNDLE_CREATE_TIME);
        mDuration = bundle.getString(BUNDLE_DURATION);
        mTag = bundle.getString(BUNDLE_TAG);
        mPubDate = bundle.getLong(BUNDLE_PUB_DATE);
        mDescription = bundle.getString(BUNDLE_DESCRIPTION);
        mEpisode = bundle.getString(BUNDLE_EPISODE);
        mIncludePagesOnly = bundle.getIntegerArrayList(BUNDLE_INCLUDE_PAGES_ONLY);
    }

    public BiliVideoData() {
    }
    
    public final String formatPubDate_YMD_hm(String defValue) {
        // An unset value (0) or a negative one returns defValue without building a calendar.
        if (mPubDate <= 0) {
            return defValue;
        }
        Calendar c = BiliTimeHelper.getCalendar(mPubDate);
        // Calendar months start at 0, hence the +1. Locale.US keeps the digits ASCII. Fields are
        // zero padded and two spaces separate date from time, so month 3, day 5 at 9:07 prints as
        // -03-05  09:07 after the year.
        return String.format(Locale.US, "%d-%02d-%02d  %02d:%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE));
    }

    /**
     * optInt gives 0 and optString gives an empty string for absent keys, and every string passes
     * through UnescapeXML. spid, season id, tag, episode and pubdate keep their previous values.
     */
    public void setJSONDataFromListApi(JSONObject jData) {
        mAvid = jData.optInt(FIELD_AID);
        mTid = jData.optInt(FIELD_TYPEID);
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mPic = BiliApi.UnescapeXML(jData.optString(FIELD_PIC));
        mAuthor = BiliApi.UnescapeXML(jData.optString(FIELD_AUTHOR));
        mMid = jData.optInt(FIELD_MID);
        mPlayed = jData.optInt(FIELD_PLAY);
        mDanmaku = jData.optInt(FIELD_VIDEO_REVIEW);
        mFavorites = jData.optInt(FIELD_FAVORITES);
        mReview = jData.optInt(FIELD_REVIEW);
        mCredit = jData.optInt(FIELD_CREDIT);
        mCoins = jData.optInt(FIELD_COINS);
        mCreateTime = BiliApi.UnescapeXML(jData.optString(FIELD_CREATE));
        mDuration = BiliApi.UnescapeXML(jData.optString(FIELD_DURATION));
        mDescription = BiliApi.UnescapeXML(jData.optString(FIELD_DESCRIPTION));
    }
    
    public void setJSONDataFromDynamicApi(JSONObject jData) {
        // Multiplying by 1000 turns a timestamp of 1500 into 1500000. For this shape the
        // description comes from msg, the author from uname and the picture from cover.
        mPubDate = jData.optLong(FIELD_TIMESTAMP) * 1000;
        mAvid = jData.optInt(FIELD_AID);
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mDescription = BiliApi.UnescapeXML(jData.optString(FIELD_MSG));
        mAuthor = BiliApi.UnescapeXML(jData.optString(FIELD_UNAME));
        mPic = BiliApi.UnescapeXML(jData.optString(FIELD_COVER));
        mSpid = jData.optInt(FIELD_SPID);
        // Unlike the other strings, episode is stored without UnescapeXML.
        mEpisode = jData.optString(FIELD_EPISODE);
    }
    
    /**
     * Besides the usual counters, this shape carries a tag, and its pubdate is stored exactly as
     * received, with no scaling.
     */
    public void setJSONDataFromSearchApi(JSONObject jData) {
        mAvid = jData.optInt(FIELD_AID);
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mPic = BiliApi.UnescapeXML(jData.optString(FIELD_PIC));
        mAuthor = BiliApi.UnescapeXML(jData.optString(FIELD_AUTHOR));
        mMid = jData.optInt(FIELD_MID);
        mPlayed = jData.optInt(FIELD_PLAY);
        mDanmaku = jData.optInt(FIELD_VIDEO_REVIEW);
        mFavorites = jData.optInt(FIELD_FAVORITES);
        mReview = jData.optInt(FIELD_REVIEW);
        mTag = BiliApi.UnescapeXML(jData.optString(FIELD_TAG));
        mPubDate = jData.optLong(FIELD_PUB_DATE);
        mDescription = BiliApi.UnescapeXML(jData.optString(FIELD_DESCRIPTION));
    }

    /**
     * The view shape is read without aid, so mAvid keeps whatever it already had. allow_bp maps to
     * true only for the value 1, so 0, 2 or a missing key all give false.
     */
    public void setJSONDataFromViewApi(JSONObject jData) {
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mPic = BiliApi.UnescapeXML(jData.optString(FIELD_PIC));
        mAuthor = BiliApi.UnescapeXML(jData.optString(FIELD_AUTHOR));
        mMid = jData.optInt(FIELD_MID);
        mPlayed = jData.optInt(FIELD_PLAY);
        mDanmaku = jData.optInt(FIELD_VIDEO_REVIEW);
        mFavorites = jData.optInt(FIELD_FAVORITES);
        mSpid = jData.optInt(FIELD_SPID);
        mSeasonId = jData.optInt(FIELD_SEASONID);
        mDescription = BiliApi.UnescapeXML(jData.optString(FIELD_DESCRIPTION));
        mIsAllowBp = jData.optInt(FIELD_ALLOW_BP) == 1;
    }
    
    /**
     * Only aid, title, author and the picture (taken from cover) are set. All other fields are
     * left untouched.
     */
    public void setJSONDataFromFavoriteApi(JSONObject jData) {
        mAvid = jData.optInt(FIELD_AID);
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mAuthor = BiliApi.UnescapeXML(jData.optString(FIELD_AUTHOR));
        mPic = BiliApi.UnescapeXML(jData.optString(FIELD_COVER));
    }
    
    public void setJSONDataFromIndexApi(JSONObject jData) {
        mAvid = jData.optInt(FIELD_AID);
        mTid = jData.optInt(FIELD_TYPEID);
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mAuthor = BiliApi.UnescapeXML(jData.optString(FIELD_AUTHOR));
        mPic = BiliApi.UnescapeXML(jData.optString(FIELD_PIC));
        mPlayed = jData.optInt(FIELD_PLAY);
        mDanmaku = jData.optInt(FIELD_VIDEO_REVIEW);
        mFavorites = jData.optInt(FIELD_FAVORITES);
        mDescription = BiliApi.UnescapeXML(jData.optString(FIELD_DESCRIPTION));
    }

    /**
     * For special-page items the play count comes from click and the picture from cover. Here
     * episode does pass through UnescapeXML.
     */
    public void setJSONDataFromSpApi(JSONObject jData) {
        mAvid = jData.optInt(FIELD_AID);
        mPic = BiliApi.UnescapeXML(jData.optString(FIELD_COVER));
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mPlayed = jData.optInt(FIELD_CLICK);
        mEpisode = BiliApi.UnescapeXML(jData.optString(FIELD_EPISODE));
    }

    /**
     * Reads exactly the same keys into the same fields as setJSONDataFromListApi.
     */
    public void setJSONDataFromHistoryApi(JSONObject jData) {
        mAvid = jData.optInt(FIELD_AID);
        mTid = jData.optInt(FIELD_TYPEID);
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mPic = BiliApi.UnescapeXML(jData.optString(FIELD_PIC));
        mAuthor = BiliApi.UnescapeXML(jData.optString(FIELD_AUTHOR));
        mMid = jData.optInt(FIELD_MID);
        mPlayed = jData.optInt(FIELD_PLAY);
        mDanmaku = jData.optInt(FIELD_VIDEO_REVIEW);
        mFavorites = jData.optInt(FIELD_FAVORITES);
        mReview = jData.optInt(FIELD_REVIEW);
        mCredit = jData.optInt(FIELD_CREDIT);
        mCoins = jData.optInt(FIELD_COINS);
        mCreateTime = BiliApi.UnescapeXML(jData.optString(FIELD_CREATE));
        mDuration = BiliApi.UnescapeXML(jData.optString(FIELD_DURATION));
        mDescription = BiliApi.UnescapeXML(jData.optString(FIELD_DESCRIPTION));
    }
    
    /**
     * Parses the string made by getJSONDataForDatabase. If the first value is an array, string or
     * number, JSONException is thrown before any field is assigned.
     */
    public void setJSONDataFromDatabase(String data) throws JSONException {
        JSONTokener jsonTokener = new JSONTokener(data);
        Object oRoot = jsonTokener.nextValue();
        if (!JSONObject.class.isInstance(oRoot)) {
            throw new JSONException("failed to parse data");
        }
        JSONObject jRoot = (JSONObject) oRoot;
        // A key missing from the stored string reads back as an empty string, not null.
        mTitle = BiliApi.UnescapeXML(jRoot.optString(DB_FIELD_TITLE));
        mAuthor = BiliApi.UnescapeXML(jRoot.optString(DB_FIELD_AUTHOR));
        mPic = BiliApi.UnescapeXML(jRoot.optString(DB_FIELD_PIC));
    }
    
    public String getJSONDataForDatabase() throws JSONException {
        JSONObject jRoot = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are left out of the
        // string and later read back as empty.
        jRoot.put(DB_FIELD_TITLE, mTitle);
        jRoot.put(DB_FIELD_AUTHOR, mAuthor);
        jRoot.put(DB_FIELD_PIC, mPic);
        return jRoot.toString();
    }

    /**
     * The Parcel framework uses this to rebuild instances through the private Bundle constructor.
     */
    public static final Parcelable.Creator<BiliVideoData> CREATOR = new Parcelable.Creator<BiliVideoData>() {
        public BiliVideoData createFromParcel(Parcel in) {
            return new BiliVideoData(in);
        }

        public BiliVideoData[] newArray(int size) {
            return new BiliVideoData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All parceled fields go into one Bundle and are read back by key. mSpecialData,
        // mUserInfo, mAlreadyPlayed and mDBTimeStamp are left out and come back as null, false or
        // 0.
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_AID, mAvid);
        bundle.putInt(BUNDLE_TID, mTid);
        bundle.putString(BUNDLE_TITLE, mTitle);
        bundle.putString(BUNDLE_AUTHOR, mAuthor);
        bundle.putInt(BUNDLE_MID, mMid);
        bundle.putString(BUNDLE_PIC, mPic);
        bundle.putInt(BUNDLE_PLAY, mPlayed);
        bundle.putInt(BUNDLE_DANMAKU, mDanmaku);
        bundle.putInt(BUNDLE_FAVORITES, mFavorites);
        bundle.putInt(BUNDLE_SPID, mSpid);
        bundle.putInt(BUNDLE_SEASONID, mSeasonId);
        bundle.putInt(BUNDLE_REVIEW, mReview);
        bundle.putInt(BUNDLE_CREDIT, mCredit);
        bundle.putInt(BUNDLE_COINS, mCoins);
        bundle.putBoolean(BUNDLE_ALLOW_BP, mIsAllowBp);
        bundle.putString(BUNDLE_CREATE_TIME, mCreateTime);
        bundle.putString(BUNDLE_DURATION, mDuration);
        bundle.putString(BUNDLE_TAG, mTag);
        bundle.putLong(BUNDLE_PUB_DATE, mPubDate);
        bundle.putString(BUNDLE_DESCRIPTION, mDescription);
        bundle.putString(BUNDLE_EPISODE, mEpisode);
        bundle.putIntegerArrayList(BUNDLE_INCLUDE_PAGES_ONLY, mIncludePagesOnly);
        dest.writeBundle(bundle);
    }

    /**
     * Overlays values from a page list only where they look set: strings must be non-empty and
     * numbers must be above 0. An empty or zero value in the page list therefore never erases
     * existing data.
     */
    public void mergeDataFrom(BiliVideoPageDataList pageList) {
        if (!TextUtils.isEmpty(pageList.mTitle)) {
            mTitle = pageList.mTitle;
        }
        if (!TextUtils.isEmpty(pageList.mAuthor)) {
            mAuthor = pageList.mAuthor;
        }
        if (!TextUtils.isEmpty(pageList.mMid)) {
            try {
                // mMid arrives as a string. A non-numeric value such as 12a throws
                // NumberFormatException, which is logged and leaves the old mMid in place.
                mMid = Integer.valueOf(pageList.mMid);
            } catch (NumberFormatException e) {
                DebugLog.printStackTrace(e);
            }
        }
        // This flag is copied without any check, so a false in the page list clears a true here.
        mIsAllowBp = pageList.mIsAllowBp;
        if (!TextUtils.isEmpty(pageList.mPic)) {
            mPic = pageList.mPic;
        }
        if (pageList.mPlay > 0) {
            mPlayed = pageList.mPlay;
        }
        if (pageList.mDanmaku > 0) {
            mDanmaku = pageList.mDanmaku;
        }
        if (!TextUtils.isEmpty(pageList.mCreateTime)) {
            mCreateTime = pageList.mCreateTime;
        }
        if (pageList.mFavorites > 0) {
            mFavorites = pageList.mFavorites;
        }
        if (pageList.mSpid > 0) {
            mSpid = pageList.mSpid;
        }
        if (pageList.mSeasonId > 0) {
            mSeasonId = pageList.mSeasonId;
        }
        if (!TextUtils.isEmpty(pageList.mDescription)) {
            mDescription = pageList.mDescription;
        }
        // Fields with no block here, such as the avid, review, credit, coins and duration, keep
        // their current values.
        if (pageList.mTid > 0) {
            mTid = pageList.mTid;
        }
    }

}
