/*
 * Shows a video's web page in a WebView and hands off to the native player activity, or goes
 * straight to the player when no web link is given. onCreate starts an asynchronous login check
 * whose result reaches mHandler and is exposed to page scripts through JsInterface. It then sets
 * up the WebView, lets LuaHelper replace the user agent, the URL and the script injected after
 * each page load, and loads the page. The menu button, the action view and the page script's
 * openPlayer all end in redirectToPlayer, which halts web playback, finishes this activity and
 * starts PlayerActivity with the same params.
 */
package tv.danmaku.bili.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.login.AsyncCheckLogin;
import tv.danmaku.bili.activities.login.LoginMessages;
import tv.danmaku.bili.activities.player.PlayerActivity;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.utils.LuaHelper;

public class MPlayerActivity extends AppActionBarActivity {

    /**
     * Extra key under which start stores the PlayerParams and onCreate reads them back.
     */
    private static final String PARAMS = "params";

    /**
     * When the loaded address equals this one (case ignored), onCreateOptionsMenu adds no items,
     * so no fullscreen button appears.
     */
    private static final String WEBLINK_404 = "http://www.bilibili.com/404.html";

    protected static final String TAG = MPlayerActivity.class.getSimpleName();

    private PlayerParams mParams;

    private WebView mWebView;

    private ProgressBar mProgress;

    private String mUrl;

    /**
     * Set in onDestroy and read by isDestroyed on API levels below 17.
     */
    private boolean mDestroyed;

    /**
     * Stays false until the login check succeeds with non-null info; written on the main thread by
     * mHandler and read by page scripts through isUserLogin.
     */
    public boolean mUserLogin;

