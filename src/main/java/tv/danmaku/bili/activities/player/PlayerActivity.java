/*
 * Hosts the player screen. setupView takes PlayerParams from the intent extras, or builds them
 * from preferences for a VIEW link. It then applies orientation and navigation hiding, passes the
 * shared PlayerContext to PlayerAdapter, and starts playback together with a view-count session.
 * Lifecycle callbacks forward to the adapter: it pauses on onPause and resumes only after a short
 * pause. It is released on onStop unless kept in background, and again on onDestroy. Back needs
 * two presses within five seconds unless isMX2() is true.
 */
package tv.danmaku.bili.activities.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.support.SystemUIHelper;
import tv.danmaku.android.support.SystemUINavHider;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.playernew.PlayerBundleHelper;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.ScreenOrientationSensorPrefBinder;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.feed.vv.VVFeedSession;
import tv.danmaku.bili.utils.BundleManager;
import tv.danmaku.bili.utils.MeizuHelper;

public class PlayerActivity extends AppActionBarActivity {

	private static final String TAG = "PlayerActivity";

    /**
     * setupView reads the PlayerParams parcelable from the intent extras under this key.
     */
    public static final String BUNDEL_PLAYER_PARAMS = "player_params";

	/**
	 * Shared with PlayerAdapter through initAdapter. Its mParams must be non-null once the extras
	 * and link branches have run, because the rest of setupView dereferences it.
	 */
	private PlayerContext mPlayerParamsHolder = new PlayerContext();
	private PlayerAdapter mPlayerAdapter = new PlayerAdapter();
	private Handler mHandler = new Handler();
	private SystemUINavHider mNavHider;

