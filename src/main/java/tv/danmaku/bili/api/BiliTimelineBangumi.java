/*
 * Holds one entry of a bangumi timeline, read from a JSON object with defaults for missing keys.
 * getCalendar turns its last-update time, in seconds, into a Calendar.
 */
package tv.danmaku.bili.api;

import java.util.Calendar;

import org.json.JSONObject;

public class BiliTimelineBangumi {
    
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_SPID = "spid";
    public static final String FIELD_COVER = "cover";
    public static final String FIELD_BANGUMI_COUNT = "bgmcount";

    public static final String FIELD_WEEK_DAY = "weekday";
    public static final String FIELD_LAST_UPDATE = "lastupdate";
    public static final String FIELD_NEW = "new";
    public static final String FIELD_ATTENTION = "attention";
    public static final String FIELD_CLICK = "click";
    
    // NOTE: special id
    public int mSpid;
    public String mCover;
    public String mTitle;
    public String mBangumiCount;
    /**
     * -1 marks an unknown update time until JSON sets it, and a missing key keeps it at -1.
     */
    public long mLastUpdate = -1;
    public boolean mNew;
    public long mAttention;
    public long mClick;

    private int mWeekDay = -1;
    
    public void setJSONDataFromIndexJson(JSONObject jData) {
        mTitle = BiliApi.UnescapeXML(jData.optString(FIELD_TITLE));
        mSpid = jData.optInt(FIELD_SPID);
        mCover = BiliApi.UnescapeXML(jData.optString(FIELD_COVER));
        // Kept as a string; a missing key reads as "1".
        mBangumiCount = jData.optString(FIELD_BANGUMI_COUNT, "1");
        mWeekDay = jData.optInt(FIELD_WEEK_DAY, -1);
        mLastUpdate = jData.optLong(FIELD_LAST_UPDATE, -1);
        mNew = jData.optBoolean(FIELD_NEW);
        mAttention = jData.optLong(FIELD_ATTENTION, 0);
        mClick = jData.optLong(FIELD_CLICK, 0);
    }

    public final Calendar getCalendar() {
        // If the time was never set, -1 becomes -1000 ms, one second before the epoch.
        return BiliTimeHelper.getCalendar(mLastUpdate);
    }
    
}
