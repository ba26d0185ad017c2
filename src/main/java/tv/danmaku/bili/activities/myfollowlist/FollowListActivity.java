/*
 * Shows the user's follow list screen. The activity sets a simple layout, titles it, and hosts a
 * FollowListListFragment in the body container; createIntent builds the intent that opens it.
 */
package tv.danmaku.bili.activities.myfollowlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;

public class FollowListActivity extends AppMenuFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_fragment_simple);

        setTitle(getString(R.string.author_myfollow_txt));

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the earlier one, and adding it again would stack a second list.
        if (savedInstanceState == null) {
            FollowListListFragment videoListFragment = FollowListListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.body, videoListFragment).commit();
        }
    }

    public static Intent createIntent(Context context) {
        // The bundle stays empty, so the activity takes no arguments.
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, FollowListActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
}
