/*
 * Builds the main home screen: a horizontally paged set of fragment panels that reopens on the
 * last viewed tab, with an optional two-second splash shown first. onCreate calls initAdapter
 * before initViews, so the adapter exists when initViews binds it to the ViewPager. initViews runs
 * at once, or from a delayed Handler message when the splash is shown. onPause saves the current
 * tab's tag to preferences and initViews reads it back, falling back to a fixed position when no
 * panel matches. Banner clicks arrive in onIntentToPromo, which can move the pager to the promo
 * panel.
 */
package tv.danmaku.bili.activities.mainpager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.SystemEvaluation;
import tv.danmaku.bili.ViewServerHelper;
import tv.danmaku.bili.activities.preferences.SharedPreferencesHelper;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.api.test.TestApi;
import tv.danmaku.bili.fragments.banner.BannerAdapter;
import tv.danmaku.bili.fragments.categorylist.CategoryListFragment;
import tv.danmaku.bili.fragments.categorynav.CategoryNavHomeFragment;
import tv.danmaku.bili.fragments.game.GameListFragment;
import tv.danmaku.bili.fragments.member.MembershipPanelFragment;
import tv.danmaku.bili.fragments.pager.AppFragmentPagerAdapter;
import tv.danmaku.bili.fragments.pager.AppFragmentPagerItem;
import tv.danmaku.bili.fragments.promo.PromoIntentHelper;
import tv.danmaku.bili.fragments.promo2.PromoListFragment;
import tv.danmaku.bili.fragments.timeline.TimelineListFragment;
import tv.danmaku.bili.fragments.timeline.TimelineListLoaderFragment;
import tv.danmaku.bili.utils.DeviceInfoHelper;
import tv.danmaku.bili.widget.compat.PagerStripCompat;

public abstract class MainPagerActivity extends AppMenuFragmentActivity implements BannerAdapter.OnBannerClickListener {
    private static final String TAG = "MainPagerActivity";
    private static final String TAG_LONG = "activities." + TAG;

    /**
     * Fallback page when the saved tag matches no panel; because of the order initAdapter adds
     * factories in, position 1 is the category list panel.
     */
    private static final int PRIMARY_PAGE_POSITION = 1;

    /**
     * The splash is shown only when the manifest channel meta-data equals this value.
     */
    private static final String SPLASH_CHANNEL = "Deprecated_Splash_Flag";
    private static final int MSG_SHOW_SPLASH = 1;

