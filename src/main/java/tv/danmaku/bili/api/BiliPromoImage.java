/*
 * Holds one image from a promo's image list: its source URL and pixel size, read from JSON and
 * carried in a Parcel through a Bundle.
 */
package tv.danmaku.bili.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BiliPromoImage implements Parcelable {
    
    private static final String BUNDLE_SRC = "src";
    private static final String BUNDLE_WIDTH = "width";
    private static final String BUNDLE_HEIGHT = "height";
    
    private static final String FIELD_SRC = "src";
    private static final String FIELD_WIDTH = "width";
    private static final String FIELD_HEIGHT = "height";
    
    public String mImageUrl;
    public int mWidth;
    public int mHeight;
    
    public BiliPromoImage() {
        super();
    }
    
    public void setJSONDataFromPromoApi(JSONObject jData) {
        mImageUrl = BiliApi.UnescapeXML(jData.optString(FIELD_SRC));
        // Width and height default to -1 when absent, unlike BiliPromo's own size fields, which
        // default to 0.
        mWidth = jData.optInt(FIELD_WIDTH, -1);
        mHeight = jData.optInt(FIELD_HEIGHT, -1);
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // implement Parcelable
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putString(BUNDLE_SRC, mImageUrl);
        b.putInt(BUNDLE_WIDTH, mWidth);
        b.putInt(BUNDLE_HEIGHT, mHeight);
        
        dest.writeBundle(b);
    }
    
    private BiliPromoImage(Parcel in) {
        Bundle b = in.readBundle(BiliPromoImage.class.getClassLoader());
        mImageUrl = b.getString(BUNDLE_SRC);
        // The same -1 default applies when the Bundle lacks the key, so parsed and unparcelled
        // images agree.
        mWidth = b.getInt(BUNDLE_WIDTH, -1);
        mHeight = b.getInt(BUNDLE_HEIGHT, -1);
    }
    
    /**
     * The framework uses this to rebuild images and image arrays from a Parcel.
     */
    public static final Parcelable.Creator<BiliPromoImage> CREATOR = new Parcelable.Creator<BiliPromoImage>() {
        public BiliPromoImage createFromParcel(Parcel in) {
            return new BiliPromoImage(in);
        }
        
        public BiliPromoImage[] newArray(int size) {
            return new BiliPromoImage[size];
        }
    };
}
