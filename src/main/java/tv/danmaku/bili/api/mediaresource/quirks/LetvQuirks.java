/*
 * Tells whether a play index belongs to this source by checking the host of its first segment URL
 * against either of two suffixes. An empty URL gives false.
 */
package tv.danmaku.bili.api.mediaresource.quirks;

import android.net.Uri;
import android.text.TextUtils;

import tv.danmaku.media.resource.PlayIndex;

public class LetvQuirks {
    public static boolean isMatched(PlayIndex playIndex) {
        String url = playIndex.getFirstSegmentUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // A missing host gives false. Both suffixes start with a dot, so only subdomain hosts
        // match, never the bare domain.
        return host != null && (host.endsWith(".letv.cn") || host.endsWith(".letv.com"));
    }
}
