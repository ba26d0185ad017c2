/*
 * Resolves the redirect chains of video source URLs one hop at a time. Each hop asks for the
 * redirect Location header instead of letting the client follow it. isUrlNeedForward decides from
 * the host and path whether a URL is a known redirector. doForwardUrl repeats single steps up to
 * ten times, either for every URL or only while the URL still matches. The optional user agent set
 * with setUserAgent changes the HTTP parameters used for every later step.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.http.EasyHttpClient;
import tv.danmaku.bili.http.HttpManager;

public class UrlRedirector {

    private String mUserAgent;

    /**
     * mForwardSteps counts the successful hops, so a value of 0 means mLastUrl is the input URL
     * unchanged.
     */
    public class RedirectedUrl {

        public String mLastUrl;

        public int mForwardSteps;

        public RedirectedUrl(String lastUrl, int forwardSteps) {
            mLastUrl = lastUrl;
            mForwardSteps = forwardSteps;
        }

    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * Host and path are lower-cased before the checks, and both must be non-empty, so a URL with
     * no path never matches. The sinaapp.com check is a plain suffix match, so any host ending in
     * that text qualifies; the secure.bilibili.com check matches any path that starts with
     * /offsite.
     */
    public boolean isUrlNeedForward(String url) {
        boolean needForward = false;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String path = uri.getPath();
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(path)) {
                host = host.toLowerCase(Locale.US);
                path = path.toLowerCase(Locale.US);
                if (host.endsWith("sinaapp.com")) {
                    needForward = true;
                } else if (host.equals("v.iask.com") && path.equals("/v_play_ipad.php")) {
                    needForward = true;
                } else if (host.equals("secure.bilibili.com") && path.startsWith("/offsite")) {
                    needForward = true;
                } else if (host.equals("f.youku.com")) {
                    needForward = true;
                }
            }
        }
        return needForward;
    }

    public String forwardUrlSingleStep(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost().toLowerCase(Locale.US);
        ClientConnectionManager connManager = HttpManager.sDefaultClientManager;
        // The shared manual-redirect parameters are used by default. A custom user agent makes new
        // parameters on every call.
        HttpParams params = HttpManager.sManualRedirectParams;
        if (!TextUtils.isEmpty(mUserAgent)) {
            params = HttpManager.getManualRedirectParams(mUserAgent);
        }
        EasyHttpClient client = HttpManager.createClient(context, connManager, params);
        try {
            // IO and HTTP failures are logged and swallowed, so a network error, like a missing
            // Location header, ends in null.
            String redirectUrl = client.executeGetForRedirectLocation(url);
            if (!TextUtils.isEmpty(redirectUrl)) {
                return redirectUrl;
            }
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
        } catch (HttpException e) {
            DebugLog.printStackTrace(e);
        }
        return null;
    }

    public RedirectedUrl forwardUrl(Context context, String url) {
        return doForwardUrl(context, url, 10, true);
    }

    public RedirectedUrl forwardUrlIfNeed(Context context, String url) {
        return doForwardUrl(context, url, 10, false);
    }

    /**
     * In forced mode every hop is attempted until one yields no Location. Otherwise the loop also
     * stops at the first URL that isUrlNeedForward rejects. The limit caps redirect cycles. For
     * example, A redirecting to B, which redirects to C, which has no Location, returns C with 2
     * steps.
     */
    private RedirectedUrl doForwardUrl(Context context, String url, int limit, boolean forceRedirect) {
        String lastResolvedUrl = url;
        int forwardSteps = 0;
        for (int i = 0; i < limit; i++) {
            if (forceRedirect || isUrlNeedForward(lastResolvedUrl)) {
                String resolvedUrl = forwardUrlSingleStep(context, lastResolvedUrl);
                if (!TextUtils.isEmpty(resolvedUrl)) {
                    lastResolvedUrl = resolvedUrl;
                    forwardSteps++;
                    continue;
                }
            }
            break;
        }
        return new RedirectedUrl(lastResolvedUrl, forwardSteps);
    }

}
