/*
 * Shared helpers for the API clients. They add the platform and app key to form data, set
 * User-Agent and compression headers on requests, unescape entity text, turn JSON arrays or
 * numbered-key objects into lists of objects, and validate responses or convert them into
 * BiliApiException. Also holds the sort-order enums that map to query text, plus the comment type,
 * text size and expiry constants.
 */
package tv.danmaku.bili.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.StringHelper;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.org.apache.commons.lang3.StringEscapeUtils;

public class BiliApi {
    public static final String BILI_HTTP_UA_BILIAPI = "Mozilla/5.0 BiliDroid/3.3.0 (dev@mail.example)";

    public final static String QP_PLATFORM = "platform";
    public final static String QP_PLATFORM__ANDROID = "android";
    public final static String QP_PLATFORM__IOS = "ios";

    public final static String QP_APPKEY = "appkey";
    /**
     * Read once from LibBili when the class loads.
     */
    public final static String QP_APPKEY__VALUE = LibBili.getAppKey();

    /**
     * Appends to the caller's list, so calling it twice adds each pair twice.
     */
    public static void buildBiliApiFormData(ArrayList<BasicNameValuePair> formData) {
        formData.add(new BasicNameValuePair(QP_PLATFORM, QP_PLATFORM__ANDROID));
        formData.add(new BasicNameValuePair(QP_APPKEY, QP_APPKEY__VALUE));
    }

    public static void buildBiliApiRequest(HttpRequestBase request, boolean withSystemUserAgent) {
    	
    	// With the flag set, the system "http.agent" property is appended after a single space; an
    	// empty or missing property leaves the fixed value alone.
    	if (withSystemUserAgent) {
            String systemUserAgent = System.getProperty("http.agent");
            if (TextUtils.isEmpty(systemUserAgent)) {
            	request.addHeader("User-Agent", BILI_HTTP_UA_BILIAPI);
            } else {
            	request.addHeader("User-Agent", BILI_HTTP_UA_BILIAPI + " " + systemUserAgent);
            }
    	} else {
        	request.addHeader("User-Agent", BILI_HTTP_UA_BILIAPI);
    	}

        request.addHeader("Accept-Encoding", "gzip, deflate");
    }

    /**
     * Returns null for null input, and the input unchanged when it has no '&'. Upper-case entity
     * forms are replaced by hand first, then unescapeHtml4 handles the rest, such as lower-case
     * named and numeric entities. So "&AMP;lt;" first becomes "&lt;" and then "<".
     */
    public static String UnescapeXML(String text) {
        String result = text;
        if (text != null && -1 != text.indexOf('&')) {
        	try {
	            result = result.replace("&AMP;", "&");
	            result = result.replace("&GT;", ">");
	            result = result.replace("&LT;", "<");
	            result = result.replace("&QUOT;", "\"");
	            result = result.replace("&APOS;", "'");
	            result = StringEscapeUtils.unescapeHtml4(result);
	            result = StringHelper.dup(result);
        	} catch (Exception e) {
        		// keep what was unescaped so far
        		result = StringHelper.dup(result);
        	}
        }
        return result;
    }

    /**
     * Non-object elements are skipped, so the list can be shorter than the array; null input
     * returns null, not an empty list.
     */
    public static ArrayList<JSONObject> getJsonArray(JSONArray jArray) {
        ArrayList<JSONObject> oArray = new ArrayList<JSONObject>();
        if (jArray != null) {
            JSONObject jElem = null;
            int listSize = jArray.length();
            for (int i = 0; i < listSize; ++i) {
                jElem = jArray.optJSONObject(i);
                if (jElem != null) {
                    oArray.add(jElem);
                }
            }
            return oArray;
        } else {
            return null;
        }
    }

    /**
     * Only keys "0" through length-1 are looked up. So {"0":{},"1":{},"x":{}} yields two elements,
     * and a key such as "5" in a two-key object is never reached.
     */
    public static ArrayList<JSONObject> getJsonMapValues(JSONObject jMap) {
        ArrayList<JSONObject> oArray = new ArrayList<JSONObject>();
        if (jMap != null) {
            final int count = jMap.length();
            for (int i = 0; i < count; ++i) {
                JSONObject jElem = jMap.optJSONObject(String.valueOf(i));
                if (jElem != null) {
                    oArray.add(jElem);
                }
            }
            return oArray;
        } else {
            return null;
        }
    }
    
