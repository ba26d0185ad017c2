/*
 * Older base activity that forwards pause and resume to UMengHelper and passes menu items the
 * framework leaves unhandled to MainApp.
 */
package tv.danmaku.bili;

import android.app.Activity;
import android.view.MenuItem;

import tv.danmaku.bili.umeng.UMengHelper;

@Deprecated
public class AppActivity extends Activity {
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
