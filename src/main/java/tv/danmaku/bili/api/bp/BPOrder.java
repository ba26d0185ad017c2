/*
 * Holds one BP order record that is parsed from a JSON object and passed between Android
 * components as a Parcelable. setDataFromApi fills the fields from server keys, and the Parcel
 * constructor and writeToParcel must agree on field order.
 */
package tv.danmaku.bili.api.bp;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BPOrder implements Parcelable {
    public int mAvid;
    public float mBpNum;
    public String mId;
    public String mTradeId;
    public String mState;
    public long mCreateTime;

    /**
     * Missing keys fall back to the org.json opt defaults: 0 for ints and longs and an empty
     * string for strings. "bp" is read with optDouble and then narrowed to float, so an absent
     * "bp" gives NaN rather than 0.
     */
    public void setDataFromApi(JSONObject json) {
        mAvid = json.optInt("aid");
        mBpNum = (float) json.optDouble("bp");
        mState = json.optString("state");
        mId = json.optString("order_id");
        mTradeId = json.optString("trade_id");
        mCreateTime = json.optLong("create");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BPOrder() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: int, float, three strings, then long.
     * Reordering one side without the other shifts every later field.
     */
    private BPOrder(Parcel in) {
        mAvid = in.readInt();
        mBpNum = in.readFloat();
        mId = in.readString();
        mTradeId = in.readString();
        mState = in.readString();
        mCreateTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAvid);
        dest.writeFloat(mBpNum);
        dest.writeString(mId);
        dest.writeString(mTradeId);
        dest.writeString(mState);
        dest.writeLong(mCreateTime);
    }

    /**
     * Required by the Parcelable contract so Android can rebuild single orders and typed arrays of
     * them from a Parcel.
     */
    public static final Creator<BPOrder> CREATOR = new Creator<BPOrder>() {

        @Override
        public BPOrder[] newArray(int size) {
            return new BPOrder[size];
        }

        @Override
        public BPOrder createFromParcel(Parcel source) {
            return new BPOrder(source);
        }
    };
}
