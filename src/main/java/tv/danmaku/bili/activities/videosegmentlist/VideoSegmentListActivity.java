/*
 * Hosts the segment list screen. On first creation it reads the PlayerParams parcelable from the
 * launching Intent under BUNDEL_PLAYER_PARAMS and adds a VideoSegmentListFragment built from it
 * into R.id.body. The createIntent overloads build that Intent, and the second one puts the params
 * into its extras under the same key.
 */
package tv.danmaku.bili.activities.videosegmentlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerParams;

public class VideoSegmentListActivity extends AppMenuFragmentActivity {
	public static final String TAG = VideoSegmentListActivity.class.getName();
	/**
	 * Key for the Intent extra. The fragment keeps an equal string as the key for its own
	 * arguments Bundle.
	 */
	public static final String BUNDEL_PLAYER_PARAMS = "player_params";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bili_fragment_simple);

		// On recreation the fragment manager restores the fragment that was already added, so
		// adding it again would place a second copy in R.id.body.
		if (savedInstanceState == null) {
			PlayerParams params = getIntent().getParcelableExtra(BUNDEL_PLAYER_PARAMS);
			VideoSegmentListFragment videoSegmentList = VideoSegmentListFragment.newInstance(params);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.body, videoSegmentList).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public static Intent createIntent(Context context) {
		Intent intent = null;
		intent = new Intent(context, VideoSegmentListActivity.class);
		return intent;
	}

	public static Intent createIntent(Context context, PlayerParams playerParams) {
		Bundle b = new Bundle();
		b.putParcelable(BUNDEL_PLAYER_PARAMS, playerParams);
		Intent intent = createIntent(context);
		intent.putExtras(b);
		return intent;
	}
}
