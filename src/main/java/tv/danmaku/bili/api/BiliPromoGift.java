/*
 * Describes one gift attached to a promo. setJSONDataFromPromoApi fills its text fields and a list
 * of BiliPromoGiftRule entries from JSON, and the Parcelable part round-trips the same data
 * through a single Bundle. BiliPromo builds these objects while parsing its gift_list and parcels
 * them inside its own Bundle.
 */
package tv.danmaku.bili.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BiliPromoGift implements Parcelable {
    private static final String BUNDLE_ID = "id";
    private static final String BUNDLE_NAME = "name";
    private static final String BUNDLE_DESC = "desc";
    private static final String BUNDLE_PRICE = "price";
    private static final String BUNDLE_BRIEF = "brief";
    private static final String BUNDLE_RULE_LIST = "rule_list";
    
    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DESC = "desc";
    private static final String FIELD_PRICE = "price";
    private static final String FIELD_BRIEF = "brief";
    private static final String FIELD_RULE = "rule_list";
    
    /**
     * Keys absent from the JSON become empty strings here, while keys absent from an unparcelled
     * Bundle become null.
     */
    public String mId;
    public String mName;
    public String mDesc;
    public String mPrice;
    public String mBrief;
    public ArrayList<BiliPromoGiftRule> mRuleList = new ArrayList<BiliPromoGiftRule>();
    
    public BiliPromoGift() {
        super();
    }
    
    /**
     * Every value, including id and price, is kept as a string after UnescapeXML.
     */
    public void setJSONDataFromPromoApi(JSONObject jData) {
        mId = BiliApi.UnescapeXML(jData.optString(FIELD_ID));
        mName = BiliApi.UnescapeXML(jData.optString(FIELD_NAME));
        mPrice = BiliApi.UnescapeXML(jData.optString(FIELD_PRICE));
        mBrief = BiliApi.UnescapeXML(jData.optString(FIELD_BRIEF));
        mDesc = BiliApi.UnescapeXML(jData.optString(FIELD_DESC));
        
        // Clearing first makes a repeated parse replace the rules. Entries in rule_list that are
        // not JSON objects are skipped.
        mRuleList.clear();
        JSONArray ja = jData.optJSONArray(FIELD_RULE);
        if (null != ja) {
            for (int i = 0; i < ja.length(); ++i) {
                JSONObject jObj = ja.optJSONObject(i);
                if (null != jObj) {
                    BiliPromoGiftRule r = new BiliPromoGiftRule();
                    r.setJSONDataFromPromoApi(jObj);
                    
                    mRuleList.add(r);
                }
            }
        }
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // implement Parcelable
    public int describeContents() {
        return 0;
    }
    
    /**
     * Writes the fields and the rule list into one Bundle; each rule is written through its own
     * writeToParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putString(BUNDLE_ID, mId);
        b.putString(BUNDLE_NAME, mName);
        b.putString(BUNDLE_DESC, mDesc);
        b.putString(BUNDLE_PRICE, mPrice);
        b.putString(BUNDLE_BRIEF, mBrief);
        b.putParcelableArrayList(BUNDLE_RULE_LIST, mRuleList);
        
        dest.writeBundle(b);
    }
    
    /**
     * Reads the Bundle with this class's loader so the nested rule Parcelables can be recreated,
     * then restores each field by its Bundle key.
     */
    private BiliPromoGift(Parcel in) {
        Bundle b = in.readBundle(BiliPromoGift.class.getClassLoader());
        mId = b.getString(BUNDLE_ID);
        mName = b.getString(BUNDLE_NAME);
        mDesc = b.getString(BUNDLE_DESC);
        mPrice = b.getString(BUNDLE_PRICE);
        mBrief = b.getString(BUNDLE_BRIEF);
        mRuleList = b.getParcelableArrayList(BUNDLE_RULE_LIST);
    }
    
    /**
     * The framework uses this to rebuild gifts and gift arrays from a Parcel.
     */
    public static final Parcelable.Creator<BiliPromoGift> CREATOR = new Parcelable.Creator<BiliPromoGift>() {
        public BiliPromoGift createFromParcel(Parcel in) {
            return new BiliPromoGift(in);
        }
        
        public BiliPromoGift[] newArray(int size) {
            return new BiliPromoGift[size];
        }
    };
}
