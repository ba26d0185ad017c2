/*
 * Plays a video in a WebView that loads a Flash loader page for the item's id and page number,
 * taken from the PlayerParams passed in the intent. createIntent builds that intent, and onCreate
 * fails if the extra is absent because it calls obtainResolveParams on the result. The lifecycle
 * methods pause and resume WebView timers and release the view when the activity ends.
 */
package tv.danmaku.bili.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Locale;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;

public class FlashPlayActivity extends AppActionBarActivity {

    public static final String TAG = FlashPlayActivity.class.getName();
    public static final String BUNDEL_PLAYER_PARAMS = "player_params";

    private PlayerParams mParams;
    private ResolveParams mResolveParams;
    private WebView mWebView;

    @Override
    protected boolean getRespectOrientationInAndroidManifest() {
        return true;

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mParams = getIntent().getParcelableExtra(BUNDEL_PLAYER_PARAMS);

        mResolveParams = mParams.obtainResolveParams();

        // Locale.US keeps the %d values in ASCII digits whatever the device locale is.
        String url = String.format(Locale.US,
                "http://cdn.example/miniloader.swf?aid=%d&page=%d",
                mResolveParams.mAvid, mResolveParams.mPage);
        DebugLog.i(TAG, url);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Plugins are turned on because the page is a Flash file, which needs a plugin to play.
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.loadUrl(url);
        setContentView(mWebView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers applies to all WebViews in the process and is undone in onResume or onDestroy.
        mWebView.pauseTimers();
        // When finishing, the page is replaced with a blank one and the WebView is taken out of
        // the content, so playback stops before destroy.
        if (isFinishing()) {
            mWebView.loadUrl("about:blank");
            setContentView(new FrameLayout(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        // Timers are resumed before destroy because they are shared by every WebView in the
        // process and would otherwise stay paused.
        mWebView.resumeTimers();
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * The params travel as a Parcelable under the key that onCreate reads.
     */
    public static Intent createIntent(Context context, PlayerParams params) {
        Bundle extras = new Bundle();
        extras.putParcelable(BUNDEL_PLAYER_PARAMS, params);
        Intent intent = new Intent(context, FlashPlayActivity.class);
        intent.putExtras(extras);
        return intent;
    }

}
