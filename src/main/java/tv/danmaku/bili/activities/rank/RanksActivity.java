/*
 * Hosts a swipeable pager of ranking lists. The int extra type chooses the pages: TYPEHOT gives
 * three pages for the original, website and bangumi rankings and opens on website. Any other value
 * gives one page per RankCategory and opens on the first. A pager strip bound to the pager shows
 * the page titles.
 */
package tv.danmaku.bili.activities.rank;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.fragments.pager.AppFragmentPagerAdapter;
import tv.danmaku.bili.widget.compat.PagerStripCompat;

public class RanksActivity extends AppMenuFragmentActivity{

    public static final int TYPEHOT = 100;
    public static final int TYPERANKS = 101;

    private static final String BUNDLE_TYPENMAE = "type";


    private AppFragmentPagerAdapter mPagerAdapter;
    private ViewPager mPager;
    
    private int mType;

    private int mCurrentItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_fragment_pager_dynamic);

        // A missing extra reads as 0, which leads to the category branch; use createIntent to set
        // the type.
        mType = getIntent().getIntExtra(BUNDLE_TYPENMAE, 0);

        final Resources res = getResources();

        // Read from a config string and clamped to 0.1 to 1.0, e.g. 1.5 becomes 1.0; text that
        // does not parse leaves the value at 1.0.
        float memberPanelPageWidth = 1.0f;
        try {
            final String dftMemberPanelPageWidth = res.getString(R.string.config_member_panel_page_width, 1, 1);
            memberPanelPageWidth = Float.valueOf(dftMemberPanelPageWidth);
            memberPanelPageWidth = Math.max(0.1f, memberPanelPageWidth);
            memberPanelPageWidth = Math.min(1.0f, memberPanelPageWidth);
        } catch (NumberFormatException e) {
            DebugLog.printStackTrace(e);
        }

        mPagerAdapter = new AppFragmentPagerAdapter(getSupportFragmentManager(), this);
        if (mType == TYPEHOT) {
            setTitle(R.string.rank_hot_title);
            // Index 1 is the website ranking, the second factory added below.
            mCurrentItem = 1;
            mPagerAdapter.addFragmentFactory(RankListFragment.getPagerFragmentFactory(RankListFragment.TOP_ORIGINAL));
            mPagerAdapter.addFragmentFactory(RankListFragment.getPagerFragmentFactory(RankListFragment.TOP_WEBSITE));
            mPagerAdapter.addFragmentFactory(RankListFragment.getPagerFragmentFactory(RankListFragment.TOP_BANGUMI));
        } else {
            setTitle(R.string.rank_ranks_title);
            // Category mode starts on the first tab, in RankCategory order.
            mCurrentItem = 0;
            final ArrayList<RankCategory> list = RankCategory.getCategorys();
            for (RankCategory rc : list){
            	mPagerAdapter.addFragmentFactory(RankListFragment.getPagerFragmentFactoryByCategory(rc));
            }
        }


        // config viewpager layout params
        final float viewMargin = getResources().getDimension(R.dimen.view_small_margin);
        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive, so swiping between nearby
        // tabs does not rebuild them.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageMargin(Math.round(viewMargin));
        // Set after the adapter so that the start index refers to pages that already exist.
        mPager.setCurrentItem(mCurrentItem);

        // config pager strip
        final PagerStripCompat pagerStrip = PagerStripCompat.bind(findViewById(R.id.pager_strip));
        pagerStrip.setup();
        pagerStrip.setViewPager(mPager);
        pagerStrip.notifyDataSetChanged();        
    }

    @Override
    protected boolean isSearchEnabled() {
        return true;
    }

    /**
     * Builds the intent whose type extra onCreate reads; pass TYPEHOT, or TYPERANKS for the
     * category pages.
     */
    public static Intent createIntent(Context context, int type) {
    	
    	Bundle data = new Bundle();
    	data.putInt(BUNDLE_TYPENMAE, type);
    	
        Intent intent = new Intent(context, RanksActivity.class);
        intent.putExtras(data);     
        return intent;
    }

}
