/*
 * Hands each section of a promo version index object to the matching BiliPromoVer.Type constant,
 * under the keys "bangumi", "banner" and "game". The parsed data lives in those enum constants
 * rather than in this instance, so every instance sees the same values.
 */
package tv.danmaku.bili.api;

import org.json.JSONObject;

public class BiliPromoVerIndex {
    private static final String FIELD_BANGUMI = "bangumi";
    private static final String FIELD_BANNER = "banner";
    private static final String FIELD_GAME = "game";
    
    public BiliPromoVerIndex() {
        super();
    }
    
    public void setJSONDataFromPromoVerApi(JSONObject jRoot) {
        // A missing or non-object section leaves that constant as it was: either its previous
        // value or still unset.
        JSONObject jBangumi = jRoot.optJSONObject(FIELD_BANGUMI);
        if (null != jBangumi) {
            BiliPromoVer.Type.Bangumi.setJSONDataFromPromoVerApi(jBangumi);
        }

        JSONObject jBanner = jRoot.optJSONObject(FIELD_BANNER);
        if (null != jBanner) {
            BiliPromoVer.Type.Banner.setJSONDataFromPromoVerApi(jBanner);
        }

        JSONObject jGame = jRoot.optJSONObject(FIELD_GAME);
        if (null != jGame) {
            BiliPromoVer.Type.Game.setJSONDataFromPromoVerApi(jGame);
        }

    }
    
    /**
     * Delegates to the enum constant, so it throws IllegalStateException for a category that was
     * never parsed.
     */
    public BiliPromoVer getPromoVer(BiliPromoVer.Type type) {
        return type.getPromoVer();
    }
}