    /**
     * Tries targetName as an array first, then as a numbered-key object; an empty targetName
     * treats parent itself as that object. Returns null when neither exists, and parent must not
     * be null.
     */
    public static ArrayList<JSONObject> getBiliArray(JSONObject parent, String targetName) {
    	ArrayList<JSONObject> jsonArray = null;
        JSONArray jList = parent.optJSONArray(targetName);
        if (jList != null) {
            jsonArray = BiliApi.getJsonArray(jList);
        } else {
        	JSONObject jMap = parent;
        	if (!TextUtils.isEmpty(targetName)) {
        		jMap = parent.optJSONObject(targetName);
        	}
        	
            if (jMap != null) {
                jsonArray = BiliApi.getJsonMapValues(jMap);
            }
        }

    	return jsonArray;
    }

    /**
     * Succeeds only when the text parses to a JSON object. An array or bare value gives "invalid
     * json", a parse error is wrapped, and empty or null text gives "empty response".
     */
    public static JSONObject checkApiResponse(String rsp) throws BiliApiException {
        if (TextUtils.isEmpty(rsp)) {
            throw new BiliApiException("empty response");
        }

        try {
            Object oResponse = new JSONTokener(rsp).nextValue();
            if (oResponse != null && oResponse instanceof JSONObject) {
                return (JSONObject) oResponse;
            } else {
                throw new BiliApiException("invalid json");
            }
        } catch (JSONException e) {
            throw new BiliApiException(e);
        }
    }

    /**
     * Always throws. Null gives code -1; otherwise code and message come from the object,
     * defaulting to -1 and "invalid response".
     */
    public static void raiseApiException(JSONObject jObject) throws BiliApiException {
        if (jObject == null) {
            throw new BiliApiException(-1);
        }

        int code = jObject.optInt("code", -1);
        String msg = jObject.optString("message", "invalid response");

        throw new BiliApiException(code, msg);
    }

    public static enum SearchOrder {
        @Deprecated LOCAL_DEFAULT(""),

        DEFAULT("default"),

        RANKLEVEL("ranklevel"),
        SENDDATE("senddate"),
        PUBDATE("pubdate"),
        CLICK("click"),
        SCORES("scores"),
        DM("dm"),
        STOW("stow");

        private String mText;

        SearchOrder(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        /**
         * Matches each constant's text ignoring case; empty or unmatched input returns defValue.
         * LOCAL_DEFAULT, whose text is empty, can therefore only come back when it is passed as
         * defValue.
         */
        public static SearchOrder getValueOf(String value, SearchOrder defValue) {
            if (!TextUtils.isEmpty(value)) {
                for (SearchOrder order : SearchOrder.values()) {
                    if (order.mText.equalsIgnoreCase(value)) {
                        defValue = order;
                        break;
                    }
                }
            }
            return defValue;
        }
    }

    public static enum ListOrder {
        LOCAL_DEFAULT("local_default"),

        DEFAULT("default"),
        NEW("new"),
        HOT("hot"),
        DAMKU("damku"),
        STOW("stow"),
        COIN("promote"),
        CREDIT("comment"),
        REVIEW("review");

        private String mText;
        ListOrder(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        /**
         * Same lookup as SearchOrder.getValueOf: case-insensitive, first match wins, otherwise
         * defValue.
         */
        public static ListOrder getValueOf(String value, ListOrder defValue) {
            if (!TextUtils.isEmpty(value)) {
                for (ListOrder listOrder : ListOrder.values()) {
                    if (listOrder.mText.equalsIgnoreCase(value)) {
                        defValue = listOrder;
                        break;
                    }
                }
            }
            return defValue;
        }
    }

    public static final int COMMENT_TYPE_FLY_TO_LEFT = 1;
    public static final int COMMENT_TYPE_FLY_TO_RIGHT = 6;

    public static final int COMMENT_TYPE_TOP = 5;
    public static final int COMMENT_TYPE_BOTTOM = 4;

    public static final int COMMENT_TYPE_ABSOLUTE = 7;

    public static final int COMMENT_TYPE_SCRIPT = 8;

    public static final int TEXT_SIZE_6 = 6;
    public static final int TEXT_SIZE_SMALL = 18;
    public static final int TEXT_SIZE_MEDIUM = 25;
    public static final int TEXT_SIZE_LARGE = 36;

    /**
     * Expiry values are seconds: a day is 86400, a week 604800, and a month counted as 30 days is
     * 2592000.
     */
    public static final int EXPIRE_IN_NO_TIME = 0;
    public static final int EXPIRE_IN_A_DAY = 1 * 24 * 60 * 60;
    public static final int EXPIRE_IN_A_WEEK = 7 * 24 * 60 * 60;
    public static final int EXPIRE_IN_A_MONTH = 30 * 24 * 60 * 60;
}
