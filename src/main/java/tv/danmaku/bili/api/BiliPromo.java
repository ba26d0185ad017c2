/*
 * Models one promotional entry from a promo API response. setJSONDataFromPromoApi fills the public
 * fields and the nested BiliPromoImage and BiliPromoGift lists from a JSON object. The Parcelable
 * methods carry the same data inside a single Bundle. The raw type, style and action strings are
 * kept as received; getType, getStyle and getAction map them to enums on demand, and getType
 * caches its result. getHeightRatio derives height divided by width and caches it. Neither derived
 * cache is written to the parcel, so both are rebuilt lazily after unparcelling.
 */
package tv.danmaku.bili.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BiliPromo implements Parcelable {
    
    /**
     * Keys of the Bundle built by writeToParcel. They must stay identical to the keys read back in
     * the Parcel constructor, or the field comes back null for strings and 0 for ints.
     */
    private static final String BUNDLE_TYPE = "type";
    private static final String BUNDLE_STYLE = "style";
    private static final String BUNDLE_TITLE = "title";
    private static final String BUNDLE_REMARK = "remark";
    private static final String BUNDLE_REMARK2 = "remark2";
    private static final String BUNDLE_EPISODE = "episode";
    private static final String BUNDLE_IMAGEURL = "imageurl";
    private static final String BUNDLE_IMAGEKEY = "imagekey";
    private static final String BUNDLE_WIDTH = "width";
    private static final String BUNDLE_HEIGHT = "height";
    private static final String BUNDLE_PRODUCER = "producer";
    private static final String BUNDLE_VENDOR = "vendor";
    private static final String BUNDLE_APKURL = "apkurl";
    private static final String BUNDLE_APKPKG = "apkpkg";
    private static final String BUNDLE_DESCRIPTION = "description";
    private static final String BUNDLE_ICON = "icon";
    private static final String BUNDLE_APKSIZE = "apksize";
    private static final String BUNDLE_APKVERKEY = "apkverkey";
    private static final String BUNDLE_SPNAME = "spname";
    private static final String BUNDLE_WEBURL = "weburl";
    private static final String BUNDLE_AVID = "avid";
    private static final String BUNDLE_ACTION = "action";
    private static final String BUNDLE_ROOMID = "roomid";
    private static final String BUNDLE_SPID = "spid";
    private static final String BUNDLE_ENDEPCOUNT = "endepcount";
    private static final String BUNDLE_IMAGE_LIST = "image_list";
    private static final String BUNDLE_GIFT_LIST = "gift_list";
    
    /**
     * Keys looked up in the promo API JSON object. They match the Bundle keys one for one, but the
     * two sets are used independently.
     */
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_STYLE = "style";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_REMARK = "remark";
    private static final String FIELD_REMARK2 = "remark2";
    private static final String FIELD_EPISODE = "episode";
    private static final String FIELD_IMAGEURL = "imageurl";
    private static final String FIELD_IMAGEKEY = "imagekey";
    private static final String FIELD_WIDTH = "width";
    private static final String FIELD_HEIGHT = "height";
    private static final String FIELD_PRODUCER = "producer";
    private static final String FIELD_VENDOR = "vendor";
    private static final String FIELD_APKURL = "apkurl";
    private static final String FIELD_APKPKG = "apkpkg";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_ICON = "icon";
    private static final String FIELD_APKVERKEY = "apkverkey";
    private static final String FIELD_APKSIZE = "apksize";
    private static final String FIELD_SPNAME = "spname";
    private static final String FIELD_SPID = "spid";
    private static final String FIELD_ENDEPCOUNT = "endepcount";
    private static final String FIELD_WEBURL = "weburl";
    private static final String FIELD_AVID = "avid";
    private static final String FIELD_ROOMID = "roomid";
    private static final String FIELD_ACTION = "action";
    private static final String FIELD_IMAGE_LIST = "image_list";
    private static final String FIELD_GIFT_LIST = "gift_list";
    
    /**
     * Values of mStyle that getStyle recognises, compared ignoring case.
     */
    private static final String STYLE_BANNER = "banner";
    private static final String STYLE_LARGE = "large";
    private static final String STYLE_MEDIUM = "medium";
    private static final String STYLE_SMALL = "small";
    
    private static final String ACTION_BANGUMI = "bangumi";
    
    /**
     * Display style resolved from mStyle by getStyle; getCode gives callers a fixed number for
     * each constant.
     */
    public static enum Style {
        Unknown(0),
        Large(1),
        Medium(2),
        Banner(4);
        
        private int mCode;
        
        Style(int aCode) {
            mCode = aCode;
        }
        
        public final int getCode() {
            return mCode;
        }
    }
    
    /**
     * Kind of promo resolved from mType; BiliPromoListResolver.parsePromoList drops any entry that
     * resolves to Unknown.
     */
    public static enum Type {
        Unknown(0),
        Bangumi(1),
        WebLink(2),
        BiliVideo(3),
        IosLink(4),
        DroidAction(5),
        Apk(6),
        Live(7);
        
        private int mCode;
        
        Type(int aCode) {
            mCode = aCode;
        }
        
        public final int getCode() {
            return mCode;
        }
        
        /**
         * Compares value against the constant names ignoring case, so "weblink" or "WEBLINK" gives
         * WebLink. A null or unmatched value gives Unknown rather than null or an exception.
         */
        public static Type findType(String value) {
            if (null != value) {
                for(Type k : BiliPromo.Type.values()){
                    if (k.name().equalsIgnoreCase(value)) {
                        return k;
                    }
                }
            }
            return Type.Unknown;
        }
    }
    
    public static enum Action {
        Unknown(0),
        Bangumi(1);
        
        private int mCode;
        
        Action(int aCode) {
            mCode = aCode;
        }
        
        public final int getCode() {
            return mCode;
        }
    }
    
    /**
     * Filled by setJSONDataFromPromoApi or by the Parcel constructor. Keys missing from the JSON
     * become empty strings through optString and 0 through optInt.
     */
    public String mType;
    public String mStyle;
    public String mTitle;
    public String mRemark;
    public String mRemark2;
    public String mEpisode;
    public String mImageUrl;
    public String mImageKey;
    public int mWidth;
    public int mHeight;
    public String mProducer;
    public String mVendor;
    public String mApkurl;
    public String mApkPkg;
    public String mDescription;
    public String mIcon;
    public String mApkVerKey;
    public String mApksize;
    
    public String mSpName;
    public int mSpId;
    public String mEndEPCount;
    public String mWebUrl;
    
    public int mAvid; // av id
    
    public int mRoomId; // live room id
    public String mAction;
    
    /**
     * Starts empty so parsing can clear and refill it; after unparcelling it is the list instance
     * read from the Bundle.
     */
    public ArrayList<BiliPromoImage> mImageList = new ArrayList<BiliPromoImage>();
    public ArrayList<BiliPromoGift> mGiftList = new ArrayList<BiliPromoGift>();
    
    /**
     * Cached mHeight / mWidth; 0 means the ratio is not yet computed or cannot be computed.
     */
    private double mHeightRatio;
    
    /**
     * Lazily resolved form of mType, set on the first getType call.
     */
    private Type mPromoType;
    
    public BiliPromo() {
        super();
    }
    
    /**
     * Overwrites every parsed field from jData. It does not reset mPromoType, so run it before the
     * first getType call on this object.
     */
    public void setJSONDataFromPromoApi(JSONObject jData) {
        // this is just name
        mType = BiliApi.UnescapeXML(jData.optString(FIELD_TYPE));
        mStyle = BiliApi.UnescapeXML(jData.optString(FIELD_STYLE));
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mRemark = BiliApi.UnescapeXML(jData.optString(FIELD_REMARK));
        mRemark2 = BiliApi.UnescapeXML(jData.optString(FIELD_REMARK2));
        mEpisode = BiliApi.UnescapeXML(jData.optString(FIELD_EPISODE));
        mImageUrl = BiliApi.UnescapeXML(jData.optString(FIELD_IMAGEURL));
        mImageKey = BiliApi.UnescapeXML(jData.optString(FIELD_IMAGEKEY));
        mWidth = jData.optInt(FIELD_WIDTH);
        mHeight = jData.optInt(FIELD_HEIGHT);
        // Resetting the ratio makes getHeightRatio recompute it from the new width and height.
        mHeightRatio = 0;
        // Producer, vendor, description and apk size are stored as given, without UnescapeXML.
        mProducer = jData.optString(FIELD_PRODUCER);
        mVendor = jData.optString(FIELD_VENDOR);
        mApkurl = BiliApi.UnescapeXML(jData.optString(FIELD_APKURL));
        mApkPkg = BiliApi.UnescapeXML(jData.optString(FIELD_APKPKG));
        mDescription = jData.optString(FIELD_DESCRIPTION);
        mIcon = BiliApi.UnescapeXML(jData.optString(FIELD_ICON));
        mApksize = jData.optString(FIELD_APKSIZE);
        mApkVerKey = BiliApi.UnescapeXML(jData.optString(FIELD_APKVERKEY));
        mSpName = BiliApi.UnescapeXML(jData.optString(FIELD_SPNAME));
        mSpId = jData.optInt(FIELD_SPID);
        mEndEPCount = BiliApi.UnescapeXML(jData.optString(FIELD_ENDEPCOUNT));
        mWebUrl = BiliApi.UnescapeXML(jData.optString(FIELD_WEBURL));
        mAvid = jData.optInt(FIELD_AVID);
        mAction = BiliApi.UnescapeXML(jData.optString(FIELD_ACTION));
        mRoomId = jData.optInt(FIELD_ROOMID);
        
        // Cleared first so a repeated call replaces the images instead of appending to them.
        // Elements that are not JSON objects are skipped, and a missing image_list leaves the list
        // empty.
        mImageList.clear();
        JSONArray jSubData = jData.optJSONArray(FIELD_IMAGE_LIST);
        if (null != jSubData) {
            for (int i = 0; i < jSubData.length(); ++i) {
                JSONObject jObj = jSubData.optJSONObject(i);
                if (null != jObj) {
                    BiliPromoImage image = new BiliPromoImage();
                    image.setJSONDataFromPromoApi(jObj);
                    mImageList.add(image);
                }
            }
        }
        
        // Gifts use the same clear-and-refill pattern; each gift parses its own rule list.
        mGiftList.clear();
        jSubData = jData.optJSONArray(FIELD_GIFT_LIST);
        if (null != jSubData) {
            for (int i = 0; i < jSubData.length(); ++i) {
                JSONObject jObj = jSubData.optJSONObject(i);
                if (null != jObj) {
                    BiliPromoGift g = new BiliPromoGift();
                    g.setJSONDataFromPromoApi(jObj);
                    
                    mGiftList.add(g);
                }
            }
        }
    }
    
    /**
     * Resolves mType through Type.findType once and caches the result, so later changes to mType
     * are not seen.
     */
    public Type getType() {
        if (null == mPromoType) {
            mPromoType = Type.findType(mType);
        }
        return mPromoType;
    }
    
    /**
     * Compares mStyle ignoring case. An empty or null style, "small" and any unrecognised value
     * all give Style.Unknown.
     */
    public Style getStyle() {
        Style result = Style.Unknown;
        if (TextUtils.isEmpty(mStyle)) {
            
        } else if (mStyle.equalsIgnoreCase(STYLE_BANNER)) {
            result = Style.Banner;
        } else if (mStyle.equalsIgnoreCase(STYLE_LARGE)) {
            result = Style.Large;
        } else if (mStyle.equalsIgnoreCase(STYLE_MEDIUM)) {
            result = Style.Medium;
        } else if (mStyle.equalsIgnoreCase(STYLE_SMALL)) {
            result = Style.Unknown;
        }
        return result;
    }
    
    /**
     * Only "bangumi", in any case, yields Action.Bangumi; anything else, including null or empty,
     * gives Unknown.
     */
    public Action getAction() {
        Action result = Action.Unknown;
        if (TextUtils.isEmpty(mAction)) {
            
        } else if (mAction.equalsIgnoreCase(ACTION_BANGUMI)) {
            result = Action.Bangumi;
        }
        return result;
    }
    
    /**
     * Divides height by width only when both are positive and stores the result for later calls;
     * for example, 640 wide and 200 high gives 0.3125. If either is 0 or negative the ratio stays
     * 0 and is tried again on each call.
     */
    public double getHeightRatio() {
        if (0 == mHeightRatio) {
            if (mWidth > 0 && mHeight > 0) {
                mHeightRatio = (double) mHeight / mWidth;
            }
        }
        return mHeightRatio;
    }
    
    /**
     * Fills the same cache as getHeightRatio without returning it, so a later getHeightRatio
     * returns the stored value directly.
     */
    public void calcRatioValue() {
        if (0 == mHeightRatio) {
            if (mWidth > 0 && mHeight > 0) {
                mHeightRatio = (double) mHeight / mWidth;
            }
        }
        return;
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // implement Parcelable
    public int describeContents() {
        return 0;
    }
    
    /**
     * Packs all public fields and both lists into one Bundle and writes it as a single parcel
     * entry. The derived mHeightRatio and mPromoType are left out.
     */
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putString(BUNDLE_TYPE, mType);
        b.putString(BUNDLE_TITLE, mTitle);
        b.putString(BUNDLE_REMARK, mRemark);
        b.putString(BUNDLE_REMARK2, mRemark2);
        b.putString(BUNDLE_STYLE, mStyle);
        b.putString(BUNDLE_IMAGEKEY, mImageKey);
        b.putString(BUNDLE_IMAGEURL, mImageUrl);
        b.putInt(BUNDLE_WIDTH, mWidth);
        b.putInt(BUNDLE_HEIGHT, mHeight);
        b.putString(BUNDLE_PRODUCER, mProducer);
        b.putString(BUNDLE_VENDOR, mVendor);
        b.putString(BUNDLE_APKURL, mApkurl);
        b.putString(BUNDLE_APKPKG, mApkPkg);
        b.putString(BUNDLE_DESCRIPTION, mDescription);
        b.putString(BUNDLE_ICON, mIcon);
        b.putString(BUNDLE_APKSIZE, mApksize);
        b.putString(BUNDLE_APKVERKEY, mApkVerKey);
        b.putString(BUNDLE_EPISODE, mEpisode);
        b.putString(BUNDLE_SPNAME, mSpName);
        b.putInt(BUNDLE_SPID, mSpId);
        b.putString(BUNDLE_ENDEPCOUNT, mEndEPCount);
        b.putString(BUNDLE_WEBURL, mWebUrl);
        b.putInt(BUNDLE_AVID, mAvid);
        b.putInt(BUNDLE_ROOMID, mRoomId);
        b.putString(BUNDLE_ACTION, mAction);
        // Each list element is written through its own writeToParcel.
        b.putParcelableArrayList(BUNDLE_IMAGE_LIST, mImageList);
        b.putParcelableArrayList(BUNDLE_GIFT_LIST, mGiftList);
        
        dest.writeBundle(b);
    }
    
    /**
     * Reads back the Bundle written by writeToParcel, passing a class loader so the nested
     * Parcelable lists can be recreated. Each field is then restored under the same key it was
     * written with.
     */
    private BiliPromo(Parcel in) {
        Bundle b = in.readBundle(BiliTopicData.class.getClassLoader());
        mType = b.getString(BUNDLE_TYPE);
        mTitle = b.getString(BUNDLE_TITLE);
        mRemark = b.getString(BUNDLE_REMARK);
        mRemark2 = b.getString(BUNDLE_REMARK2);
        mStyle = b.getString(BUNDLE_STYLE);
        mImageKey = b.getString(BUNDLE_IMAGEKEY);
        mImageUrl = b.getString(BUNDLE_IMAGEURL);
        mWidth = b.getInt(BUNDLE_WIDTH);
        mHeight = b.getInt(BUNDLE_HEIGHT);
        // The ratio starts uncomputed because it was not parcelled.
        mHeightRatio = 0;
        mProducer = b.getString(BUNDLE_PRODUCER);
        mVendor = b.getString(BUNDLE_VENDOR);
        mApkurl = b.getString(BUNDLE_APKURL);
        mApkPkg = b.getString(BUNDLE_APKPKG);
        mDescription = b.getString(BUNDLE_DESCRIPTION);
        mIcon = b.getString(BUNDLE_ICON);
        mApksize = b.getString(BUNDLE_APKSIZE);
        mApkVerKey = b.getString(BUNDLE_APKVERKEY);
        mEpisode = b.getString(BUNDLE_EPISODE);
        mSpName = b.getString(BUNDLE_SPNAME);
        mSpId = b.getInt(BUNDLE_SPID);
        mEndEPCount = b.getString(BUNDLE_ENDEPCOUNT);
        mWebUrl = b.getString(BUNDLE_WEBURL);
        mAvid = b.getInt(BUNDLE_AVID);
        mRoomId = b.getInt(BUNDLE_ROOMID);
        mAction = b.getString(BUNDLE_ACTION);
        mImageList = b.getParcelableArrayList(BUNDLE_IMAGE_LIST);
        mGiftList = b.getParcelableArrayList(BUNDLE_GIFT_LIST);
    }
    
    /**
     * The Android framework uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BiliPromo> CREATOR = new Parcelable.Creator<BiliPromo>() {
        public BiliPromo createFromParcel(Parcel in) {
            return new BiliPromo(in);
        }
        
        public BiliPromo[] newArray(int size) {
            return new BiliPromo[size];
        }
    };
}
