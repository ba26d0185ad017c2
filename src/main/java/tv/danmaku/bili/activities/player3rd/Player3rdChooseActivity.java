/*
 * Intermediate activity that receives a player intent in EXTRA_INTENT and opens the system
 * activity picker for a generic flv video intent. When the picker returns, it starts the carried
 * intent and finishes. The picker's choice and result code are not read; the carried intent is
 * launched after any result. createPlayerChooser builds the intent that opens this activity with
 * the player intent attached.
 */
package tv.danmaku.bili.activities.player3rd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;

public class Player3rdChooseActivity extends AppActionBarActivity {
    public static final String TAG = Player3rdChooseActivity.class.getName();
    private Intent mRealIntent;

    private static final int REQ_CODE__PICK_VIDEO_PLAYER = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Parcelable realIntent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        // Without a carried intent there is nothing to launch, so the activity closes at once.
        if (null == realIntent || !(realIntent instanceof Parcelable)) {
            finish();
            return;
        }
        
        // The cast assumes the extra is an Intent, as createPlayerChooser puts it.
        mRealIntent = (Intent)realIntent;
        // placeholder video intent, only used to list the installed players
        Intent fakeIntent = new Intent(Intent.ACTION_VIEW);
        fakeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The http data and video/flv type decide which installed apps the picker lists.
        fakeIntent.setDataAndType(Uri.parse("http://media.example/video.flv"), "video/flv");
        Intent playerChooser =  new Intent(Intent.ACTION_PICK_ACTIVITY);
        playerChooser.putExtra(Intent.EXTRA_INTENT, fakeIntent);
        playerChooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.pref_key_choose_3rd_player));
        startActivityForResult(playerChooser, REQ_CODE__PICK_VIDEO_PLAYER);
    }
    
    @Override
    protected void onRestart() {
        // Finishes whenever the activity comes back after being stopped, so it never stays on
        // screen by itself.
        super.onRestart();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.v(TAG, "chooser destroied");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
      
        // Any result for this request launches the carried intent, even a cancelled pick. The
        // activity finishes for every request code.
        if (REQ_CODE__PICK_VIDEO_PLAYER == requestCode) {
            if (null != mRealIntent) {
                startActivity(mRealIntent);
            }
        } 
        
        finish();
    }
    
    public static Intent createPlayerChooser(Context context, Intent playerIntent) {
        Intent chooser =  new Intent(context, Player3rdChooseActivity.class);
        chooser.putExtra(Intent.EXTRA_INTENT, playerIntent);
        return chooser;
    }
}