    /**
     * Created with no looper argument, so it binds to the thread that builds the activity; message
     * codes other than a successful login check are ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == LoginMessages.CHECK_LOGIN__SUCCEEDED) {
                BLAMyInfo myInfo = (BLAMyInfo) msg.obj;
                if (myInfo != null) {
                    mUserLogin = myInfo.isLogin();
                }
            }
        };
    };

    /**
     * Registered on the WebView as "android", so page scripts call these methods as
     * android.openPlayer() and android.isUserLogin().
     */
    private class JsInterface {
        @JavascriptInterface
        public void openPlayer() {
            // Bridge calls do not arrive on the UI thread, and redirectToPlayer touches the
            // WebView and the activity, so the call is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    redirectToPlayer();
                }
            });
        }

        @JavascriptInterface
        public boolean isUserLogin() {
            return mUserLogin;
        }
    }

    private void pauseVideoByJs(WebView view){
        // A javascript: URL runs in the current page and pauses every video element present at
        // that moment.
        String js =  "javascript:var vs=document.getElementsByTagName('video');for(var i=0;i<vs.length;i++){vs[i].pause();vs[i].loadstart=vs[i].pause();}";
        view.loadUrl(js);
    }

    private void execJS(WebView view, String url) {
        String js = LuaHelper.getInjectJSStrFromMiscApi(this, url);
        // LuaHelper may return null when it has no script for this URL; nothing is injected then.
        if(js != null) {
            view.loadUrl(js);
        }
    }

    private void setUserAgent(WebView webview) {
        WebSettings setting = webview.getSettings();
        String originWebviewUA = setting.getUserAgentString();
        String newUA = LuaHelper.getUserAgentFromMiscApi(this, originWebviewUA,
                mParams.obtainResolveParams());
        // The WebView keeps its default user agent when the helper returns an empty or unchanged
        // string.
        if (TextUtils.isEmpty(newUA) || newUA.equals(originWebviewUA)) {
            return;
        }
        setting.setUserAgentString(newUA);
    }

    @SuppressLint("SetJavaScriptEnabled") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AsyncCheckLogin(this, mHandler).start();
        mParams = getIntent().getExtras().getParcelable(PARAMS);
        // Resolve params are required; without them creation fails with an exception.
        if (mParams.mResolveParams == null) {
            throw new IllegalArgumentException();
        }
        String url = mParams.mResolveParams.mWeb;
        // With no web link the WebView is never created and mWebView stays null, which
        // cacnelVideoLoading and onDestroy check for.
        if (TextUtils.isEmpty(url)) {
            redirectToPlayer();
        } else {
            setContentView(R.layout.bili_app_mweb);
            mWebView = (WebView) findViewById(R.id.webview);
            mProgress = (ProgressBar) findViewById(R.id.progress_horizontal);
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            setUserAgent(mWebView);
            mWebView.addJavascriptInterface(new JsInterface(), "android");
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    mProgress.setProgress(newProgress);
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false makes the WebView load every link itself instead of handing
                    // it to another app.
                    return false;
                }
                
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    mProgress.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The script is injected on each finished page, and videos the page started
                    // are paused afterwards.
                    execJS(view, url);
                    super.onPageFinished(view, url);
                    mProgress.setVisibility(View.GONE);
                    pauseVideoByJs(view);
                }
            });
            // A non-null redirect replaces the original link; mUrl keeps the final address for the
            // 404 check in the menu.
            String redirectUrl 
                = LuaHelper.getRedirectWeblinkUrlFromMiscApi(this, url);
            if(redirectUrl != null) {
                url = redirectUrl;
            }
            mUrl = url;
            pauseVideoByJs(mWebView);
            mWebView.loadUrl(mUrl);
            getSupportActionBar().setTitle(mParams.mTitle);
            mDestroyed = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	if(!WEBLINK_404.equalsIgnoreCase(mUrl)) {
	        getMenuInflater().inflate(R.menu.mplayer_menu, menu);
	        MenuItem menuItem = menu.findItem(R.id.menu_fullscreen);
	        // The custom action view takes clicks itself, so it gets its own listener;
	        // onOptionsItemSelected handles the same id when it is selected as a plain item.
	        MenuItemCompat.setActionView(menuItem, R.layout.bili_view_fullscreen_play);
	        MenuItemCompat.getActionView(menuItem).setOnClickListener(
	                new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        redirectToPlayer();
	                    }
	                });
    	}
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_fullscreen) {
            redirectToPlayer();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void pauseWebView(WebView webview) {
	    if(webview != null) {
	        try {
	        	// WebView.onPause is called by reflection; any reflection failure is ignored,
	        	// leaving the script pause and stopLoading in cacnelVideoLoading to halt playback.
	        	Class chromeclazz = Class.forName("android.webkit.WebView");
				Method chromemethod = chromeclazz.getMethod("onPause");
				chromemethod.invoke(webview);
			} catch (ClassNotFoundException | NoSuchMethodException
					| InvocationTargetException | IllegalAccessException e) {
				// ignore this exception
			}
    	}    	
    }
    
    private void cacnelVideoLoading(){
        if(mWebView != null) {
        	pauseWebView(mWebView);
        	pauseVideoByJs(mWebView);
        	mWebView.stopLoading();
        	// pauseTimers halts timers for all WebViews in the process, which is why onResume and
        	// onDestroy resume them.
        	mWebView.pauseTimers();        	
        }
    }
    
    private void redirectToPlayer() {
        cacnelVideoLoading();
        // Finishing before starting the player means that pressing back in the player does not
        // return to this page.
        finish();
        startActivity(PlayerActivity.createIntent(MPlayerActivity.this, mParams));
    }

    @Override
    protected void onPause() {
        super.onPause();
        cacnelVideoLoading();
        if (isFinishing() || isDestroyed()) {
            // Loading an empty URL while finishing drops the page content before the activity goes
            // away.
            mWebView.loadUrl("");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        if(mWebView != null){
            // Timers are resumed before destroying, since a pause left in place here would keep
            // other WebViews in the process paused.
            mWebView.resumeTimers();
            mWebView.destroy();
        }
        mWebView = null;
    }
    
    public boolean isDestroyed() {
        // Activity.isDestroyed exists only from API 17; older levels use the flag set in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= 17) {
            return super.isDestroyed();
        } else {
            return mDestroyed;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mWebView.resumeTimers();
    }

    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when there is no
        // earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Packs the params under PARAMS so that onCreate can read them back.
     */
    public static void start(Activity activity, PlayerParams params) {
        Intent intent = new Intent(activity, MPlayerActivity.class);
        intent.putExtra(PARAMS, params);
        activity.startActivity(intent);
    }
}
