/*
 * Activity that hosts the live room list fragment, passing on an optional keyword from the
 * launching intent and using that keyword in the title when it is non-empty.
 */
package tv.danmaku.bili.activities.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.org.apache.http.util.TextUtils;

public class LiveListActivity extends AppMenuFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bili_fragment_simple);

		// Only on first creation, because after recreation the fragment manager restores the
		// fragment itself and adding again would stack a second copy.
		if (savedInstanceState == null) {
			String keyword = getIntent().getStringExtra("keyword");
			
			getSupportFragmentManager().beginTransaction()
					.add(R.id.body, LiveListFragment.newInstance(keyword)).commit();
			if (!TextUtils.isEmpty(keyword)) {
				setTitle("“" + keyword + "”相关直播间");
			}
		}
	}

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(),
				LiveListActivity.class);
		return intent;
	}
	/**
	 * The keyword travels as the "keyword" extra, which onCreate reads back and forwards to the
	 * fragment.
	 */
	public static Intent createIntent(Context context, String keyword) {
		Intent intent = new Intent(context.getApplicationContext(),
				LiveListActivity.class);
		intent.putExtra("keyword", keyword);
		return intent;
	}
	
	@Override
	protected boolean isSearchEnabled() {
		return true;
	}

}
