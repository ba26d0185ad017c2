/*
 * Fixes page status by round-tripping the list through JSON: the list is written out, passed to
 * LuaHelper.fixVideoPageStatus, and a non-empty result is read back into the same object, so the
 * list changes in place.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.api.BiliVideoPageDataList;
import tv.danmaku.bili.utils.LuaHelper;

public class VideoPageStatusManger {
    // 通过LuaHelper修正分P状态，并读回修正后的数据
    public static void initPagesData(Context context,BiliVideoPageDataList pagesData) {
        if(pagesData==null)
            return;
        JSONObject jPagesData = new JSONObject();
        try {
            pagesData.writeToJSONObject(jPagesData);
            String newjson = LuaHelper.fixVideoPageStatus(context,jPagesData.toString());
            // A null or empty result leaves the list as it was; a JSON error is only printed,
            // never thrown.
            if (!TextUtils.isEmpty(newjson)) {
                JSONObject njData = new JSONObject(newjson);
                pagesData.readFromJSONObject(njData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
