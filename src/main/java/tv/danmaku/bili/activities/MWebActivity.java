/*
 * Shows a web page inside the app. onCreate reads the uri from the launching intent, after
 * onInterceptIntentUri may have swapped it for a single sign-on uri; it then sets up the WebView
 * and loads the uri, or finishes at once if there is none. While browsing, the WebViewClient hands
 * links it recognises (video ids, mailto, season and space pages) to other activities instead of
 * loading them, and the chrome client mirrors the page title and load progress. Page script can
 * call the biliandroid bridge to open the inherited share dialog, but only for urls on a fixed set
 * of hosts. Back steps through web history before leaving.
 */
package tv.danmaku.bili.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppMenuShareFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.author.AuthorVideoListActivity;
import tv.danmaku.bili.activities.topic.pager.TopicSeasonPagerActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;

public class MWebActivity extends AppMenuShareFragmentActivity {
    static final String TAG = "MWebActivity";

    WebView mWebView;
    ProgressBar mProgress;

    /**
     * Uri that is loaded, read from the intent after onInterceptIntentUri has had the chance to
     * replace it.
     */
    private Uri mUri;

    /**
     * Builds the plain-text ACTION_SEND intent given to setShareIntent; the subject is the title
     * and the body is whatever text the caller composed.
     */
    private Intent createShareIntent(String title, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_app_mweb);

        mWebView = (WebView) findViewById(R.id.webview);
        mProgress = (ProgressBar) findViewById(R.id.progress_horizontal);

        // Must run before getData below, because it may replace the intent's data with the sign-on
        // uri; its boolean result is not used here.
        onInterceptIntentUri();

        mUri = getIntent().getData();

