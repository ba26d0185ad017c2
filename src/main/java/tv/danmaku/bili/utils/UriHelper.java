/*
 * Answers two questions about a URL's host: whether it equals a given host ignoring case, and
 * whether it is a name rather than all-numeric dotted parts. The String overloads return false on
 * empty input and otherwise parse with Uri.parse and defer to the Uri overloads, which also return
 * false when there is no host.
 */
package tv.danmaku.bili.utils;

import android.net.Uri;
import android.text.TextUtils;

public class UriHelper {
    public static boolean isHostEqualIgnoreCase(String url, String host) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(host))
            return false;
        return isHostEqualIgnoreCase(Uri.parse(url), host);
    }

    public static boolean isHostEqualIgnoreCase(Uri uri, String host) {
        if (uri == null || TextUtils.isEmpty(host))
            return false;
        String urlHost = uri.getHost();
        if (TextUtils.isEmpty(urlHost))
            return false;
        return urlHost.equalsIgnoreCase(host);
    }

    public static boolean isDomainHost(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        return isDomainHost(Uri.parse(url));
    }

    public static boolean isDomainHost(Uri uri) {
        if (uri == null)
            return false;
        String host = uri.getHost();
        if (TextUtils.isEmpty(host))
            return false;

        // a host made only of numeric segments is an IP address, not a domain
        String[] dotSplited = host.split("\\.");
        for (String dotSplit : dotSplited) {
            if (!TextUtils.isDigitsOnly(dotSplit))
                return true;
        }
        return false;
    }
}
