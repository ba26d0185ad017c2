/*
 * Fragment pager adapter for the category pager, adding nothing to AppFragmentPagerAdapter beyond
 * its constructor.
 */
package tv.danmaku.bili.activities.categorypager2;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import tv.danmaku.bili.fragments.pager.AppFragmentPagerAdapter;

public class CategoryPager2Adapter extends AppFragmentPagerAdapter {
    public CategoryPager2Adapter(FragmentManager fm, Context context) {
        super(fm, context);
    }
}