	@Override
	protected boolean getRespectOrientationInAndroidManifest() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bili_app_player_view);
		mNavHider = SystemUINavHider.create(this);
		setupView();
	}

    @Override
    protected boolean needTransStatusBar() {
        return false;
    }

    @SuppressLint("InlinedApi")
	private final void setupView() {
		// These are the launch intent's extras, not the saved instance state, so a recreated
		// activity reads the same launch params again.
		Bundle savedInstanceState = getIntent().getExtras();
		if (savedInstanceState != null) {
            mPlayerParamsHolder.mParams = savedInstanceState.getParcelable(BUNDEL_PLAYER_PARAMS);
            BundleManager.getInstance().restore(savedInstanceState, mPlayerParamsHolder.mParams);
            BundleManager.getInstance().clear();
		}
		
		// A link launch applies only when the extras gave no params and the action is VIEW; an
		// empty data string finishes the activity instead.
		if (mPlayerParamsHolder.mParams == null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			String urlString = getIntent().getDataString();
			if (TextUtils.isEmpty(urlString)) {
				finish();
				return;
			}

			// for link action
			PlayerParams params = PlayerStrategy.createParamsFromPreferences(this);
            ResolveParams resolveParams = params.obtainResolveParams();
			resolveParams.mFrom = "link";
			resolveParams.mLink = urlString;
			mPlayerParamsHolder.mParams = params;
		}
		
		SharedPreferences prefSource = BiliPreferences.getDefaultSharedPreferences(this);
		boolean enableSensor = ScreenOrientationSensorPrefBinder.getPrefValue(this, prefSource);
		// With the sensor preference on, or an unspecified orientation, nothing is requested.
		// Otherwise the request is posted, so it runs after this onCreate pass returns.
		if (!enableSensor && mPlayerParamsHolder.mParams.mPlayerOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setRequestedOrientation(mPlayerParamsHolder.mParams.mPlayerOrientation);
				}
			});
		}
		mNavHider.setEnableHide(mPlayerParamsHolder.mParams.mHideNavigation);
		
		if (BuildHelper.isApi14_IceCreamSandwichOrLater()) {
			mNavHider.setOnSystemUiVisibilityChangeListener(new SystemUINavHider.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (DebugLog.ENABLE_VERBOSE) DebugLog.v(TAG, "onSystemUiVisibilityChange " + SystemUIHelper.getVisibilityVerbose(visibility));

					// Note: The "system UI" for this activity supports multiple display configurations,
					// and the currently configured state does not always match with the current state of
					// the system reported UI visibility flags.
					// We have to be careful to anticipate system UI configurations that don't match our
					// expected configuration.

					boolean statusBarVisible = visibility == 0;
					// bit 2 is the hide-navigation flag
					boolean navBarVisible = (visibility & 2) == 0;

					// When the bars come back fully, the controller is shown unless the view is
					// locked. If only the navigation bar is visible, it is hidden again when the
					// hider allows.
					if (statusBarVisible) {
						if (!mPlayerAdapter.isViewLocked()) {
							mPlayerAdapter.showControllerView();
						}
					} else if (navBarVisible && mNavHider.shouldHide()) {
						mNavHider.hide();
					}
				}
			});
		}

		// The adapter must be initialised before setVVFeedSession and start(true) below.
		mPlayerAdapter.initAdapter(this, mPlayerParamsHolder, mNavHider);
		
		PlayerParams param = mPlayerParamsHolder.mParams;

		// The session records the entry source, play mode, expected quality and codec mode before
		// the adapter receives it and playback begins.
		mVVFeedSession = new VVFeedSession(getApplicationContext());
		mVVFeedSession.feedPlayEnter(param.obtainResolveParams().mFrom);
		mVVFeedSession.feedPlayEnterMode(param.mPlayMode, param.obtainResolveParams().mExpectedQuality, param.mCodecMode);
		mVVFeedSession.feedVidePlayBegin();

		mPlayerAdapter.setVVFeedSession(mVVFeedSession);
        mPlayerAdapter.start(true);

		if (BuildHelper.isApi11_HoneyCombOrLater() && mPlayerParamsHolder.mParams.mDanmakuForceGpuRender) {
			DebugLog.i(TAG, "danmaku: hardware");
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = mPlayerAdapter.onKeyDown(keyCode, event);
		if (handled) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.e(TAG, "onDestroy");
		mPlayerAdapter.release();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// When kept in background, the player survives onStop. Otherwise it is released and the
		// activity finishes with a zero-length transition.
		if (mPlayerParamsHolder.mParams.mKeepPlayerInBackground) {
			DebugLog.e(TAG, "onStop keep in background");
		} else {
			DebugLog.e(TAG, "onStop release player");
			mPlayerAdapter.release();
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLastPauseTime = System.currentTimeMillis();
		mPlayerAdapter.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		final long RESUME_TIME_LIMITATION = 1000;
		// Resumes only if onResume comes within 1000 ms of the last onPause. A pause at 10000 and
		// a resume at 10800 resumes; a resume at 12000 stays paused. Because mLastPauseTime starts
		// at 0, the first onResume never calls resume().
		if (System.currentTimeMillis() - mLastPauseTime < RESUME_TIME_LIMITATION) {
			mPlayerAdapter.resume();
		}
	}

	/**
	 * 备份上次pause的时间，用以resume之用
	 */
	private long mLastPauseTime;

	/**
	 * Set by the first back press and cleared by mBackPressedResetter; a second press while set
	 * leaves the activity.
	 */
	public boolean mBackAlreadyPressed = false;
	private Runnable mBackPressedResetter = new Runnable() {
		@Override
		public void run() {
			mBackAlreadyPressed = false;
		}
	};
	@Override
	public void onBackPressed() {
		if (MeizuHelper.isMX2()) {
			super.onBackPressed();
		} else if (mBackAlreadyPressed) {
			super.onBackPressed();
		} else {
			ToastHelper.showToastShort(this, R.string.PreloadingView_press_back_to_exit);
			mBackAlreadyPressed = true;
			// The pending reset is removed first, so only one is queued, and the window restarts
			// at 5000 ms from the latest press.
			mHandler.removeCallbacks(mBackPressedResetter);
			mHandler.postDelayed(mBackPressedResetter, 5000);
		}
	}

	/**
	 * 用于vv consumption计算的session
	 */
	private VVFeedSession mVVFeedSession;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Each time the window gains focus, the adapter's channel animation is started.
			mPlayerAdapter.startTvChanAnimation();
		}
	}

	/**
	 * Helper function for constructing a starting intent for PlayerActivity, that will correctly setup the {@link PlayerParams}
	 *
     * @param context a Context of the application package starting the next activity
     * @param playerParams a player params to start a player
	 * @return {@link android.content.Intent}
	 */
	public static Intent createIntent(Context context, PlayerParams playerParams) {
        Bundle bundle = new Bundle();
        PlayerBundleHelper.writeBundleData(context, bundle, playerParams);
        // Clears mResolveParamsArray on the caller's own PlayerParams once the bundle is written,
        // so the caller's object is changed by this call.
        playerParams.mResolveParamsArray = null;

		Intent intent = new Intent(context, PlayerActivity.class);
		intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return intent;
	}
}
