/*
 * Base activity for action-bar screens. The constructor creates an orientation helper, an
 * event-bus client and a Bus for this instance. onCreate configures the helper and binds the
 * client, registering it unless a subclass opts out, and onDestroy unregisters it. From KitKat on,
 * onPostCreate may make the status bar translucent through vendor-specific reflection. Scanner
 * results become a remote login or a navigation intent.
 */
package tv.danmaku.bili;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.bili.activities.MWebActivity;
import tv.danmaku.bili.activities.live.LiveRoomActivity;
import tv.danmaku.bili.activities.login.AsyncRemoteLogin;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.eventbus.EventBusHost;
import tv.danmaku.bili.umeng.UMengHelper;
import tv.danmaku.bili.utils.MeizuHelper;
import tv.danmaku.bili.utils.MiscHelper;

public class AppActionBarActivity extends ActionBarActivity implements EventBusHost , UpIntentAnchor {
	
	private OrientationHelper mOrientationHelper;
	private EventBusClient mEventBusClient;
	private Bus mEventBus;
	private Intent mAnchorUpIntent;
	
	
	/**
	 * All three collaborators are built here rather than in onCreate, so the getters return
	 * non-null objects from construction on.
	 */
	public AppActionBarActivity() {
		mEventBusClient = new EventBusClient();
		mOrientationHelper = new OrientationHelper();
		mEventBus = new Bus();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is set before onActivityCreated so the helper acts on the subclass's choice
		// from its first call.
		mOrientationHelper.mRespectOrientation = getRespectOrientationInAndroidManifest();
		mOrientationHelper.onActivityCreated(this);
		
		// The host is bound before registering, and registration is skipped when a subclass
		// returns false from isEventBusClient.
		mEventBusClient.bindBusHost(this);
		if (isEventBusClient()) {
			mEventBusClient.register(this);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && needTransStatusBar()) {
        	if (MiscHelper.isMIUIV6()) {
        		transMIUIStatusBar();
        		setContentViewfitSystem();
        	}
        	else if (MeizuHelper.isMeizuDevice() && MeizuHelper.isFlyme4()) {
        		transFlyme4StatusBar();
        		setContentViewfitSystem();
				MeizuHelper.setSBBackground(this, R.drawable.mz_smartbar_background);
				ActionBar actionbar = getActionBar();
				if (actionbar != null) actionbar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
        	}
        }
    }
	
	/**
	 * Hook for subclasses: returning false skips every status-bar change in onPostCreate.
	 */
	protected boolean needTransStatusBar() {
	    return true;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setContentViewfitSystem() {
		// Only the first child of the content root is marked; with an empty root nothing happens.
		ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
		if (rootView.getChildCount() != 0) {
			View contentView = rootView.getChildAt(0);
			contentView.setFitsSystemWindows(true);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void transFlyme4StatusBar() {
		// Adds the translucent flag, then ORs the dark-icon bit into the vendor flags only when
		// neither lookup returned -1; setAttributes at the end applies the edited params.
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;			
		int drakFlag = MeizuHelper.getMeizuFlagDarkStatusBarIcon(params.getClass());
		int meizuFlags = MeizuHelper.getMeizuFlags(params);
		if (drakFlag != -1 && meizuFlags != -1) {
			meizuFlags = meizuFlags | drakFlag;
			MeizuHelper.setMeizuFlags(params, meizuFlags);
		}						
		window.setAttributes(params);
	}
	
	private void transMIUIStatusBar() {
        Window window = getWindow();
        Class<? extends Window> clazz = window.getClass();
        // Two static int constants are read by reflection, and their OR is passed as both
        // arguments of setExtraFlags. Any Throwable, such as the class being absent, is only
        // printed, leaving the bar unchanged.
        try {
			int tranceFlag = 0;
			int darkModeFlag = 0;
			Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
			Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_TRANSPARENT");
			tranceFlag = field.getInt(layoutParams);
			field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
			darkModeFlag = field.getInt(layoutParams);
			Method setExtraFlagsMethod = clazz.getMethod("setExtraFlags", int.class, int.class);
			setExtraFlagsMethod.invoke(window, tranceFlag | darkModeFlag, tranceFlag | darkModeFlag);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called whether or not onCreate registered the client.
		EventBusClient.unregisterQuietly(mEventBusClient);
	}
    
	/**
	 * Only stored; the value stays null until a caller sets it.
	 */
	public void setAnchorUpIntent(Intent anchorUpIntent) {
		mAnchorUpIntent = anchorUpIntent;
	}
	
	public Intent getAnchorUpIntent() {
		return mAnchorUpIntent;
	}
	
	protected boolean isEventBusClient() {
		return true;
	}
	
	protected EventBusClient getEventBusClient() {
		return mEventBusClient;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UMengHelper.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UMengHelper.onResume(this);
		mOrientationHelper.onActivityResume(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The framework's handling wins; MainApp sees only items it did not consume.
		return super.onOptionsItemSelected(item) ? true : MainApp.onAppOptionsItemSelected(this, item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Context context = getApplicationContext();
		// 17: request code of the QR code scanner
		if (requestCode == 17
				&& resultCode == RESULT_OK && data != null) {
			String qr = data.getStringExtra("SCAN_RESULT");
			Uri uri = Uri.parse(qr);
			if ("bili".equals(uri.getScheme()) && "login".equals(uri.getHost())) {
			    String ip = uri.getQueryParameter("ip");
			    String port = uri.getQueryParameter("port");
			    BLAClient client = BLAClient.defaultClient(context);
			    if (client.loadToken() == null) {
	                ToastHelper.showToastShort(context, R.string.BiliApi_Error_NeedLogin);
	                startActivity(LoginActivity.createIntent(context));
			    } else {
			        AsyncRemoteLogin task = new AsyncRemoteLogin(context);
			        task.execute(ip, port);
			    }
	        } else {
				Intent intent = extractIntent(context, uri);
				if (intent == null)
					ToastHelper.showToastShort(context, R.string.qrcode_not_support);
				else
					startActivity(intent);
			}
		}
	}
	
	private Intent extractIntent(Context context, Uri uri) {
		Pattern pattern = Pattern.compile("/av(\\d+)");
		Matcher matcher = pattern.matcher(uri.getSchemeSpecificPart());
		if (matcher.find()) { // http://www.bilibili.com/video/av859507/ or bili://av859507
			try {
				int avid = Integer.parseInt(matcher.group(1));
				return VideoPageListActivity.createIntent(context, avid);
			} catch (NumberFormatException e) {
			}
		}
		
		pattern = Pattern.compile("/live/(\\d+).html"); // http://live.bilibili.com/live/19591.html
		matcher = pattern.matcher(uri.getSchemeSpecificPart());
		if (matcher.find()) {
			try {
				int roomId = Integer.parseInt(matcher.group(1));
				return LiveRoomActivity.createIntent(context, roomId);
			} catch (NumberFormatException e) {
			}
		}
		
		String host = uri.getHost();
		if (host != null && (host.equals("bilibili.com") || host.endsWith(".bilibili.com")))
			return MWebActivity.createIntent(context, uri);
		
		return null;
	}

	
	protected boolean getRespectOrientationInAndroidManifest() {
		return false;
	}
	
	protected OrientationHelper getOrientationHelper() {
		return mOrientationHelper;
	}

	@Override
	public Bus getEventBus() {
		return mEventBus;
	}
}
