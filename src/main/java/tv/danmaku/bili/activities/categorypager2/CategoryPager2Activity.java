/*
 * Shows a swipeable pager of video lists for one major category: an optional navigation page
 * first, then one list page per child category, or a single list for the category itself when it
 * has no children. An action-bar spinner picks the list order, and changing it rebuilds the
 * adapter with that order and reselects the same page index. The page index is saved per major
 * category id in preferences on pause and restored when the view is set up. Static createIntent
 * helpers build launch intents, routing the live category to a different activity.
 */
package tv.danmaku.bili.activities.categorypager2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Locale;

import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.live.LiveListActivity;
import tv.danmaku.bili.activities.preferences.SharedPreferencesHelper;
import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.api.category.CategoryManager;
import tv.danmaku.bili.api.category.CategoryMeta;
import tv.danmaku.bili.fragments.callbacks.OnNavigateToCategoryListener;
import tv.danmaku.bili.fragments.categorynavlist.CategoryNavListFragment;
import tv.danmaku.bili.fragments.categoryvideolist.CategoryVideoListFragment;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.widget.compat.PagerStripCompat;

public class CategoryPager2Activity extends AppMenuFragmentActivity implements
        OnNavigateToCategoryListener {
    private static final String TAG_LONG = "activities.CategoryPager2Activity";

    /**
     * Stores the last shown pager page per major category id, through SharedPreferencesHelper
     * under the TAG_LONG name.
     */
    public static final class PreferencesHelper extends SharedPreferencesHelper {
        private static final String PREF_LAST_CAT_PAGER_TAB_TAG_FMT1 = "last_cat_pager_tab_tag_%d";

        public PreferencesHelper(Activity activity) {
            super(activity, TAG_LONG);
        }

        /**
         * Locale.US keeps the digits ASCII whatever the device locale, so tid 5 always maps to the
         * key last_cat_pager_tab_tag_5.
         */
        private static final String getKeyForLastCatPagerTabTag(int tid) {
            return String.format(Locale.US, PREF_LAST_CAT_PAGER_TAB_TAG_FMT1, tid);
        }

        /**
         * Returns defVal when nothing is stored for this tid; setupView passes -1 so that
         * selectPage falls back to its default page.
         */
        public int optLastCatPagerTabTag(int tid, int defVal) {
            String key = getKeyForLastCatPagerTabTag(tid);
            return optInteger(key, defVal);
        }

        public void setLastCatPagerTabTag(int tid, int val) {
            String key = getKeyForLastCatPagerTabTag(tid);
            setInteger(key, val);
        }
    }

    private static final String BUNDLE_MAJOR_TID = "major_tid";
    private static final String BUNDLE_TID_LEVEL = "tid_level";

    private int mMajorTid;
    private CategoryMeta mMajorMeta;
    private int mTidLevel;

    private CategoryPager2Adapter mAdapter;
    private ViewPager mPager;
    private PagerStripCompat mPagerStripCompat;

    private Spinner mSpinner;
    private ListOrderSpinnerAdapter mSpinnerAdapter;

    private BiliApi.ListOrder mListOrder = BiliApi.ListOrder.LOCAL_DEFAULT;
    /**
     * Holds -1 when no page is stored; selectPage treats any out-of-range value as a request for
     * the default page.
     */
    private int mSavedPos = -1;

    /**
     * True only when setupNavigateFragment added the navigation page at index 0, which
     * onConfigurationChanged relies on.
     */
    private boolean mHasNavigatePage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bili_fragment_pager_high);

        setupView();
    }

    /**
     * Reads everything from getIntent(), so onNewIntent calls it again after setIntent to rebuild
     * the screen for another category. The same intent becomes the up target, with flags that
     * reuse an existing instance on top without animation.
     */
    private final void setupView() {
        Intent intent = getIntent();
        intent.setFlags(intent.getFlags()
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setAnchorUpIntent(intent);

        // A missing major tid becomes 0 and a missing level 1; mMajorMeta is null when
        // CategoryManager knows no such id, which setupNavigateFragment tolerates.
        mMajorTid = intent.getIntExtra(BUNDLE_MAJOR_TID, 0);
        mMajorMeta = CategoryManager.getCategoryMeta(this, mMajorTid);
        mTidLevel = intent.getIntExtra(BUNDLE_TID_LEVEL, 1);
        mSavedPos = new PreferencesHelper(this).optLastCatPagerTabTag(mMajorTid, -1);

        // 初始化ListOrderSpinner
        mSpinnerAdapter = new ListOrderSpinnerAdapter(this,
                ListOrderSpinnerItem.getListOrderList());

        // Inflated without a parent because it is handed to the action bar as its custom view
        // below.
        mSpinner = (Spinner) getLayoutInflater().inflate(R.layout.bili_view_app_actionbar_spinner, null);
        mSpinner.setAdapter(mSpinnerAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ListOrderSpinnerItem item = (ListOrderSpinnerItem) parent
                        .getItemAtPosition(position);
                if (item != null) {
                    // Skips the rebuild when the order is unchanged, for example when the spinner
                    // reports its first item, LOCAL_DEFAULT, which equals the initial mListOrder.
                    if (mListOrder != item.mListOrder) {
                        mListOrder = item.mListOrder;

                        // The index is read before the adapter is replaced so the same tab can be
                        // reselected once the pages carry the new order.
                        int pos = mPager.getCurrentItem();
                        setupAdapter();
                        selectPage(pos);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mSpinner);

        // 初始化Pager和PagerStrip
        float pgMargin = getResources().getDimension(R.dimen.view_small_margin);

        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to six pages on each side of the current one alive instead of recreating them
        // while swiping.
        mPager.setOffscreenPageLimit(6);
        mPager.setPageMargin(Math.round(pgMargin));

        mPagerStripCompat = PagerStripCompat.bind(findViewById(R.id.pager_strip));
        mPagerStripCompat.setup();

        // The pager needs its adapter before the strip is bound to it and before selectPage checks
        // the page count.
        setupAdapter();

        mPagerStripCompat.setViewPager(mPager);
        mPagerStripCompat.notifyDataSetChanged();

        selectPage(mSavedPos);
    }

    /**
     * Builds a fresh adapter on every call, so the category and list order held in fields at that
     * moment are baked into each page factory. Page order is the navigation page, if any, at index
     * 0, then the children in getChildrenArray order.
     */
    private final void setupAdapter() {
        mAdapter = new CategoryPager2Adapter(getSupportFragmentManager(), this);

        // 添加导航页
        setupNavigateFragment(mMajorMeta);

        // 初始化各子分区列表
        CategoryMeta curCate = CategoryManager.getCategoryMeta(this, mMajorTid);
        ArrayList<CategoryMeta> childCateList = curCate.getChildrenArray();
        if (childCateList.isEmpty()) {
            // 没有子分区时，只显示该分区自身的列表
            mAdapter.addFragmentFactory(CategoryVideoListFragment.getPagerFragmentFactory(
                    (curCate.mTid), mListOrder, mTidLevel));
        } else {
            for (CategoryMeta cateMeta : childCateList) {
                mAdapter.addFragmentFactory(CategoryVideoListFragment.getPagerFragmentFactory(
                        cateMeta.mTid, mListOrder, mTidLevel));
            }
        }

        mPager.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Example: with a navigation page and three children the count is 4; a saved 2 selects page 2,
     * while -1 or 7 selects page 1, the first list after the navigation page. With a single page
     * nothing is selected and the pager stays on its current item.
     */
    private final void selectPage(int pos) {
        if (pos >= 0 && pos < mAdapter.getCount()) {
            mPager.setCurrentItem(pos);
        } else if (mAdapter.getCount() >= 2) {
            mPager.setCurrentItem(1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Falls back to the current tid, so an intent without the extra, or with the same tid,
        // leaves the screen as it is.
        int majorTid = intent.getIntExtra(BUNDLE_MAJOR_TID, mMajorTid);
        if (majorTid != mMajorTid) {
            int tidLevel = intent.getIntExtra(BUNDLE_TID_LEVEL, mTidLevel);
            // Writes the resolved values back because setupView reads only getIntent(); a missing
            // level keeps the current one.
            intent.putExtra(BUNDLE_MAJOR_TID, majorTid);
            intent.putExtra(BUNDLE_TID_LEVEL, tidLevel);
            setIntent(intent);

            // reset everything
            setupView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mHasNavigatePage) {
            // the navigation page width depends on the configuration
            mAdapter.notifyItemChanged(0);
        }
    }

    /**
     * Resets the flag first because setupAdapter calls this on every rebuild and the new category
     * may not need navigation. The page width comes from a config string resource.
     */
    private void setupNavigateFragment(CategoryMeta cateMeta) {
        mHasNavigatePage = false;
        if (cateMeta == null || !cateMeta.mNeedNavigation) {
            return;
        }
        mAdapter.addFragmentFactoryWithWidthId(
                CategoryNavListFragment.getPagerFragmentFactory(cateMeta.mTid),
                R.string.config_category_page_nav_list_page_width);
        mHasNavigatePage = true;
    }

    @Override
    protected void onPause() {
        // Saves the current page on each pause, keyed by the major tid, so setupView can restore
        // it the next time this category is shown.
        new PreferencesHelper(this).setLastCatPagerTabTag(mMajorTid, mPager.getCurrentItem());
        super.onPause();
    }

    /**
     * Scrolls smoothly to the first page whose factory is a CategoryPager2FragmentFactory with the
     * same tid. With no such page, a known category with a positive parent tid is opened in a new
     * screen at level 2; anything else does nothing.
     */
    @Override
    public void onNavigateToCategory(int tid) {
        int n = mAdapter.getCount();
        for (int i = 0; i < n; ++i) {
            AppPagerFragmentFactory factory = mAdapter.getFactory(i);
            if (factory == null || !(factory instanceof CategoryPager2FragmentFactory)) {
                continue;
            }

            CategoryPager2FragmentFactory factory2 = (CategoryPager2FragmentFactory) factory;
            if (tid == factory2.getTid()) {
                mPager.setCurrentItem(i, true);
                return;
            }
        }

        CategoryMeta cm = CategoryManager.getCategoryMeta(this, tid);
        final boolean isMajorTid = (cm != null && cm.mParentTid > 0);
        if (isMajorTid) {
            startActivity(createIntent(this, tid, 2));
        }
    }

    @Override
    protected boolean isSearchEnabled() {
        return true;
    }

    /**
     * Bare intent with no extras; only the public overload calls it, and that overload adds them.
     */
    private static Intent createIntent(Context context) {
        return new Intent(context, CategoryPager2Activity.class);
    }

    public static Intent createIntent(Context context, int tid) {
        return createIntent(context, tid, 1);
    }

    /**
     * Example: a tid equal to T1_LIVE yields a LiveListActivity intent, any other tid one for this
     * activity; both carry major_tid and tid_level extras.
     */
    public static Intent createIntent(Context context, int tid, int level) {
        Bundle extras = new Bundle();
        extras.putInt(BUNDLE_MAJOR_TID, tid);
        extras.putInt(BUNDLE_TID_LEVEL, level);

        Intent i;
        // live category
        if (tid == CategoryManager.T1_LIVE) {
            i = LiveListActivity.createIntent(context);
        } else {
            i = createIntent(context);
        }
        i.putExtras(extras);

        return i;
    }

    /**
     * Resolves tid to its ancestor at level 1 and builds a level-1 intent for it without
     * animation; returns null when CategoryManager finds no such ancestor.
     */
    public static Intent createIntentForUp(Context context, int tid) {
        CategoryMeta cateMajor = CategoryManager.getParentAtLevel(context, tid, 1);
        if (cateMajor == null) {
            return null;
        }

        Intent i = createIntent(context, cateMajor.mTid, 1);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;
    }

    public static void buildParentTask(Context context, TaskStackBuilder tsBuilder, int tid) {
        tsBuilder.addNextIntent(createIntentForUp(context, tid));
    }

    /**
     * Creates a new helper on each call, bound to this activity and TAG_LONG, the same store that
     * setupView reads and onPause writes.
     */
    public PreferencesHelper getActivityPrefencesHelper() {
        return new PreferencesHelper(this);
    }
}