        // Without a uri there is nothing to show, so the activity closes without preparing the
        // WebView.
        if (mUri == null) {
            DebugLog.w(TAG, "Intent data is null!!!");
            finish();
        } else {
            onPrepareWebView();

            mWebView.loadUrl(mUri.toString());
        }
    }

    // With a saved login token, replaces http(s) intent data on the site's own hosts by its single sign-on uri.
    boolean onInterceptIntentUri() {
        BLAClient blaClient = BLAClient.defaultClient(this);
        BLAToken token = blaClient.loadToken();

        boolean done = false;

        if (token != null) {
            Intent intent = getIntent();

            Uri oUri = intent.getData();

            if (oUri != null && oUri.getHost() != null && oUri.getScheme() != null) {
                // Any scheme starting with http, on a matching host, is wrapped; other urls, and
                // every url when no token is saved, load unchanged.
                if (oUri.getScheme().startsWith("http") && isBiliHost(oUri.getHost())) {
                    Uri uri = BLAUriBuilder.buildSSOUri(token, oUri.toString());
                    intent.setData(uri);
                    setIntent(intent);
                    done = true;
                }
            }
        }

        return done;
    }

    /**
     * Accepts a host when, ignoring case, it is one of the listed domains or any chain of
     * dot-separated labels before one. The $ anchor rejects a listed domain followed by more
     * labels; for example, hdslb.com with a subdomain in front matches, but hdslb.com followed by
     * further labels does not.
     */
    private static boolean isBiliHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        Pattern p = Pattern.compile(
                "^(?:[\\w-]*\\.)*(bilibili\\.(?:com|tv|cn|co)|acgvideo\\.com|acg\\.tv|hdslb\\.com|biligame\\.com)$",
                Pattern.CASE_INSENSITIVE
        );
        return p.matcher(host).find();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void onPrepareWebView() {

        WebSettings settings = mWebView.getSettings();

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        // setDisplayZoomControls exists from API 11; hiding the on-screen buttons still leaves
        // pinch zoom from setBuiltInZoomControls.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
        }

        // Wide viewport plus overview mode lets pages lay out at their declared width and open
        // zoomed out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setDomStorageEnabled(true);

        // Page script reaches JSI.showShareWindow through window.biliandroid.
        mWebView.addJavascriptInterface(new JSI(), "biliandroid");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {

                MWebActivity.this.setTitle(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                MWebActivity.this.mProgress.setProgress(newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            Pattern avIdPattern = Pattern.compile("/av(\\d+)");

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean done = true;

                Matcher m = avIdPattern.matcher(url);
                Intent i = new Intent(Intent.ACTION_VIEW);

                i.addCategory(Intent.CATEGORY_DEFAULT);


                if (m.find()) {
                    String aid = m.group(1);
                    i.setClass(getApplicationContext(), VideoPageListActivity.class);

                    // A digit run too long for int makes parseInt throw, and the original url is
                    // passed on instead of the abiliav form.
                    int id = 0;
                    Uri data;
                    try {
                        id = Integer.parseInt(aid);
                        data = Uri.parse(String.format(Locale.US, "%s://av%d", "abiliav", id));
                    } catch (NumberFormatException ignore) {
                        data = Uri.parse(url);
                    }
                    i.setData(data);
                    startActivity(i);
                } else if (url.startsWith("mailto:")) {
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else if (url.startsWith("http://www.bilibili.com")) {
                    done = loadBiliUrl(url);
                }  else if (url.startsWith("http://space.bilibili.com")) {
                    done = loadSpaceUrl(url);
                }else {
                    done = false;
                }

                return done;
            }

            // Opens the author list for the numeric last path segment. A non-numeric segment, or
            // none at all (parseInt throws on null too), returns false so the WebView loads the
            // page.
            private boolean loadSpaceUrl(String url) {
                Uri uri = Uri.parse(url);

                int mid;

                boolean done = false;

                try {
                    mid = Integer.parseInt(uri.getLastPathSegment());

                    startActivity(AuthorVideoListActivity.createIntent(getApplicationContext(), mid, null));
                    done = true;
                } catch (NumberFormatException ignore) {
                }

                return done;
            }

            // Handles only paths whose first segment is sp and that have a second segment; that
            // segment is passed as the season id without checking it. Every other path returns
            // false.
            private boolean loadBiliUrl(String url) {
                boolean done = true;

                Uri uri = Uri.parse(url);
                List<String> pathSegments = uri.getPathSegments();

                if (pathSegments != null && !pathSegments.isEmpty()) {
                    if ("sp".equals(pathSegments.get(0)) && pathSegments.size() > 1) {
                        String seasonId = pathSegments.get(1);
                        startActivity(TopicSeasonPagerActivity.createIntent(getApplicationContext(), seasonId, 0));
                    } else {
                        done = false;
                    }
                } else {
                    done = false;
                }
                return done;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar is visible only between page start and page finish.
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgress.setVisibility(View.GONE);
            }
        });

        // removeJavascriptInterface exists from API 11; page script then cannot call objects bound
        // under these three names.
        if (Build.VERSION.SDK_INT >= 11) {
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebView.removeJavascriptInterface("accessibility");
            mWebView.removeJavascriptInterface("accessibilityTraversal");
        }
    }

    @Override
    protected String getShareCategoryName() {
        return "share.web";
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only when there is no
        // earlier page.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Parses the string and delegates, so both overloads build the same explicit ACTION_VIEW
     * intent.
     */
    public static Intent createIntent(Context context, String url) {
        return createIntent(context, Uri.parse(url));
    }

    public static Intent createIntent(Context context, Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(context.getApplicationContext(), MWebActivity.class);
        i.setData(uri);
        return i;
    }

    /**
     * Bridge object exposed to page script under the name biliandroid.
     */
    private class JSI {
        @JavascriptInterface
        public void showShareWindow(String data) {
            // Expects a JSON object with type, title, text, url and image_url. Missing keys become
            // empty strings through optString, and malformed JSON is caught and only printed.
            try {
                JSONObject jobj = new JSONObject(data);
                String type, title, text, url, imgUrl;
                type = jobj.optString("type");
                title = jobj.optString("title");
                text = jobj.optString("text");
                url = jobj.optString("url");
                imgUrl = jobj.optString("image_url");

                String shareText = text + " " + url;

                // The page url must be on an allowed host before anything is shared; an empty or
                // relative url has no host and is rejected.
                if (!isBiliDomain(url)) {
                    return;
                }

                // Type matching ignores case, and an unknown type shows nothing. web shares
                // without media. image and video also require image_url on an allowed host and
                // attach it as a UMImage. video further wraps url in a UMVideo whose thumb is that
                // image.
                if ("web".equalsIgnoreCase(type)) {
                    setShareMedia(title, text, url, text, null, null);
                    setShareIntent(createShareIntent(title, shareText));
                    showShareDialog();
                } else if ("image".equalsIgnoreCase(type)) {
                    if (isBiliDomain(imgUrl)) {
                        UMImage uImage = new UMImage(getBaseContext(), imgUrl);
                        setShareMedia(title, text, url, text, uImage, null);
                        setShareIntent(createShareIntent(title, shareText));
                        showShareDialog();
                    }
                } else if ("video".equalsIgnoreCase(type)) {
                    if (!isBiliDomain(imgUrl)) {
                        return;
                    }

                    UMVideo video = new UMVideo(url);
                    video.setTitle(title);
                    UMImage uImage = new UMImage(getBaseContext(), imgUrl);
                    video.setThumb(uImage);
                    setShareMedia(title, text, url, text, uImage, video);
                    setShareIntent(createShareIntent(title, shareText));
                    showShareDialog();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Applies the same host rule as isBiliHost to the host parsed from a full url.
         */
        private boolean isBiliDomain(String url) {
            boolean done;
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            if (TextUtils.isEmpty(host)) {
                done = false;
            } else {
                Pattern p = Pattern.compile(
                        "^(?:[\\w-]*\\.)*(bilibili\\.(?:com|tv|cn|co)|acgvideo\\.com|acg\\.tv|hdslb\\.com|biligame\\.com)$",
                        Pattern.CASE_INSENSITIVE
                );
                Matcher m = p.matcher(host);
                done = m.find();
            }
            return done;
        }
    }
}
