/*
 * Shows a topic's episodes as swipeable pages: one page per season, then a final page for episodes
 * that have no season. onCreate first wires the pager and its strip to an empty adapter. It then
 * reads the spid, and sometimes the name, from either a VIEW deep link or the extras set by
 * createIntent, and starts the loader. The listener's success callback fills the adapter from the
 * loaded seasons and refreshes the strip. The title comes from the name extra in onStart and is
 * replaced by the loaded topic title once data arrives.
 */
package tv.danmaku.bili.activities.topic.pager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.PatternHelper;
import tv.danmaku.bili.AppMenuFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.topic.TopicSeasonListLoaderContext;
import tv.danmaku.bili.activities.topic.TopicSeasonListLoaderLauncher;
import tv.danmaku.bili.activities.topic.episode.EpisodeListFragment;
import tv.danmaku.bili.api.BiliTopicData;
import tv.danmaku.bili.api.BiliTopicSeason;
import tv.danmaku.bili.api.BiliTopicSeasonList;
import tv.danmaku.bili.fragments.pager.AppFragmentPagerAdapter;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.compat.PagerStripCompat;

public class TopicSeasonPagerActivity extends AppMenuFragmentActivity {
    
    private AppFragmentPagerAdapter mPagerAdapter;
    private ViewPager mPager;
    private PagerStripCompat mPagerStripCompat;
    private TopicSeasonListLoaderLauncher mLoaderLauncher;
    
    private int mSpid;
    private String mSpName;
    
    public static final String BUNDLE_SPNAME = "spname";
    public static final String BUNDLE_SPID = "spid";
    public static final int TOPIC_LOADER_ID = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_fragment_pager_dynamic);
        
        mPagerAdapter = new AppFragmentPagerAdapter(getSupportFragmentManager(), this);
        
        // pager strip
        float viewMargin = getResources().getDimension(R.dimen.view_small_margin);
        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current one alive, so neighbouring season
        // lists are not rebuilt on every swipe.
        mPager.setOffscreenPageLimit(2);
        mPager.setPageMargin(Math.round(viewMargin));
        mPager.setAdapter(mPagerAdapter);

        mPagerStripCompat = PagerStripCompat.bind(findViewById(R.id.pager_strip));
        mPagerStripCompat.setup();
        mPagerStripCompat.setViewPager(mPager);
        // The adapter is still empty at this point; the strip is refreshed again after the loaded
        // seasons are added.
        mPagerStripCompat.notifyDataSetChanged();

        // root data
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri = intent.getData();
        // There are two launch paths: a VIEW intent with a link carries only the spid in its path,
        // while any other intent is read for the name and spid extras.
        if (Intent.ACTION_VIEW.equals(action) && uri != null) {
            // NOTE[uri] bilibili://splist/<spid>
            String scheme = uri.getScheme();
            if ("bilibili".equalsIgnoreCase(scheme)) {
                UMeng.feedEvent_OpenFromH5(getApplicationContext(), getClass().getName());

                String uriString = uri.toString();
                PatternHelper ph = new PatternHelper("/splist/(\\d+)", 2);
                // For a link such as ".../splist/123", the digits after /splist/ give spid 123;
                // mSpName is never set on this path and stays null.
                mSpid = ph.getFirstMatchInt(uriString, 0);
            }
        } else {
            mSpName = intent.getStringExtra(BUNDLE_SPNAME);
            mSpid = intent.getIntExtra(BUNDLE_SPID, 0);
        }

        // Loading needs at least one identifier; a link without usable digits, or extras with spid
        // 0 and no name, closes the activity with a toast showing the intent.
        if (mSpid == 0 && TextUtils.isEmpty(mSpName)) {
            ToastHelper.showToastLong(this.getApplicationContext(), "Incorrect intent! " + getIntent().toUri(0));
            this.finish();
        } else {
            mLoaderLauncher = new TopicSeasonListLoaderLauncher(this, mTopicSeasonListLoaderLauncherListener,
                    TOPIC_LOADER_ID, mSpid, mSpName);
            // Results arrive through mTopicSeasonListLoaderLauncherListener, which builds the
            // pages.
            mLoaderLauncher.startLoad(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A name is only known here when the activity was started with the name extra; for links
        // the title is set after loading.
        if (!TextUtils.isEmpty(mSpName)) {
            setTitle(mSpName);
        }
    }

    private static Intent createIntent(Context context) {
        final Intent intent = new Intent(context, TopicSeasonPagerActivity.class);
        return intent;
    }

    /**
     * Builds the non-link launch intent; supplying both name and spid lets the activity show its
     * title before loading finishes.
     */
    public static Intent createIntent(Context context, String spname, int spid) {
        final Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_SPNAME, spname);
        bundle.putInt(BUNDLE_SPID, spid);

        final Intent intent = createIntent(context);
        intent.putExtras(bundle);

        return intent;
    }

    @Override
    protected boolean isSearchEnabled() {
        return true;
    }
    
    private TopicSeasonListLoaderLauncher.LauncherListener mTopicSeasonListLoaderLauncherListener = new TopicSeasonListLoaderLauncher.LauncherListener() {
        
        @Override
        public boolean onRetry(Context context, Loader<TopicSeasonListLoaderContext> loader,
                TopicSeasonListLoaderContext loaderContext, int tryCounter) {
            return true;
        }
        
        @Override
        public void notifyFailedToLoadeData(Context context, Loader<TopicSeasonListLoaderContext> loader,
                TopicSeasonListLoaderContext loaderContext) {
            if (loaderContext != null) {
                BiliTopicSeasonList data = loaderContext.mData;
            }
        }
        
        @Override
        public void notifySucceededToLoadData(Context context, TopicSeasonListLoaderContext loaderContext) {
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mData);

            BiliTopicSeasonList data = loaderContext.mData;
            final BiliTopicData topic = data.mTopicData;
            
            // The loaded topic overrides both identifiers that came from the intent.
            mSpid = topic.mSpid;
            //标题
            mSpName = topic.mTitle;
            TopicSeasonPagerActivity.this.setTitle(mSpName);

            // 排序季度
            data.sort(context);
            
            //分季度
            boolean isFirst = true;
            // Seasons are sorted just above, so pages follow the sorted order. Each page number is
            // the adapter count plus one, so on an empty adapter three seasons get pages 1, 2 and
            // 3 with second arguments 10000, 20000 and 30000; only the first season is marked
            // first.
            for (BiliTopicSeason s : data.mList) {
                final int page = mPagerAdapter.getCount() + 1;
                final Bundle bundle = EpisodeListFragment.obtainArgs(page, page * 10000, topic, s, isFirst);
                isFirst = false;
                mPagerAdapter.addFragmentFactory(EpisodeListFragment.getMainPagerFragmentFactory(bundle, topic, s));
            }
            
            //未分季度
            final int page = data.mList.size() + 1;
            // The page after the last season, for example page 4 after three seasons, takes a null
            // season; it is marked first only when the topic has no seasons at all.
            final Bundle bundle = EpisodeListFragment.obtainArgs(page, page * 10000, topic, null, isFirst);
            mPagerAdapter.addFragmentFactory(EpisodeListFragment.getMainPagerFragmentFactory(bundle, topic, null));
            
            // Tells the strip about the added pages so their tabs appear.
            mPagerStripCompat.notifyDataSetChanged();
        }
    };
}
