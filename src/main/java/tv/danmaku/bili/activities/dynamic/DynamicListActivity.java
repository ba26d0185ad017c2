/*
 * Hosts the dynamic list screen: onCreate sets a simple body layout and places one
 * DynamicListFragment into R.id.body, and createIntent builds the launch intent with an empty
 * extras bundle.
 */
package tv.danmaku.bili.activities.dynamic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;

public class DynamicListActivity extends AppMenuFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bili_fragment_simple);
		setTitle(getString(R.string.menu_dynamic));

		// On recreation the fragment manager restores the earlier fragment itself, so adding
		// another here would stack a second copy.
		if (savedInstanceState == null) {
			DynamicListFragment f = DynamicListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.body, f).commit();
		}
	}

	public static Intent createIntent(Context context) {
		Bundle args = new Bundle();
		Intent intent = new Intent(context, DynamicListActivity.class);
		intent.putExtras(args);
		return intent;
	}

	@Override
	protected boolean isSearchEnabled() {
		return true;
	}
}
