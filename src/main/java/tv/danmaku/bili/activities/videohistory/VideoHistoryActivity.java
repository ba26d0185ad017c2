/*
 * Hosts the video history screen: the activity puts one VideoHistoryFragment in the body
 * container, and it adjusts the shared app menu so the clear-history action, which the fragment
 * handles, is offered in place of the entry that opens this screen.
 */
package tv.danmaku.bili.activities.videohistory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.app.MenuHelper;

public class VideoHistoryActivity extends AppMenuFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_fragment_simple);
        setTitle(getString(R.string.menu_video_history_list));

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the fragment it already holds, and adding it again would stack a second list.
        if (savedInstanceState == null) {
            final VideoHistoryFragment videoHistoryFragment = VideoHistoryFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.body, videoHistoryFragment).commit();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuHelper.setItemVisible(menu, R.id.menu_video_history_list, false);
        MenuHelper.setItemVisible(menu, R.id.menu_clear_history, true);
        return true;
    }

    @Override
    protected boolean isSearchEnabled() {
        return true;
    }

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, VideoHistoryActivity.class);
        return i;
    }
}
