/*
 * Models one comment on a video, filled from a feedback API JSON object together with its nested
 * replies, and passed between Android components as a Parcelable. Only the scalar and string
 * fields travel through a Parcel, and writeToParcel and the private Parcel constructor must keep
 * the same order. A copy rebuilt from a Parcel has no reply list and a reply count of zero.
 */
package tv.danmaku.bili.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BiliFeedback implements Parcelable{
	private static final String FIELD_MID = "mid";
	private static final String FIELD_FACE = "face";
	private static final String FIELD_NICK = "nick";
	private static final String FIELD_LV = "lv";
	private static final String FIELD_MSG = "msg";
	private static final String FIELD_CREATE = "create";
	private static final String FIELD_FBID = "fbid";
	private static final String FIELD_RATING = "good";
	private static final String FIELD_REPLY = "reply";
	private static final String FIELD_REPLY_COUNT = "reply_count";
	private static final String FIELD_RANK = "rank";

	// serializable properties
	public int mMid;
	public int mFloor;
	public long mFbid;
	public long mPubTimeMs;
	public String mMsg;
	public String mFace;
	public String mNick;
	public int mRating;

	// runtime properties
	public List<BiliFeedback> mReply;
	public int mReplyCount;

	public BiliFeedback() {
	}

	/**
	 * Recursive: each reply is parsed with this same method, so replies of replies are filled in
	 * too. The create field is in seconds and is scaled to milliseconds, so 1400000000 becomes
	 * 1400000000000.
	 */
	public void setJSONDataFromFeedbackApi(JSONObject jData) {
		mMid = jData.optInt(FIELD_MID);
		mFloor = jData.optInt(FIELD_LV);
		mRating = jData.optInt(FIELD_RATING);
		mFbid = jData.optLong(FIELD_FBID);
		// Text fields go through BiliApi.UnescapeXML before they are stored.
		mMsg = BiliApi.UnescapeXML(jData.optString(FIELD_MSG));
		mFace = BiliApi.UnescapeXML(jData.optString(FIELD_FACE));
		mNick = BiliApi.UnescapeXML(jData.optString(FIELD_NICK));
		mPubTimeMs = jData.optLong(FIELD_CREATE) * 1000;
		mReplyCount = jData.optInt(FIELD_REPLY_COUNT, 0);
		ArrayList<JSONObject> list = BiliApi.getBiliArray(jData, FIELD_REPLY);
		// The reply list is built only when reply_count is non-zero and a reply array is found.
		// Otherwise mReply keeps its earlier value, which is null on a fresh object.
		if (0 != mReplyCount && null != list){
			mReply = new ArrayList<BiliFeedback>(list.size());
			for (JSONObject jobj : list) {
				BiliFeedback reply = new BiliFeedback();
				reply.setJSONDataFromFeedbackApi(jobj);
				mReply.add(reply);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in exactly the order writeToParcel writes; changing one without the other misaligns
	 * every later field.
	 */
	private BiliFeedback(Parcel in) {
		mMid = in.readInt();
		mFloor = in.readInt();
		mFbid = in.readLong();
		mPubTimeMs = in.readLong();
		mMsg = in.readString();
		mFace = in.readString();
		mNick = in.readString();
		mRating = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mMid);
		dest.writeInt(mFloor);
		dest.writeLong(mFbid);
		dest.writeLong(mPubTimeMs);
		dest.writeString(mMsg);
		dest.writeString(mFace);
		dest.writeString(mNick);
		dest.writeInt(mRating);
	}

	public static final Parcelable.Creator<BiliFeedback> CREATOR = new Parcelable.Creator<BiliFeedback>() {
		@Override
		public BiliFeedback createFromParcel(Parcel in) {
			return new BiliFeedback(in);
		}

		@Override
		public BiliFeedback[] newArray(int size) {
			return new BiliFeedback[size];
		}
	};
}
