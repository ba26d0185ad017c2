/*
 * Keeps one process-wide list of blocked keywords, loaded lazily from UMengVar, and uses it to
 * strip those keywords out of text or to detect them. Every public static method is synchronized
 * on the class, so loading and matching do not interleave across threads.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import tv.danmaku.bili.umeng.UMengVar;

public class BiliKeywordBlackList {

    public BiliKeywordBlackList() {
    }

    public static synchronized ArrayList<String> getBlackList(Context context) {
        // The load is retried only while the list is empty, so a source that returns null or an
        // empty list is asked again on every call.
        if (mKeywordBlackList.isEmpty()) {
            ArrayList<String> list = UMengVar.getVar_BlackListKeyword(context);
            if (list != null) {
                mKeywordBlackList = list;
            }
        }
        return mKeywordBlackList;
    }

    public static synchronized String filterKeywordBlackedOut(Context context, String input) {
        if (!TextUtils.isEmpty(input)) {
            ArrayList<String> blackList = getBlackList(context);
            // The input is lowercased with Locale.US but keywords are matched as stored, so
            // matching ignores case only for keywords stored in lower case.
            String lowerCase = input.toLowerCase(Locale.US);
            for (String keyword : blackList) {
                // Example: input "Foo BAR baz" with keyword "bar" becomes "foo  baz"; trim only
                // removes outer spaces, so the inner double space stays, and the result is
                // lowercased even when nothing matched.
                lowerCase = lowerCase.replace(keyword, "");
            }
            return lowerCase.trim();
        }
        // Null or empty input is returned unchanged, without loading the list.
        return input;
    }

    public static synchronized boolean isTextBlackedOut(Context context, String input) {
        if (!TextUtils.isEmpty(input)) {
            ArrayList<String> blackList = getBlackList(context);
            for (String keyword : blackList) {
                if (input.toLowerCase(Locale.US).contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final boolean ENABLE_VERBOSE = false;
    private static final String TAG = BiliKeywordBlackList.class.getSimpleName();
    public static ArrayList<String> mKeywordBlackList = new ArrayList<String>();
}
