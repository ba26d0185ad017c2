/*
 * Models one season of a topic: its id, display name and whether it is the default. It is filled
 * from sp API JSON or built as a localized fallback by getDefaultSeason, and travels as a
 * Parcelable by packing all three fields into one Bundle. The writer and reader use the same keys.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import tv.danmaku.android.util.StringHelper;
import tv.danmaku.bili.R;

public class BiliTopicSeason implements Parcelable {
	
	private final static String FIELD_SEASON_ID = "season_id";
	private final static String FIELD_SEASON_NAME = "season_name";
	private final static String FIELD_DEFAULT = "default";
	
	private final static String BUNDLE_SEASON_ID = FIELD_SEASON_ID;
	private final static String BUNDLE_SEASON_NAME = FIELD_SEASON_NAME;
	private final static String BUNDLE_DEFAULT = FIELD_DEFAULT;
	
	public int mSeasonId;
	public String mSeasonName;
	public boolean mDefault;
	
	public BiliTopicSeason(){
		
	}
	
	public void setJSONDataFromSpApi(JSONObject d){
		mSeasonId = d.optInt(FIELD_SEASON_ID);
		mSeasonName = BiliApi.UnescapeXML(d.optString(FIELD_SEASON_NAME));
		// optBoolean yields false for a missing key, so a season is default only when the JSON
		// says so.
		mDefault = d.optBoolean(FIELD_DEFAULT);
	}
	
	/**
	 * Builds a fallback season with id 0, the localized default name, and mDefault set;
	 * BiliTopicSeasonList adds it when a bangumi topic arrives with no seasons.
	 */
	public static BiliTopicSeason getDefaultSeason(Context context){
		BiliTopicSeason d = new BiliTopicSeason();
		d.mSeasonId = 0;
		d.mSeasonName = context.getString(R.string.bangumi_default_season_name);
		d.mDefault = true;
		return d;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_SEASON_ID, mSeasonId);
		bundle.putString(BUNDLE_SEASON_NAME, mSeasonName);
		bundle.putBoolean(BUNDLE_DEFAULT, mDefault);
		dest.writeBundle(bundle);
	}
	
	private BiliTopicSeason(Parcel in) {
		Bundle bundle = in.readBundle(BiliTopicSeason.class.getClassLoader());
		mSeasonId = bundle.getInt(BUNDLE_SEASON_ID);
		// On the parcel path the name passes through StringHelper.notNullString, which the JSON
		// path does not do.
		mSeasonName = StringHelper.notNullString(bundle.getString(BUNDLE_SEASON_NAME));
		mDefault = bundle.getBoolean(BUNDLE_DEFAULT);
	}

	/**
	 * Android requires this public static CREATOR to rebuild BiliTopicSeason from a Parcel.
	 */
	public static final Creator<BiliTopicSeason> CREATOR = new Creator<BiliTopicSeason>() {

		@Override
		public BiliTopicSeason createFromParcel(Parcel in) {
			return new BiliTopicSeason(in);
		}

		@Override
		public BiliTopicSeason[] newArray(int size) {
			return new BiliTopicSeason[size];
		}

	};

}
