/*
 * Keeps a share intent and the menu's share action provider together, so the intent reaches the
 * provider whichever of onCreateOptionsMenu and setShareIntent is called first.
 */
package tv.danmaku.bili.app;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import tv.danmaku.bili.R;

public class ShareActionProviderHelper {
    private ShareActionProvider mShareActionProvider;
    private Intent              mShareIntent;
    
    public final boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem shareItem = menu.findItem(R.id.menu_share);
        if (shareItem != null) {
            mShareActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
            if (mShareIntent != null) {
                mShareActionProvider.setShareIntent(mShareIntent);
            }
        }
        
        // The provider field outlives the call, so if a later menu lacks the share item, the
        // earlier provider is kept and this still returns true.
        return mShareActionProvider != null;
    }
    
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        if (shareItem != null) {
            // The share item is enabled only when both a provider and an intent are present.
            shareItem.setEnabled(mShareActionProvider != null && mShareIntent != null);
        }
    }

    public final void setShareIntent(Intent shareIntent) {
        // The intent is stored even when there is no provider yet, so that onCreateOptionsMenu can
        // hand it over later.
        mShareIntent = shareIntent;
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
}
