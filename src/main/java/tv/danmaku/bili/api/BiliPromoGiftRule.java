/*
 * Holds one rule of a promo gift: a step number, a rule type and a meta name/value pair. It is
 * parsed from JSON and carried in a Parcel through a Bundle. RULE_APK_INSTALLED and
 * RULE_ANDROID_MANIFEST_META are type values for callers to compare against mType; nothing here
 * interprets them.
 */
package tv.danmaku.bili.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BiliPromoGiftRule implements Parcelable {
    private static final String BUNDLE_STEP = "step";
    private static final String BUNDLE_TYPE = "type";
    private static final String BUNDLE_META_NAME = "meta_name";
    private static final String BUNDLE_META_VALUE = "meta_value";
    
    private static final String FIELD_STEP = "step";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_META_NAME = "meta_name";
    private static final String FIELD_META_VALUE = "meta_value";
    
    public static final String RULE_APK_INSTALLED = "apk_installed";
    public static final String RULE_ANDROID_MANIFEST_META = "android_manifest_meta";
    
    public int mStep;
    public String mType;
    public String mMetaName;
    public String mMetaValue;
    
    public BiliPromoGiftRule() {
        super();
    }
    
    public void setJSONDataFromPromoApi(JSONObject jData) {
        // A missing or non-numeric step becomes -1 rather than 0, so a real step 0 can be told
        // apart from an absent one.
        mStep = jData.optInt(FIELD_STEP, -1);
        mType = BiliApi.UnescapeXML(jData.optString(FIELD_TYPE));
        mMetaName = BiliApi.UnescapeXML(jData.optString(FIELD_META_NAME));
        mMetaValue = BiliApi.UnescapeXML(jData.optString(FIELD_META_VALUE));
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // implement Parcelable
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_STEP, mStep);
        b.putString(BUNDLE_TYPE, mType);
        b.putString(BUNDLE_META_NAME, mMetaName);
        b.putString(BUNDLE_META_VALUE, mMetaValue);
        
        dest.writeBundle(b);
    }
    
    private BiliPromoGiftRule(Parcel in) {
        Bundle b = in.readBundle(BiliPromoGiftRule.class.getClassLoader());
        // The same -1 default applies when the Bundle has no step entry, so both input paths
        // agree.
        mStep = b.getInt(BUNDLE_STEP, -1);
        mType = b.getString(BUNDLE_TYPE);
        mMetaName = b.getString(BUNDLE_META_NAME);
        mMetaValue = b.getString(BUNDLE_META_VALUE);
    }
    
    /**
     * The framework uses this to rebuild rules and rule arrays from a Parcel.
     */
    public static final Parcelable.Creator<BiliPromoGiftRule> CREATOR = new Parcelable.Creator<BiliPromoGiftRule>() {
        public BiliPromoGiftRule createFromParcel(Parcel in) {
            return new BiliPromoGiftRule(in);
        }
        
        public BiliPromoGiftRule[] newArray(int size) {
            return new BiliPromoGiftRule[size];
        }
    };
}
