package tv.danmaku.bili;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import tv.danmaku.bili.fragments.pager.AppFragmentPagerAdapter;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.widget.compat.PagerStripCompat;

/**
 * A screen of tabs over a ViewPager: subclasses call addTab for each page in onCreate, then
 * end() once, which shows the pages and binds the tab strip.
 */
public class AppPagerTabActivity extends AppMenuFragmentActivity {

	private AppFragmentPagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private PagerStripCompat mPagerStrip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bili_fragment_pager_dynamic);

		mPagerAdapter = new AppFragmentPagerAdapter(getSupportFragmentManager(), this);
		mPager = (ViewPager) findViewById(R.id.pager);
		final float viewMargin = getResources().getDimension(R.dimen.view_small_margin);
		mPager.setPageMargin(Math.round(viewMargin));

		mPagerStrip = PagerStripCompat.bind(findViewById(R.id.pager_strip));
		mPagerStrip.setup();
	}

	public void addTab(AppPagerFragmentFactory factory) {
		mPagerAdapter.addFragmentFactory(factory);
	}

	/**
	 * Shows the added tabs.
	 */
	public void end() {
		mPager.setAdapter(mPagerAdapter);
		mPagerStrip.setViewPager(mPager);
		mPagerStrip.notifyDataSetChanged();
	}
}
