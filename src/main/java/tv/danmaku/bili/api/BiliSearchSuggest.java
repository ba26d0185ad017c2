package tv.danmaku.bili.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * One entry of the "suggest" reply: the suggested search text, read from the entry's "value"
 * field.
 */
public class BiliSearchSuggest {
    private static final String FIELD_VALUE = "value";

    private String mValue;

    public BiliSearchSuggest() {
    }

    public void setJSONDataFromSearchSuggestApi(Context context, JSONObject jData) {
        mValue = BiliApi.UnescapeXML(jData.optString(FIELD_VALUE));
    }

    public String getValue() {
        return mValue;
    }
}
