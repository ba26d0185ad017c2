/*
 * Extends the action-bar base with an options menu inflated from an overridable resource, trimmed
 * by camera availability and package name, plus a search item that opens the search screen.
 */
package tv.danmaku.bili;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import tv.danmaku.android.SystemFeatureHelper;
import tv.danmaku.bili.activities.search.SearchActivity;

public class AppMenuFragmentActivity extends AppActionBarActivity {
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(getOptionMenuId(), menu);
		// The scan item is dropped on devices reporting no camera.
		if (!SystemFeatureHelper.hasCamara(this)) 
			menu.removeItem(R.id.menu_scan);		

		setupActionSearchView(menu);
		
		String CHANNEL_BILIXL = "tv.danmaku.bilixl";
		// The share item is removed only when the package name equals this value, ignoring case.
		if (menu != null && CHANNEL_BILIXL.equalsIgnoreCase(getPackageName())) {
			menu.removeItem(R.id.menu_share);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When nothing earlier consumed the item, the search item starts the search screen, yet
		// false is still returned.
		if (super.onOptionsItemSelected(item))
			return true;
		else {
			if (item.getItemId() == R.id.menu_search) { 
				Intent intent = SearchActivity.createIntent(this);
				startActivity(intent);
			}
			
			return false;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean setupActionSearchView(Menu menu) {
		boolean isSearchShown = false;
		// When search is disabled the item keeps its inflated visibility; only the enabled path
		// forces it visible.
		if (!isSearchEnabled())
			isSearchShown = false;
		else {
			MenuItem actionSearch = menu.findItem(R.id.menu_search);
			if (actionSearch != null) {
				actionSearch.setVisible(true);
			}
			
			isSearchShown = true;
		}
		
		return isSearchShown;
	}
	
	protected int getOptionMenuId() {
		return R.menu.app_menu;
	}
	
	protected boolean isSearchEnabled() {
		return false;
	}
}
