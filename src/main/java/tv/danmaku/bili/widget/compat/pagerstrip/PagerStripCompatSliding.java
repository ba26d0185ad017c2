/*
 * Adapts a PagerSlidingTabStrip to PagerStripCompat: setup applies the app's colours and styling,
 * and setViewPager both remembers the pager and links the strip to it. Page-change listeners are
 * set on the strip rather than on the pager. notifyDataSetChanged reads the stored pager, so
 * setViewPager must have been called before it.
 */
package tv.danmaku.bili.widget.compat.pagerstrip;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;

import tv.danmaku.android.ResourcesHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.widget.compat.PagerStripCompat;

public class PagerStripCompatSliding extends PagerStripCompat {

    private PagerSlidingTabStrip mTabStrip;
    private ViewPager mViewPager;

    public PagerStripCompatSliding(PagerSlidingTabStrip stripView) {
        // The wrapped strip, fixed for the life of this wrapper; every method below acts on it.
        this.mTabStrip = stripView;
    }

    @Override
    public void setup() {
        final Context context = this.mTabStrip.getContext();

        this.mTabStrip.setBackgroundResource(R.color.pager_strip_background);
        this.mTabStrip.setTypeface(null, Typeface.NORMAL);

        // A foreground made from the transparent system colour.
        this.mTabStrip.setForeground(new ColorDrawable(ResourcesHelper.getColor(context, android.R.color.transparent)));

        // The indicator and the underline both use the same colour resource.
        this.mTabStrip.setIndicatorColorResource(R.color.pager_strip_indicator);
        this.mTabStrip.setUnderlineColorResource(R.color.pager_strip_indicator);
        this.mTabStrip.setTabBackground(0);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Kept only so notifyDataSetChanged can reach the pager's adapter.
        this.mViewPager = viewPager;
        this.mTabStrip.setViewPager(viewPager);
    }

    @Override
    public void notifyDataSetChanged() {
        // Throws NullPointerException if setViewPager has not been called, since mViewPager is
        // still null.
        final PagerAdapter pagerAdapter = this.mViewPager.getAdapter();
        if (null != pagerAdapter) {
            pagerAdapter.notifyDataSetChanged();
        }
        // Runs after the adapter has been notified, so the strip refreshes only once the adapter
        // has taken the change.
        this.mTabStrip.notifyDataSetChanged();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Goes to the strip, which was handed the pager in setViewPager, rather than straight to
        // the pager.
        this.mTabStrip.setOnPageChangeListener(listener);
    }
}