    /**
     * Covers the content while the splash plays; it is detached from its parent once its slide-out
     * animation ends.
     */
    private View mViewSplash;
    private AppFragmentPagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Created only on the splash path and null otherwise, which is why onDestroy checks it.
     */
    private Handler handler;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setLogo(R.drawable.ic_logo);
        // On an exit intent no layout is set and none of the setup below runs.
        if (isIntentToExitApp()) {
            DebugLog.i(TAG, "exit from onCreate");
        } else {

            // Built before either branch because initViews, whether called now or after the
            // splash, binds mAdapter to the pager.
            initAdapter();
            String channel = null;
            // The channel is read only on a fresh launch; when the activity is recreated with
            // saved state the channel stays null, so the splash is skipped.
            if (savedInstanceState == null) {
                try {
                    ApplicationInfo appInfo = getPackageManager()
                            .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    // If the package lookup throws NameNotFoundException, channel stays null and
                    // the normal layout is used.
                    channel = appInfo.metaData.getString("UMENG_CHANNEL");
                } catch (PackageManager.NameNotFoundException ignore) {
                }
            }
            // Calling equals on the constant works even when channel is null.
            if (SPLASH_CHANNEL.equals(channel)) {
                // The action bar stays hidden while the splash is up and is shown again in the
                // handler.
                getSupportActionBar().hide();
                setContentView(R.layout.splash);
                final ViewStub stub = (ViewStub) findViewById(R.id.view_stub);
                mViewSplash = findViewById(R.id.splash);
                handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        switch (msg.what) {
                            case MSG_SHOW_SPLASH: {
                                // Inflating the stub puts the pager layout in place; it fades in
                                // while the splash slides down and away.
                                View view = stub.inflate();
                                Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                                        R.anim.fade_in);
                                view.startAnimation(fadeIn);
                                Animation slideBottomOut = AnimationUtils.loadAnimation(getApplicationContext(),
                                        R.anim.slide_out_to_bottom);
                                slideBottomOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Removing the finished splash view stops it from covering
                                        // the newly inflated pager.
                                        mViewSplash.setVisibility(View.GONE);
                                        ViewGroup vg = (ViewGroup) mViewSplash.getParent();
                                        vg.removeView(mViewSplash);
                                    }
                                });
                                mViewSplash.startAnimation(slideBottomOut);
                                getSupportActionBar().show();
                                // Called only here on the splash path, because the pager view
                                // exists only after the stub has been inflated.
                                initViews();
                                break;
                            }
                        }
                        // Every message is reported as handled, including unknown what codes.
                        return true;
                    }
                });
                // Delay of 2 * 1000 = 2000 ms before the pager replaces the splash.
                handler.sendEmptyMessageDelayed(MSG_SHOW_SPLASH, 2 * 1000);
            } else {
                setContentView(R.layout.bili_fragment_pager_dynamic);
                initViews();
            }

            ViewServerHelper.onCreate(this);
            TestApi.getInstance(this).asyncVisit("enter_index");
        }
    }

    private void initAdapter() {
        FragmentManager fm = getSupportFragmentManager();
        TimelineListLoaderFragment.initFragment(fm);
        // Runs any transaction queued by initFragment now, so it completes before the pager
        // adapter creates its fragments.
        fm.executePendingTransactions();

        mAdapter = new AppFragmentPagerAdapter(getSupportFragmentManager(), this);
        DebugLog.dfmt(TAG, "pageWidth: member:%f, catelist:%f, timeline:%f",
                AppFragmentPagerItem.getPageWidthByResId(this, R.string.config_member_panel_page_width),
                AppFragmentPagerItem.getPageWidthByResId(this, R.string.config_catelist_panel_page_width),
                AppFragmentPagerItem.getPageWidthByResId(this, R.string.config_timeline_panel_page_width));
        // Panel positions follow the order of these calls: member 0, category list 1, category nav
        // 2, then promo and game when they are included, and timeline last, at index 3, 4 or 5.
        mAdapter.addFragmentFactoryWithWidthId(MembershipPanelFragment.getPagerFragmentFactory(),
                R.string.config_member_panel_page_width);
        mAdapter.addFragmentFactoryWithWidthId(CategoryListFragment.getPagerFragmentFactory(),
                R.string.config_catelist_panel_page_width);
        mAdapter.addFragmentFactoryWithWidthId(CategoryNavHomeFragment.getPagerFragmentFactory(),
                R.string.config_catenav_panel_page_width);
        // Low-profile devices get no promo panel, and TV devices get no game panel.
        if (!needHidePromo()) {
            mAdapter.addFragmentFactory(PromoListFragment.getPagerFragmentFactory());
        }
        if (!DeviceInfoHelper.isTv(this)) {
            mAdapter.addFragmentFactory(GameListFragment.getPagerFragmentFactory());
        }
        mAdapter.addFragmentFactoryWithWidthId(TimelineListFragment.getPagerFragmentFactory(),
                R.string.config_timeline_panel_page_width);
    }

    private void initViews() {
        String lastTag = null;
        if (TextUtils.isEmpty(lastTag)) {
            // The stored value defaults to an empty string on first launch.
            lastTag = getActivityPrefencesHelper().optLastPagerTabTag();
        }

        float pageMargin = getResources().getDimension(R.dimen.view_small_margin);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // High-profile devices keep 3 panels on each side alive off-screen; other devices keep 1,
        // which uses less memory.
        mPager.setOffscreenPageLimit(SystemEvaluation.isHighProfileDevice() ? 3 : 1);
        // The dimension is rounded to whole pixels, so 7.5 becomes 8.
        int pageMarginPx = Math.round(pageMargin);
        mPager.setPageMargin(pageMarginPx);

        // Restores the saved tab without animation so the screen opens directly on it.
        setCurrentPagerItemByTag(lastTag, false);

        PagerStripCompat pagerStrip = PagerStripCompat.bind(findViewById(R.id.pager_strip));
        pagerStrip.setup();
        pagerStrip.setViewPager(mPager);

        pagerStrip.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // mPager is null while the splash is pending or after an exit intent, and in that case no
        // tag is saved.
        if (mPager != null) {
            String currentTag = getCurrentPagerItemTag();
            getActivityPrefencesHelper().setLastPagerTabTag(currentTag);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Drops the pending splash message so the handler does not inflate views after the
            // activity is destroyed.
            handler.removeMessages(MSG_SHOW_SPLASH);
        }
        super.onDestroy();
        ViewServerHelper.onDestroy(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewServerHelper.onResume(this);
        // Refreshes the pager adapter each time the screen comes back.
        mAdapter.notifyDataSetChanged();
    }

    private final boolean needHidePromo() {
        return SystemEvaluation.isLowProfileDevice();
    }

    private final void setCurrentPagerItemByTag(String tag, boolean smoothScroll) {
        // A negative index means the tag was not found; an empty tag on first launch therefore
        // lands on PRIMARY_PAGE_POSITION.
        int index = mAdapter.getItemByTag(tag);
        if (index >= 0) {
            mPager.setCurrentItem(index, smoothScroll);
        } else {
            mPager.setCurrentItem(PRIMARY_PAGE_POSITION, smoothScroll);
        }
    }

    private final String getCurrentPagerItemTag() {
        return mAdapter.getItemTag(mPager.getCurrentItem());
    }

    @Override
    public void onIntentToPromo(BiliPromo promo) {
        // If the shared helper handles the promo, nothing else runs; otherwise the type and action
        // decide.
        if (PromoIntentHelper.intentToPromo(this, "banner", promo)) {
            return;
        }
        switch (promo.getType()) {
            case DroidAction:
                switch (promo.getAction()) {
                    case Bangumi:
                        // Scrolls smoothly to the promo panel; when that panel was left out on a
                        // low-profile device and the tag has no index, the pager falls back to
                        // position 1.
                        setCurrentPagerItemByTag(PromoListFragment.getPagerFragmentFactory().getTag(this), true);
                        break;
                    default:
                        DebugLog.wfmt(TAG, "intent to unknown action %d", promo.mType);
                        break;
                }
                break;
            default:
                DebugLog.wfmt(TAG, "intent to unknown promo type %d", promo.mType);
                break;
        }
    }

    @Override
    protected boolean isSearchEnabled() {
        return true;
    }

    /**
     * Subclasses decide whether a given intent asks the app to exit.
     */
    protected abstract boolean isIntentToExitApp(Intent intent);

    /**
     * Checked at the start of onCreate to skip all setup.
     */
    protected abstract boolean isIntentToExitApp();

    /**
     * Returns a new helper on each call; it reads and writes the preferences file named by
     * TAG_LONG.
     */
    public PreferencesHelper getActivityPrefencesHelper() {
        return new PreferencesHelper(this);
    }

    public static final class PreferencesHelper extends SharedPreferencesHelper {
        private static final String PREF_LAST_PAGER_TAB_TAG = "last_pager_tab_tag";

        public PreferencesHelper(Activity activity) {
            super(activity, TAG_LONG);
        }

        public String optLastPagerTabTag() {
            // Returns an empty string when no tab has been saved yet.
            return optString(PREF_LAST_PAGER_TAB_TAG, "");
        }

        public void setLastPagerTabTag(String value) {
            // Called from onPause with the tag of the page currently shown.
            setString(PREF_LAST_PAGER_TAB_TAG, value);
        }
    }
}
