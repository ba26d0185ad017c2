/*
 * Page factory exposing its category tid, letting onNavigateToCategory find pages by tid.
 */
package tv.danmaku.bili.activities.categorypager2;

import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;

public interface CategoryPager2FragmentFactory extends AppPagerFragmentFactory {
    public int getTid();
}
