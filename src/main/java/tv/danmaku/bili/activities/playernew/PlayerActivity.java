/*
 * Hosts the player screen by handing every lifecycle callback and input event to one adapter
 * object built by PlayerAdapterFactory in onCreate. The lifecycle methods dereference
 * mPlayerAdapter without checking it, so it has to be assigned in onCreate before anything else
 * uses it. Key and touch events go to the adapter first and reach the activity's default handling
 * only when the adapter returns false. Leaving the screen needs two back presses within 5000 ms,
 * except when MeizuHelper.isMX2() is true. createIntent packs PlayerParams into the intent extras
 * through PlayerBundleHelper.
 */
package tv.danmaku.bili.activities.playernew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.utils.MeizuHelper;

public class PlayerActivity extends AppActionBarActivity {

    private BasePlayerAdapter mPlayerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory links the whole adapter chain and returns its head, so this one reference
        // receives every callback below.
        mPlayerAdapter = PlayerAdapterFactory.create(this, savedInstanceState);
        mPlayerAdapter.onActivityCreate(savedInstanceState);
    }

    @Override
    protected boolean needTransStatusBar() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPlayerAdapter.onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPlayerAdapter.onActivityResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mPlayerAdapter.onActivityStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mPlayerAdapter.onActivityStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mPlayerAdapter.onActivityDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mPlayerAdapter.onActivitySaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the adapter returns true the event is consumed here, and the activity's default key
        // handling never runs.
        boolean ret = mPlayerAdapter.onKeyDown(keyCode, event);
        if (ret)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = mPlayerAdapter.onKeyUp(keyCode, event);
        if (ret)
            return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = mPlayerAdapter.onTouchEvent(event);
        if (ret)
            return true;
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mPlayerAdapter.onWindowFocusChanged(hasFocus);

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Set by the first back press and cleared by mBackPressedResetter; while it is true, the next
     * back press really leaves the screen.
     */
    public boolean mBackAlreadyPressed = false;
    @Override
    public void onBackPressed() {

        if (MeizuHelper.isMX2()) {
            super.onBackPressed();
            return;
        }

        // Trace: the first press shows the toast, sets the flag and schedules the resetter 5000 ms
        // later. A second press inside that window calls super.onBackPressed(). A press after the
        // window shows the toast again.
        if (mBackAlreadyPressed) {
            super.onBackPressed();
        } else {
            ToastHelper.showToastShort(this, R.string.PreloadingView_press_back_to_exit);
            mBackAlreadyPressed = true;
            // reset the "press back again" state after a while
            if (mPlayerAdapter != null) {
                // Removing any pending resetter before posting keeps at most one reset queued,
                // counted from the latest toast.
                mPlayerAdapter.removeCallbacks(mBackPressedResetter);
                mPlayerAdapter.postDelay(mBackPressedResetter, 5000);
            }
        }
    }

    private Runnable mBackPressedResetter = new Runnable() {
        @Override
        public void run() {
            mBackAlreadyPressed = false;
        }
    };

    public static Intent createIntent(Context context, PlayerParams playerParams) {
        Bundle bundle = new Bundle();
        PlayerBundleHelper.writeBundleData(context, bundle, playerParams);
        // writeBundleData has already passed the array to BundleManager when it was non-null;
        // after this line the caller's object no longer holds the array.
        playerParams.mResolveParamsArray = null;
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }
}
