/*
 * Holds a version number and URL for one promo category. Each Type constant keeps the single
 * BiliPromoVer last parsed for it, so that state is shared across the whole process. getPromoVer
 * throws IllegalStateException until setJSONDataFromPromoVerApi has run for that constant.
 */
package tv.danmaku.bili.api;

import org.json.JSONObject;

public class BiliPromoVer {
    private static final String FIELD_VER = "ver";
    private static final String FIELD_URL = "url";
    
    public static enum Type {
        Bangumi,
        Banner,
        Game;
        
        private BiliPromoVer mPromo;
        
        public void setJSONDataFromPromoVerApi(JSONObject jData) {
            // Each call replaces any previously stored object with a new one.
            mPromo = new BiliPromoVer(this);
            mPromo.setJSONDataFromPromoVerApi(jData);
        }
        
        public BiliPromoVer getPromoVer() {
            if (mPromo == null) {
                throw new IllegalStateException("The promo has not set.");
            }
            return mPromo;
        }
    }
    
    public final Type mType;
    public int mVersion;
    public String mUrl;
    
    BiliPromoVer(Type type) {
        super();
        mType = type;
    }
    
    void setJSONDataFromPromoVerApi(JSONObject jData) {
        mVersion = jData.optInt(FIELD_VER);
        mUrl = jData.optString(FIELD_URL);
    }
}
