/*
 * Holds one special's data, filled from either the search reply or the sp list reply and passed
 * between Android components as a Parcelable. The two JSON readers fill different fields: the
 * search one reads the counts and description, the sp one reads the cover and create time.
 * Parceling puts every field into a Bundle under fixed keys and writes that Bundle, and the
 * private constructor reads it back with the same keys. convertFromBiliTopicData copies only the
 * id and title.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BiliSpecialData implements Parcelable {
    private static final String FIELD_SPID = "spid";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_PIC = "pic";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_CLICK = "click";
    private static final String FIELD_FAVOURITE = "favourite";
    private static final String FIELD_COUNT = "count";
    private static final String FIELD_BGMCOUNT = "bgmcount";

    /**
     * Its JSON key also serves as the Bundle key for mTime, which has no BUNDLE_ constant of its
     * own.
     */
    private static final String FIELD_TIME = "create_at";

    /**
     * Bundle keys equal the JSON keys; writing and reading both use these constants, so renaming
     * one keeps both sides matched.
     */
    private static final String BUNDLE_SPID = FIELD_SPID;
    private static final String BUNDLE_TITLE = FIELD_TITLE;
    private static final String BUNDLE_PIC = FIELD_PIC;
    private static final String BUNDLE_DESCRIPTION = FIELD_DESCRIPTION;
    private static final String BUNDLE_CLICK = FIELD_CLICK;
    private static final String BUNDLE_FAVOURITE = FIELD_FAVOURITE;
    private static final String BUNDLE_COUNT = FIELD_COUNT;
    private static final String BUNDLE_BGMCOUNT = FIELD_BGMCOUNT;
    /**
     * Android uses CREATOR to rebuild objects and arrays from a Parcel; it must stay public and
     * static under this name.
     */
    public static final Creator<BiliSpecialData> CREATOR = new Parcelable.Creator<BiliSpecialData>() {
        public BiliSpecialData createFromParcel(Parcel in) {
            return new BiliSpecialData(in);
        }

        public BiliSpecialData[] newArray(int size) {
            return new BiliSpecialData[size];
        }
    };

    public String mTime;

    public int mSpid;
    public String mTitle;
    public String mPic;
    public String mDescription;
    public int mClick;
    /**
     * Filled from the JSON key favourite and stored under that same Bundle key.
     */
    public int mFavorites;
    public int mCount;
    public int mBgmcount;

    public BiliSpecialData() {
    }

    /**
     * Missing keys read as 0 or empty strings; text fields are unescaped, while mTime is left as
     * it was.
     */
    public void setJSONDataFromSpSearchApi(Context context, JSONObject jData) {
        mSpid = jData.optInt(FIELD_SPID);
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mPic = BiliApi.UnescapeXML(jData.optString(FIELD_PIC));
        mDescription = BiliApi.UnescapeXML(jData.optString(FIELD_DESCRIPTION));
        mClick = jData.optInt(FIELD_CLICK);
        mFavorites = jData.optInt(FIELD_FAVOURITE);
        mCount = jData.optInt(FIELD_COUNT);
        mBgmcount = jData.optInt(FIELD_BGMCOUNT);
    }
    
    public void setJSONDataFromSpApi(Context context, JSONObject jData) {
        mSpid = jData.optInt(FIELD_SPID);
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        // This reply names the image cover, not pic; description and counts are not set here.
        mPic = BiliApi.UnescapeXML(jData.optString("cover"));

        mTime = jData.optString(FIELD_TIME);
    }
    

    public int describeContents() {
        // 0 declares no file descriptors in the parceled data.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Going through a Bundle makes the read side depend on keys, not write order, so fields
        // can be added without keeping the two lists in step.
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_SPID, mSpid);
        bundle.putString(BUNDLE_TITLE, mTitle);
        bundle.putString(BUNDLE_PIC, mPic);
        bundle.putString(BUNDLE_DESCRIPTION, mDescription);
        bundle.putInt(BUNDLE_CLICK, mClick);
        bundle.putInt(BUNDLE_FAVOURITE, mFavorites);
        bundle.putInt(BUNDLE_COUNT, mCount);
        bundle.putInt(BUNDLE_BGMCOUNT, mBgmcount);
        bundle.putString(FIELD_TIME, mTime);
        dest.writeBundle(bundle);
    }

    private BiliSpecialData(Parcel in) {
        // The Bundle holds only ints and strings; missing ints read as 0 and missing strings as
        // null.
        Bundle bundle = in.readBundle(BiliTopicData.class.getClassLoader());
        mSpid = bundle.getInt(BUNDLE_SPID);
        mTitle = bundle.getString(BUNDLE_TITLE);
        mPic = bundle.getString(BUNDLE_PIC);
        mDescription = bundle.getString(BUNDLE_DESCRIPTION);
        mClick = bundle.getInt(BUNDLE_CLICK);
        mFavorites = bundle.getInt(BUNDLE_FAVOURITE);
        mCount = bundle.getInt(BUNDLE_COUNT);
        mBgmcount = bundle.getInt(BUNDLE_BGMCOUNT);
        mTime = bundle.getString(FIELD_TIME);
    }

    public void convertFromBiliTopicData(BiliTopicData data) {
        // Only spid and title are copied; every other field keeps its current value.
        mSpid = data.mSpid;
        mTitle = data.mTitle;
    }
}
