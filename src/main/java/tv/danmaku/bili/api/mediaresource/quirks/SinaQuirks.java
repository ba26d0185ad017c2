/*
 * Tells whether a play index belongs to this source by checking the host of its first segment URL
 * against a fixed suffix. An empty URL gives false.
 */
package tv.danmaku.bili.api.mediaresource.quirks;

import android.net.Uri;
import android.text.TextUtils;

import tv.danmaku.media.resource.PlayIndex;

public class SinaQuirks {
    public static boolean isMatched(PlayIndex playIndex) {
        String url = playIndex.getFirstSegmentUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // A null host, for example from a URL with no scheme, gives false. The leading dot means
        // only subdomains of the suffix match.
        return host != null && host.endsWith(".iask.com");
    }
}
