/*
 * Wraps one of two kinds of tab strip behind a common interface, so callers configure it, link it
 * to a ViewPager, refresh it and listen for page changes without knowing which kind they hold. A
 * caller obtains an instance through bind and then uses only the abstract methods, whose effects
 * depend on the chosen subclass.
 */
package tv.danmaku.bili.widget.compat;

import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;

import tv.danmaku.bili.widget.compat.pagerstrip.PagerStripCompatSliding;
import tv.danmaku.bili.widget.compat.pagerstrip.PagerStripCompatSupportV4;

public abstract class PagerStripCompat {

    /**
     * Chooses the implementation by the view's runtime type, checking PagerSlidingTabStrip first;
     * any other view, or null (where both instanceof tests are false), throws
     * IllegalArgumentException.
     */
    public static PagerStripCompat bind(View stripView) {
        PagerStripCompat strip;
        if (stripView instanceof PagerSlidingTabStrip) {
            strip = new PagerStripCompatSliding((PagerSlidingTabStrip) stripView);
        } else if (stripView instanceof PagerTabStrip) {
            strip = new PagerStripCompatSupportV4((PagerTabStrip) stripView);

        } else {
            throw new IllegalArgumentException("expecting PagerSlidingTabStrip or PagerTabStrip");
        }
        return strip;
    }

    /**
     * Protected so that instances come only from subclasses, normally through bind.
     */
    protected PagerStripCompat() {
    }

    public abstract void setup();

    public abstract void setViewPager(ViewPager viewPager);

    public abstract void notifyDataSetChanged();

    public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
