/*
 * Holds one topic record parsed from sp API JSON and carries it between Android components as a
 * Parcelable. setJSONDataFromSpApi fills the public fields and unescapes XML entities in the text
 * ones. writeToParcel packs every field into one Bundle, and the private Parcel constructor,
 * reached through CREATOR, reads that Bundle back. Both sides use the same key constants and value
 * types, so a field added on one side must be added on the other or it reads back as 0, false or
 * null.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BiliTopicData implements Parcelable {

	private final static String FIELD_SPID = "spid";
	private final static String FIELD_TITLE = "title";
	private final static String FIELD_PUB_DATE = "pubdate";
	private final static String FIELD_LAST_UPDATE = "lastupdate";
	private final static String FIELD_ALIAS = "alias";
	private final static String FIELD_COVER = "cover";
	private final static String FIELD_IS_BANGUMI = "isbangumi";
	private final static String FIELD_IS_BANGUMI_END = "isbangumiend";
	private final static String FIELD_DESCRIPTION = "description";
	private final static String FIELD_VIEW = "view";
	private final static String FIELD_FAVOURITE = "favourite";
	private final static String FIELD_ATTENTION = "attention";
	private final static String FIELD_COUNT = "count";

	/**
	 * Bundle keys reuse the JSON field names; renaming a FIELD_ constant also changes the parcel
	 * key, and both writer and reader pick up the change together.
	 */
	private final static String BUNDLE_SPID = FIELD_SPID;
	private final static String BUNDLE_TITLE = FIELD_TITLE;
	private final static String BUNDLE_PUB_DATE = FIELD_PUB_DATE;
	private final static String BUNDLE_LAST_UPDATE = FIELD_LAST_UPDATE;
	private final static String BUNDLE_ALIAS = FIELD_ALIAS;
	private final static String BUNDLE_COVER = FIELD_COVER;
	private final static String BUNDLE_IS_BANGUMI = FIELD_IS_BANGUMI;
	private final static String BUNDLE_IS_BANGUMI_END = FIELD_IS_BANGUMI_END;
	private final static String BUNDLE_DESCRIPTION = FIELD_DESCRIPTION;
	private final static String BUNDLE_VIEW = FIELD_VIEW;
	private final static String BUNDLE_FAVOURITE = FIELD_FAVOURITE;
	private final static String BUNDLE_ATTENTION = FIELD_ATTENTION;
	private final static String BUNDLE_COUNT = FIELD_COUNT;

	public int mSpid;
	public String mTitle;
	public long mPubDate;
	public long mLastUpdate;
	public String mAlias;
	public String mCover;
	public boolean mIsBangumi;
	public boolean mIsBangumiEnd;
	public String mDescription;
	public int mView;
	public int mFavorites;
	public int mAttention;
	public int mCount;

	public BiliTopicData() {
	}

	public void setJSONDataFromSpApi(Context context, JSONObject d) {
		// The opt* getters return 0 or an empty string for missing keys, so a sparse JSON object
		// fills defaults instead of throwing.
		mSpid = d.optInt(FIELD_SPID);
		mTitle = BiliApi.UnescapeXML(d.optString(FIELD_TITLE));
		mPubDate = d.optLong(FIELD_PUB_DATE);
		mLastUpdate = d.optLong(FIELD_LAST_UPDATE);
		mAlias = BiliApi.UnescapeXML(d.optString(FIELD_ALIAS));
		mCover = BiliApi.UnescapeXML(d.optString(FIELD_COVER));
		// The flags arrive as integers: any non-zero value is true and a missing key is false,
		// e.g. "isbangumi": 1 gives true.
		mIsBangumi = (d.optInt(FIELD_IS_BANGUMI, 0) != 0);
		mIsBangumiEnd = (d.optInt(FIELD_IS_BANGUMI_END, 0) != 0);
		mDescription = BiliApi.UnescapeXML(d.optString(FIELD_DESCRIPTION));
		mView = d.optInt(FIELD_VIEW);
		// The JSON and Bundle key is spelled "favourite" while the field is mFavorites.
		mFavorites = d.optInt(FIELD_FAVOURITE);
		mAttention = d.optInt(FIELD_ATTENTION);
		mCount = d.optInt(FIELD_COUNT);
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// All fields travel inside a single Bundle, so the reader must call readBundle once and
		// then look up each key.
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_SPID, mSpid);
		bundle.putString(BUNDLE_TITLE, mTitle);
		bundle.putLong(BUNDLE_PUB_DATE, mPubDate);
		bundle.putLong(BUNDLE_LAST_UPDATE, mLastUpdate);
		bundle.putString(BUNDLE_ALIAS, mAlias);
		bundle.putString(BUNDLE_COVER, mCover);
		bundle.putBoolean(BUNDLE_IS_BANGUMI, mIsBangumi);
		bundle.putBoolean(BUNDLE_IS_BANGUMI_END, mIsBangumiEnd);
		bundle.putString(BUNDLE_DESCRIPTION, mDescription);
		bundle.putInt(BUNDLE_VIEW, mView);
		bundle.putInt(BUNDLE_FAVOURITE, mFavorites);
		bundle.putInt(BUNDLE_ATTENTION, mAttention);
		bundle.putInt(BUNDLE_COUNT, mCount);
		dest.writeBundle(bundle);
	}

	private BiliTopicData(Parcel in) {
		// The class loader is passed to readBundle; keys absent from the Bundle come back as 0,
		// false or null.
		Bundle bundle = in.readBundle(BiliTopicData.class.getClassLoader());
		mSpid = bundle.getInt(BUNDLE_SPID);
		mTitle = bundle.getString(BUNDLE_TITLE);
		mPubDate = bundle.getLong(BUNDLE_PUB_DATE);
		mLastUpdate = bundle.getLong(BUNDLE_LAST_UPDATE);
		mAlias = bundle.getString(BUNDLE_ALIAS);
		mCover = bundle.getString(BUNDLE_COVER);
		mIsBangumi = bundle.getBoolean(BUNDLE_IS_BANGUMI);
		mIsBangumiEnd = bundle.getBoolean(BUNDLE_IS_BANGUMI_END);
		mDescription = bundle.getString(BUNDLE_DESCRIPTION);
		mView = bundle.getInt(BUNDLE_VIEW);
		mFavorites = bundle.getInt(BUNDLE_FAVOURITE);
		mAttention = bundle.getInt(BUNDLE_ATTENTION);
		mCount = bundle.getInt(BUNDLE_COUNT);
	}

	/**
	 * Android requires this public static CREATOR to rebuild BiliTopicData from a Parcel.
	 */
	public static final Creator<BiliTopicData> CREATOR = new Creator<BiliTopicData>() {

		@Override
		public BiliTopicData createFromParcel(Parcel in) {
			return new BiliTopicData(in);
		}

		@Override
		public BiliTopicData[] newArray(int size) {
			return new BiliTopicData[size];
		}

	};

}
