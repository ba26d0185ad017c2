/*
 * Option enums for media requests: a user agent, where None carries no name, and a quality level
 * with a numeric id.
 */
package tv.danmaku.bili.api.mediaresource;

import android.text.TextUtils;

public class MediaOptions {
    
    public enum UserAgent {
        None(null),
        Ios("AppleCoreMedia/1.0.0.9A405 (iPod; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");

        UserAgent(String name) {
            mName = name;
        }

        public static boolean isEmpty(UserAgent ua) {
            // Both null and None count as empty, since None's name is null.
            return ua == null || TextUtils.isEmpty(ua.mName);
        }

        public final String mName;
    }

    public enum Quality {
        Any(0),
        Low(1),
        Middle(2),
        High(2),;

        Quality(int value) {
            mId = value;
        }

        public static boolean isEmpty(Quality q) {
            // Only null is empty; Any is a real choice.
            return q == null;
        }
        
        public final int mId;
    }
    
}
