package tv.danmaku.bili;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import tv.danmaku.bili.umeng.UMengHelper;

/**
 * Base of the settings screens: a PreferenceActivity with the app's analytics hooks, the up
 * button and the app-wide menu items.
 */
public class AppPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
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
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item) ? true : MainApp.onAppOptionsItemSelected(this, item);
	}
}
