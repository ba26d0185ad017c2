/*
 * Full-screen preloading screen shown before playback is handed to an external player. It reads
 * PlayerParams from the intent, wraps them in a PlayerContext and drives a
 * Player3rdPreloadingAdapter. The adapter's start, resume and stop follow the activity lifecycle.
 * When the external player returns, the segmented request code moves on to the next segment or
 * finishes, and the simple request code finishes. createIntent(Context, PlayerParams) is how
 * callers launch it.
 */
package tv.danmaku.bili.activities.player3rd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.MainApp;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.umeng.UMeng;

public class Player3rdPreloadingActivity extends AppActionBarActivity {
    public static final String TAG = Player3rdPreloadingActivity.class.getName();
    
    /**
     * The extra key written by createIntent and read back in setupView.
     */
    public static final String BUNDEL_PLAYER_PARAMS = "player_params";
    
    /**
     * The same PlayerContext instance is handed to the adapter, which fills and reads it.
     */
    private PlayerContext            mPlayerParamsHolder = new PlayerContext();
    private Player3rdPreloadingAdapter mPlayer3rdAdapter = new Player3rdPreloadingAdapter();
        
    public Player3rdPreloadingActivity() {
    }
    
    @Override
    protected boolean getRespectOrientationInAndroidManifest() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must be called before setContentView, so the title is removed
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.bili_app_3rd_player);
        
        setupView();
        MainApp.warnIfNetworkMeteredLong(this);
    }
    
    private final void setupView() {      
        mPlayerParamsHolder.mParams = getIntent().getParcelableExtra(BUNDEL_PLAYER_PARAMS);
        // Missing params are reported as an event and the screen closes before the adapter is
        // initialised.
        if (null == mPlayerParamsHolder.mParams) {
            UMeng.feedEvent_NullPlayParam(this, TAG);
            finish();
            return;
        }
        
        // fall back to the first part when no part is set
        if (mPlayerParamsHolder.mParams.mVodStreamToPlay < 0) {
            mPlayerParamsHolder.mParams.mVodStreamToPlay = 0;
        }
        
        mPlayer3rdAdapter.initAdapter(this, mPlayerParamsHolder);  
        // With an empty cid the adapter is initialised but never started, and the screen closes
        // without a transition.
        if (mPlayerParamsHolder.mParams.isEmptyCid()) {
            finish();
            overridePendingTransition(0, 0);
        } else {
            mPlayer3rdAdapter.start();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mPlayer3rdAdapter.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPlayer3rdAdapter.stop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The frame animation starts on focus gain, once the window is showing, rather than in
        // onCreate.
        if (hasFocus) {
            mPlayer3rdAdapter.startTvChanAnimation();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The result code and data are ignored; only the request code decides what happens.
        switch (requestCode) {
        case Player3rdPreloadingAdapter.REQ_CODE__START_3RD_PLAYER_VOD:
            // play the next segment, or leave when there is none
            if (mPlayer3rdAdapter == null || !mPlayer3rdAdapter.startNextSegment()) {
                finish();
                overridePendingTransition(0, 0);
            }
            break;
            
        case Player3rdPreloadingAdapter.REQ_CODE__START_3RD_PLAYER_SIMPLE:
            finish();
            break;
        }
    }
    
    /**
     * Builds only the class target; the public overload adds the params and flags.
     */
    private static Intent createIntent(Context context) {
        return new Intent(context, Player3rdPreloadingActivity.class);
    }

    public static Intent createIntent(Context context, PlayerParams p) {
        Bundle args = new Bundle();
        args.putParcelable(BUNDEL_PLAYER_PARAMS, p);
        Intent intent = createIntent(context);
        intent.putExtras(args);
        // FLAG_ACTIVITY_NO_ANIMATION suppresses the opening transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }
}
