package tv.danmaku.bili.widget;

import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

/**
 * The indicator is itself the pager's page change listener; events it receives are forwarded to
 * the listener given to setOnPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * Bind the indicator to a ViewPager.
	 *
	 * @param view
	 */
	public void setViewPager(ViewPager view);
	/**
	 * Bind the indicator to a ViewPager.
	 *
	 * @param view 
	 * @param initialPosition
	 */
	public void setViewPager(ViewPager view, int initialPosition);
	/**
	 * <p>Set the current page of both the ViewPager and indicator.</p>
	 *
	 * <p>This <strong>must</strong> be used if you need to set the page before
	 * the views are drawn on screen (e.g., default start page).</p>
	 *
	 * @param item
	 */
	public void setCurrentItem(int item);

	/**
	 * Notify the indicator that the pager's data set has changed.
	 */
	public void notifyDataSetChanged();

	/**
	 * Set a page change listener which will receive forwarded events.
	 *
	 * @param listener 
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener);
}
