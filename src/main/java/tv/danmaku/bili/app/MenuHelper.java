/*
 * Static helpers that change an options menu only when the item or activity exists and the API
 * level allows it.
 */
package tv.danmaku.bili.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import tv.danmaku.android.BuildHelper;

public class MenuHelper {
    public static void setItemVisible(Menu menu, int id, boolean visible) {
        // findItem returns null when the menu has no item with this id, and then nothing is
        // changed.
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }
    
    /**
     * The result is true only on API 14 or later, after the item is expanded; on older levels
     * nothing happens and false comes back.
     */
    @TargetApi(14)
    public static boolean expandActionView(MenuItem item) {
        boolean isNeedRefresh = false;
        if (BuildHelper.isApi14_IceCreamSandwichOrLater()) {
            item.expandActionView();
            isNeedRefresh = true;
        }
        
        return isNeedRefresh;
    }
    
    @TargetApi(11)
    public static void invalidateOptionsMenu(Activity activity) {
        // A null activity is ignored, and a FragmentActivity goes through the support call at any
        // API level, while a plain Activity below API 11 is left as is.
        if (activity != null) {
            if (activity instanceof FragmentActivity) {
                FragmentActivity fragAct = (FragmentActivity)activity;
                fragAct.supportInvalidateOptionsMenu();
            } else {
                if (BuildHelper.isApi11_HoneyCombOrLater()) {
                    activity.invalidateOptionsMenu();
                }
            }
        }
    }

}
