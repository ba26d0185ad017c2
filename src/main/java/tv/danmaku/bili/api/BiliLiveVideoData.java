/*
 * Holds one live room's data on top of BiliVideoData, filled from a live list entry or from a
 * room-info reply, and parcelable so it can pass between Android components.
 * setJSONDataFromLiveRoomApi reuses the list mapping, then adds meta fields (description, type id,
 * check status, tags) and an optional schedule. Parceling covers only the list-level fields read
 * and written in matching order. mTypeid, mCheckStatus, mTags, mSchedule and mDescription are not
 * written to the parcel, so they are back to their defaults after unparceling.
 */
package tv.danmaku.bili.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BiliLiveVideoData extends BiliVideoData {

	/**
	 * Parcelable requires this static CREATOR; it rebuilds instances through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<BiliLiveVideoData> CREATOR = new Parcelable.Creator<BiliLiveVideoData>() {
        @Override
        public BiliLiveVideoData createFromParcel(Parcel in) {
            return new BiliLiveVideoData(in);
        }

        @Override
        public BiliLiveVideoData[] newArray(int size) {
            return new BiliLiveVideoData[size];
        }
    };
    public int mRoomId;
    public int mAttention;
    public int mOnline;
    public int mComment;
    public int mSchId;
    public String mStartTime;
    public String mStatus;
    public String mFace;

    public int mTypeid;
    public String mCheckStatus;
    public Tag[] mTags;
    public Schedule mSchedule;

    public BiliLiveVideoData() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; adding or moving a field needs
     * the same change in both places.
     */
    private BiliLiveVideoData(Parcel in) {
        mRoomId = in.readInt();
        mPic = in.readString();
        mTitle = in.readString();
        mMid = in.readInt();
        mAttention = in.readInt();
        mOnline = in.readInt();
        mComment = in.readInt();
        mSchId = in.readInt();
        mStartTime = in.readString();
        mStatus = in.readString();
        mAuthor = in.readString();
        mFace = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRoomId);
        dest.writeString(mPic);
        dest.writeString(mTitle);
        dest.writeInt(mMid);
        dest.writeInt(mAttention);
        dest.writeInt(mOnline);
        dest.writeInt(mComment);
        dest.writeInt(mSchId);
        dest.writeString(mStartTime);
        dest.writeString(mStatus);
        dest.writeString(mAuthor);
        dest.writeString(mFace);
    }

    public void setJSONDataFromLiveListApi(JSONObject jData) {
        // optInt and optString return 0 or "" for missing keys, so a partial entry still fills the
        // object without throwing.
        mRoomId = jData.optInt("room_id");
        mPic = jData.optString("cover");
        mTitle = jData.optString("title");
        mMid = jData.optInt("mid");
        mAttention = jData.optInt("attention");
        mOnline = jData.optInt("online");
        mComment = jData.optInt("comment");
        mSchId = jData.optInt("sch_id");
        mStartTime = jData.optString("start_at");
        mStatus = jData.optString("status");
        mAuthor = jData.optString("uname");
        mFace = jData.optString("face");
    }

    public void setJSONDataFromLiveRoomApi(JSONObject jData) {
        // List-level fields are set first, and meta and schedule are then layered on only when
        // present as JSON objects.
        setJSONDataFromLiveListApi(jData);

        JSONObject meta = jData.optJSONObject("meta");
        if (meta != null) {
            setMeta(meta);
        }

        JSONObject schedule = jData.optJSONObject("schedule");
        if (schedule != null) {
            mSchedule = new Schedule(schedule);
        }
    }

    private void setMeta(JSONObject json) {
        mDescription = json.optString("description");
        mTypeid = json.optInt("typeid");
        mCheckStatus = json.optString("check_status");

        // "tag" and "tag_ids" are JSON objects keyed by index strings "0", "1" and so on, not JSON
        // arrays.
        JSONObject tagArr = json.optJSONObject("tag");
        JSONObject tagIdArr = json.optJSONObject("tag_ids");
        // Tags are built only when both objects exist with the same key count; otherwise mTags
        // keeps its earlier value. Example: tag {"0":"game","1":"music"} with tag_ids
        // {"0":5,"1":9} gives [Tag(5,"game"), Tag(9,"music")]. Keys outside 0..n-1 are never read,
        // and the lookups for the missing indexes give 0 and "".
        if (tagArr != null && tagIdArr != null && tagArr.length() == tagIdArr.length()) {
            mTags = new Tag[tagArr.length()];
            for (int i = 0; i < tagArr.length(); i++) {
                mTags[i] = new Tag(tagIdArr.optInt(String.valueOf(i)), tagArr.optString(String.valueOf(i)));
            }
        }
    }

    public static class Tag {
        public int mId;
        public String mName;

        Tag(int id, String name) {
            mId = id;
            mName = name;
        }
    }

    public static class Schedule {
        public int mId;
        public String mTitle;
        public String mStartTime;
        public long mStartTimeMillis;
        public int mCid;
        public int mAid;
        public int mStreamId;
        public int mOnline;
        public String mStatus;

        /**
         * mStartTimeMillis takes the numeric "start" field as a long, while mStartTime keeps the
         * "start_at" text; missing keys give 0 or "".
         */
        Schedule(JSONObject json) {
            mId = json.optInt("sch_id");
            mTitle = json.optString("title");
            mStartTime = json.optString("start_at");
            mStartTimeMillis = json.optLong("start");
            mCid = json.optInt("cid");
            mAid = json.optInt("aid");
            mStreamId = json.optInt("stream_id");
            mOnline = json.optInt("online");
            mStatus = json.optString("status");
        }
    }
}
