/*
 * Stores which page of a video was seen. The key is built from video id and page, and the value is
 * a small JSON object holding the same two numbers.
 */
package tv.danmaku.bili.activities.videopagelist;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VideoPageHistoryCacheItem {
    private final static String DB_FIELD_AVID ="avid";
    private final static String DB_FIELD_PAGE = "page";

    public int mAvid;
    public int mPage;

    public VideoPageHistoryCacheItem(int avid,int page) {
        mAvid=avid;
        mPage=page;
    }

    public String getDatabaseKey()
    {
        return buildDatabaseKey(mAvid, mPage);
    }

    public static String buildDatabaseKey(int videoID, int videoPage)
    {
        // Joins id and page with a dash, e.g. video 123 page 2 gives "123-2"; a US locale keeps
        // the digits ASCII on every device.
        return String.format(Locale.US, "%d-%d", videoID, videoPage);
    }

    public void setJSONDataFromDatabase(String string) throws JSONException
    {

        Class<JSONObject> objectClass = JSONObject.class;
        Object rootValue = new JSONTokener(string).nextValue();
        // Rejects any stored text whose top-level value is not a JSON object, such as an array or
        // a bare number.
        if (!objectClass.isInstance(rootValue)) {
            throw new JSONException("failed to parse data");
        }
        JSONObject jRoot = (JSONObject) rootValue;
        // Missing fields become 0, overwriting the values passed to the constructor.
        mAvid = jRoot.optInt(DB_FIELD_AVID);
        mPage=jRoot.optInt(DB_FIELD_PAGE);
    }


    public String getJSONDataForDatabase() throws JSONException
    {
        JSONObject jRoot = new JSONObject();
        jRoot.put(DB_FIELD_AVID, mAvid);
        jRoot.put(DB_FIELD_PAGE, mPage);
        return jRoot.toString();
    }
}
