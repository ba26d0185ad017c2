/*
 * Adapts the support-library PagerTabStrip to PagerStripCompat. The strip itself is only styled;
 * the pager passed to setViewPager is merely stored, and both refreshing and page-change listening
 * go through that stored pager. Hence setViewPager has to come before notifyDataSetChanged and
 * setOnPageChangeListener.
 */
package tv.danmaku.bili.widget.compat.pagerstrip;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;

import tv.danmaku.bili.R;
import tv.danmaku.bili.widget.compat.PagerStripCompat;

public class PagerStripCompatSupportV4 extends PagerStripCompat {

    private PagerTabStrip mTabStrip;
    private ViewPager mViewPager;

    public PagerStripCompatSupportV4(PagerTabStrip stripView) {
        this.mTabStrip = stripView;
    }

    @Override
    public void setup() {
        // Draws the underline across the strip's full width, not only under the indicator.
        this.mTabStrip.setDrawFullUnderline(true);
        this.mTabStrip.setTabIndicatorColorResource(R.color.pager_strip_indicator);
        this.mTabStrip.setBackgroundResource(R.color.pager_strip_background);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // The strip is not handed the pager here; only the field is set.
        this.mViewPager = viewPager;
    }

    @Override
    public void notifyDataSetChanged() {
        // Throws NullPointerException if setViewPager has not run yet; with a pager but no adapter
        // it does nothing.
        final PagerAdapter pagerAdapter = this.mViewPager.getAdapter();
        if (null != pagerAdapter) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // If no pager is stored yet, the listener is dropped and not kept for later.
        if (null != this.mViewPager) {
            this.mViewPager.setOnPageChangeListener(listener);
        }
    }
}
