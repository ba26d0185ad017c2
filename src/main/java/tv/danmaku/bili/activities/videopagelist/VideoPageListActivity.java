/*
 * Shows one video's detail tabs in a swipeable pager or, when started with the auto-start flag and
 * a view URI, acts as a landscape hand-off that loads the page list in the background, passes
 * every page to the player and finishes. The avid comes either from a parcelled BiliVideoData
 * extra or from parsing the intent URI in extractAction. A successful VideoPageListLoaderContext
 * delivered to the event-bus handler is merged into mVideoData. addFragments then puts a BP rank
 * tab before the page list and a related or episode tab after it, each at most once. Share content
 * is rebuilt from mVideoData or switched to the BP message, and mSharingBP records which one is
 * set.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.util.Locale;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.PatternHelper;
import tv.danmaku.android.util.StringHelper;
import tv.danmaku.bili.AppMenuShareFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.UpIntentAnchor;
import tv.danmaku.bili.activities.CDNTestActivity;
import tv.danmaku.bili.activities.feedback.FeedbackActivity;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerSelector;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.topic.episode.EpisodeListFragment;
import tv.danmaku.bili.api.AsyncAddToFavoriteList;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.api.BiliVideoPageDataList;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.app.MenuHelper;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.compat.PagerStripCompat;

public class VideoPageListActivity extends AppMenuShareFragmentActivity {
    /**
     * Intent extra keys: the play.* keys are read only in enterPlayer, while up_intent and
     * video_data are written by createIntent and read in onCreate.
     */
    private static final String BUNDLE_PLAY_AUTO_START = "play.auto.start";
    private static final String BUNDLE_PLAY_DANMAKU_ON = "play.danmaku.on";
    private static final String BUNDLE_PLAY_RESUME_POSITION = "play.resume.position";
    private static final String BUNDLE_PLAY_TITLE = "play.title";
    private static final String BUNDLE_PLAY_QUALITY = "play.quality";
    private static final String BUNDLE_UP_INTENT = "up_intent";
    private static final String BUNDLE_VIDEO_DATA = "video_data";

    private Intent mUpIntent;
    private BiliVideoData mVideoData;
    private BiliVideoPageDataList mPageList;
    private VideoPerspectivePagerAdapter mPagerAdapter;

    private ViewPager mPager;
    private PagerStripCompat mPagerStripCompat;
    /**
     * True while the share controller holds the BP message from setShareContentForBP; both the
     * share menu item and resetShareMode clear it.
     */
    private boolean mSharingBP;
    /**
     * Flags checked by addFragments, so repeated load events never add a second related or episode
     * tab or insert a second BP rank tab.
     */
    private boolean mRelatedFragmentAdded;
    private boolean mBPRankFragmentInserted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // enterPlayer succeeds only for an auto-start intent whose URI yields an avid, and it
        // leaves mVideoData and mPlayerParams filled. No layout is set in this branch because the
        // activity finishes after the background load.
        if (enterPlayer(intent)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // load video data in background thread
            final VideoPageListApiLoader loader = new VideoPageListApiLoader(this, null, null, mVideoData.mAvid);
            new AsyncTask<Void, Void, VideoPageListLoaderContext>() {
            @Override
            protected VideoPageListLoaderContext doInBackground(Void... voids) {
                return loader.loadInBackground();
            }

            @Override
            protected void onPostExecute(VideoPageListLoaderContext loaderContext) {
            if (loaderContext != null && loaderContext.isSucceeded() && loaderContext.mData != null) {
                Assure.checkNotNull(loaderContext);
                Assure.checkNotNull(loaderContext.mData);

                // Pages are handed over only when at least one exists; an empty or failed load
                // just falls through to finish(), so no player is started.
                if (loaderContext.mData.mPageList != null && loaderContext.mData.mPageList.size() > 0) {
                    PlayerParams params = mPlayerParams;
                    int count = loaderContext.mData.mPageList.size();
                    // The array is sized to the page count and slot i gets page i's resolve data,
                    // so a three-page video yields three entries in page order.
                    ResolveParams[] resolveParamsArray = params.obtainResolveParamsArray(count);

                    for (int i = 0; i < loaderContext.mData.mPageList.size(); ++i) {
                        BiliVideoPageData pageData = loaderContext.mData.mPageList.get(i);
                        pageData.mAlreadyPlayed = true;

                        ResolveParams resolveParams = new ResolveParams();
                        resolveParams.mTid = pageData.mTid;
                        resolveParams.mAvid = pageData.mAvid;
                        resolveParams.mPage = pageData.mPage;
                        resolveParams.mFrom = pageData.mFrom;
                        resolveParams.mVid = pageData.mVid_deprecated;
                        resolveParams.mRawVid = pageData.mRawVid;
                        resolveParams.mCid = pageData.mCid;
                        resolveParams.mLink = pageData.mLink;

                        // A title from mVideoData or the play.title extra wins. Only when it is
                        // empty does the first page's title become the player title, because after
                        // that the title is no longer empty for later pages.
                        if (TextUtils.isEmpty(params.mTitle)) {
                            params.mTitle = pageData.mPageTitle;
                        }
                        resolveParams.mHasAlias = pageData.mHasAlias;
                        resolveParamsArray[i] = resolveParams;
                    }
                    PlayerSelector.intentToDefaultPlayer(VideoPageListActivity.this, params);
                }
            }

            // Runs whether or not the player was launched, so this activity never stays on screen
            // in auto-play mode.
            finish();
            }
            }.execute();
        } else {
            setContentView(R.layout.bili_fragment_pager_dynamic);

            mUpIntent = intent.getParcelableExtra(BUNDLE_UP_INTENT);
            mVideoData = intent.getParcelableExtra(BUNDLE_VIDEO_DATA);
            // A parcelled BiliVideoData takes priority and the URI is parsed only without it; an
            // intent that yields neither closes the activity before any view setup.
            if (mVideoData == null &&
                    !extractAction(intent)) {
                this.finish();
                return;
            }

            // From here on mVideoData always carries an avid, e.g. 170001 gives the title
            // av170001.
            setTitle(String.format("av%d", mVideoData.mAvid));
            mPagerAdapter = new VideoPerspectivePagerAdapter(getSupportFragmentManager(), this);
            // The page list starts as the only tab; addFragments may later put the BP rank tab
            // before it and a related or episode tab after it.
            mPagerAdapter.addFragmentFactory(VideoPageListFragment.getPagerFragmentFactory(mVideoData));

            mPager = (ViewPager) findViewById(R.id.pager);
            // Two pages on each side stay alive, which covers every tab when all three exist.
            mPager.setOffscreenPageLimit(2);
            mPager.setPageMargin(0);

            // set adapter before pager strip
            mPager.setAdapter(mPagerAdapter);
            mPager.setFocusable(false);
            mPager.setFocusableInTouchMode(false);

            View view = findViewById(R.id.pager_strip);
            view.setFocusable(false);

            mPagerStripCompat = PagerStripCompat.bind(view);
            mPagerStripCompat.setup();
            mPagerStripCompat.setViewPager(mPager);
            // addFragments calls this again each time it adds a tab, so the strip stays in step
            // with the adapter.
            mPagerStripCompat.notifyDataSetChanged();

        }
    }

    /**
     * Set only by enterPlayer and read by the auto-play callback; it stays null on the pager path.
     */
    private PlayerParams mPlayerParams;

    /**
     * Returns true only when the auto-start extra is true and extractAction parsed an avid. Each
     * optional extra then overrides the preference-based player defaults, but only if the intent
     * contains it.
     */
    private boolean enterPlayer(Intent intent) {
        boolean autoStart = intent.getBooleanExtra(BUNDLE_PLAY_AUTO_START, false);
        if (!autoStart) {
            return false;
        }

        boolean extracted = extractAction(intent);
        if (!extracted) {
            return false;
        }

        mPlayerParams = PlayerStrategy.createParamsFromPreferences(this);

        ResolveParams resolveParams =  mPlayerParams.obtainResolveParams();
        resolveParams.mAvid = mVideoData.mAvid;

        mPlayerParams.mTitle = mVideoData.mTitle;
        mPlayerParams.mLocalOnly = false;

        if (intent.hasExtra(BUNDLE_PLAY_QUALITY)) {
            resolveParams.mExpectedQuality = intent.getIntExtra(BUNDLE_PLAY_QUALITY, 0);
        }

        if (intent.hasExtra(BUNDLE_PLAY_DANMAKU_ON)) {
            // The extra says whether danmaku is on and the field says whether it is hidden, so the
            // value is inverted; the fallback value true means not hidden.
            mPlayerParams.mDanmakuHideByDefault = !intent.getBooleanExtra(BUNDLE_PLAY_DANMAKU_ON, true);
        }

        if (intent.hasExtra(BUNDLE_PLAY_RESUME_POSITION)) {
            mPlayerParams.mResumePosition = intent.getLongExtra(BUNDLE_PLAY_RESUME_POSITION, 0);
        }

        if (intent.hasExtra(BUNDLE_PLAY_TITLE)) {
            mPlayerParams.mTitle = intent.getStringExtra(BUNDLE_PLAY_TITLE);
        }
        return true;
    }


    /**
     * Always replaces mVideoData with a new object, even when parsing fails, and fills only mAvid.
     * Returns true only for an ACTION_VIEW intent with a non-empty scheme and data string.
     */
    private boolean extractAction(Intent intent) {
        mVideoData = new BiliVideoData();
        // abiliav://av00000
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
            String scheme = intent.getScheme();
            String url = intent.getDataString();
            if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(url)) { // empty check
                PatternHelper patternHelper = null;
                if (scheme.equalsIgnoreCase("abiliav") || scheme.equalsIgnoreCase("http")) {
                    patternHelper = new PatternHelper("/av(\\d+)", 2);
                } else if (scheme.equalsIgnoreCase("bilibili")) {
                    patternHelper = new PatternHelper("/video/(\\d+)", 2);
                }
                if (patternHelper != null) {
                    // The open-from-web event is logged before the number is parsed, so it also
                    // counts URIs whose number fails to convert.
                    UMeng.feedEvent_OpenFromH5(this.getApplicationContext(), this.getClass().getName());
                    String avid = patternHelper.getFirstMatchString(url);
                    try {
                        // A digit run too large for an int, such as 3000000000, throws
                        // NumberFormatException and the method returns false.
                        mVideoData.mAvid = Integer.valueOf(avid);
                        return true;
                    } catch (NumberFormatException e) {
                        DebugLog.printStackTrace(e);
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected int getOptionMenuId() {
        return R.menu.video_page_list_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets first chance at every item, and only ids it does not claim reach the
        // checks below.
        boolean handled = true;
        final int itemId = item.getItemId();
        // lazy
        if (item.getItemId() == R.id.menu_share) {
            mSharingBP = false;
            setShareContent(mVideoData);
            setShareIntent(getShareIntent());
        }
        if (!super.onOptionsItemSelected(item)) {
            if (itemId == R.id.menu_add_to_favorite_list) {
                new AsyncAddToFavoriteList(this).execute(mVideoData);
            } else if (itemId == R.id.menu_discuss) {
                Intent intent = FeedbackActivity.createIntent(this, mVideoData.mAvid);
                startActivity(intent);
            } else if (itemId == R.id.menu_download) {
                VideoPageListFragment.notifyStartDownloadMode(getEventBusClient());
                // With BP enabled the rank tab sits at index 0, so the page list is at index 1;
                // otherwise it is at 0.
                mPager.setCurrentItem(mVideoData.mIsAllowBp ? 1 :0, true);
            } else if (itemId == R.id.menu_create_comment) {
                VideoPageListFragment.notifyStartDownloadMode(getEventBusClient());
                mPager.setCurrentItem(1, true);
                // The pager still moves, but the item is reported as unhandled.
                handled = false;
            } else if (itemId == R.id.menu_test) {
                startActivity(CDNTestActivity.createIntent(getApplicationContext(), mVideoData.mAvid));
            } else {
                handled = false;
            }
        }
        return handled;

    }


    /**
     * Uses the cover file when the image loader's disc cache already has it and the cover URL
     * otherwise. The title, a committer-plus-description text, the video link, a summary string,
     * the image and a video link object are then passed to setShareMedia.
     */
    void setShareContent(BiliVideoData video) {
        UMImage umImage;
        File file = ImageLoader.getInstance().getDiscCache().get(video.mPic);
        if (!file.exists()) {
            umImage = new UMImage(this, video.mPic);
        } else {
            umImage = new UMImage(this, file);
        }
        String commiter = getString(R.string.commiter);
        String content = commiter + ": " + video.mAuthor;
        String description = content + "\n" + (video.mDescription);
        String url = "http://www.bilibili.com/video/av" + video.mAvid + "";
        String materialContent = String.format(Locale.US, "%s %s", video.mTitle, content, url);

        UMVideo videoLinker = new UMVideo(url);
        videoLinker.setThumb(umImage);
        videoLinker.setTitle(video.mTitle);
        setShareMedia(video.mTitle, description, url, materialContent, umImage, videoLinker);
    }

    public Intent getShareIntent() {
        return createShareIntent(VideoPageListActivity.this, mVideoData);
    }

    public void resetShareMode() {
        if (mSharingBP) {
            mSharingBP = false;
        }
    }

    /**
     * Counts of ten thousand or more are shown in units of 万 with one decimal: 12345 becomes 1.2万,
     * while 9999 stays 9999. Zero and negative values are returned unchanged.
     */
    String getFormattedNum(int num) {
        if (num > 0) {
            final float base = 10000.0f;
            float value = num / base;
            if (value >= 1.0f) {
                return String.format(Locale.CHINA, "%.1f万", value);
            }
        }
        return String.valueOf(num);
    }

    /**
     * Switches every share target to the BP message. The format string gets the BP count, the
     * played count through getFormattedNum and the title. The same image and link go to the
     * WeChat, Moments, QQ, QZone and Sina objects, the generic share text and a plain-text send
     * intent.
     */
    public void setShareContentForBP(int bpNum) {
        mSharingBP = true;

        File file = ImageLoader.getInstance().getDiscCache().get(mVideoData.mPic);
        UMImage image;
        if (!file.exists()) {
            image = new UMImage(this, mVideoData.mPic);
        } else {
            image = new UMImage(this, file);
        }

        String url = "http://www.bilibili.com/video/av" + mVideoData.mAvid;
        String materialContent = getString(R.string.bp_share_content_fmt,
                bpNum,getFormattedNum(mVideoData.mPlayed), mVideoData.mTitle);


        String shareTitle = getString(R.string.bp_share_title);
        WeiXinShareContent wxMedia = new WeiXinShareContent(image);
        wxMedia.setTargetUrl(url);
        wxMedia.setShareContent(materialContent);
        wxMedia.setTitle(shareTitle);
        mController.setShareMedia(wxMedia); // 设置微信好友分享对象

        CircleShareContent circleMedia = new CircleShareContent(image);
        circleMedia.setTargetUrl(url);
        circleMedia.setShareContent(shareTitle);
        circleMedia.setTitle(materialContent);
        mController.setShareMedia(circleMedia); // 设置微信朋友圈分享对象

        QQShareContent qqShareContent =  new QQShareContent(image);
        qqShareContent.setTargetUrl(url);
        qqShareContent.setTitle(shareTitle);
        qqShareContent.setShareContent(materialContent);
        mController.setShareMedia(qqShareContent);// 设置QQ分享内容

        QZoneShareContent qzone = new QZoneShareContent(image);
        qzone.setTargetUrl(url);
        qzone.setTitle(shareTitle);
        qzone.setShareContent(materialContent);
        mController.setShareMedia(qzone);

        UMVideo umVideo = new UMVideo(url);
        umVideo.setThumb(image);
        umVideo.setTitle(mVideoData.mTitle);
        SinaShareContent sinaShareContent = new SinaShareContent(umVideo);
        sinaShareContent.setTitle(shareTitle);
        sinaShareContent.setShareContent(materialContent);
        mController.setShareMedia(sinaShareContent);

        mController.setShareContent(materialContent + url);
        mController.setShareMedia(image); // 设置分享图片

        // The send intent carries the same text as the controller: the message followed directly
        // by the link.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        intent.putExtra(Intent.EXTRA_TEXT, materialContent + url);
        intent.setType("text/plain");
        setShareIntent(intent);
    }


    public static Intent createShareIntent(android.content.Context context, BiliVideoData videoData) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String subject = String.format(Locale.US, "%s", StringHelper.notNullString(videoData.mTitle));

        String content = String.format(Locale.US, "%s %s: %s %s/video/av%d ", videoData.mTitle,
                context.getString(R.string.commiter), videoData.mAuthor, "http://www.bilibili.com", videoData.mAvid);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        return intent;
    }





    /**
     * Event-bus handler for a finished page-list load; null or failed contexts are ignored, so the
     * pager keeps only its first tab.
     */
    @Subscribe
    public void onVideoPageListLoadFinished(VideoPageListLoaderContext loaderContext) {
        if (loaderContext != null && loaderContext.isSucceeded()) {
            Assure.checkNotNull(loaderContext.mData);

            // UMeng Stats
            UMeng.feedEvent_TidOfAVClick(this, loaderContext.mData.mTid);

            // merge / replace existing info
            mVideoData.mergeDataFrom(loaderContext.mData);

            // update the item list
            mPageList = loaderContext.mData;

            // invalidate option menu
            MenuHelper.invalidateOptionsMenu(this);

            // Every successful load reaches addFragments, and its flags keep tabs from being added
            // twice.
            addFragments();
        }
    }

    /**
     * Reads mPageList, so it is only reached after a successful load has set it.
     */
    private void addFragments() {
        if (mPageList.mIsAllowBp && !mBPRankFragmentInserted) {
            // The rank tab goes in front. Moving to index 1 keeps the page list on screen instead
            // of jumping to the new first tab.
            mPagerAdapter.addFragmentFactory(0, BPRankListFragment.getAppPagerFragmentFactory(mVideoData.mAvid));
            mPagerStripCompat.notifyDataSetChanged();
            if (mPagerAdapter.getCount() > 1) {
                mPager.setCurrentItem(1);
            }
            mBPRankFragmentInserted = true;
            // The listener only logs an event when the rank tab at index 0 becomes selected.
            mPagerStripCompat.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        UMeng.feedEvent_BGMContract_rankListShow(getApplicationContext());
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        if (!mRelatedFragmentAdded) {
            // A positive mSpid selects the episode list for that spid and season; otherwise the
            // related list is built from mMid.
            if(mPageList.mSpid > 0) {
                mPagerAdapter.addFragmentFactory(EpisodeListFragment.getVideoPerspectivePagerFragmentFactory(null, mVideoData.mSpid, mVideoData.mSeasonId));
            } else {
                mPagerAdapter.addFragmentFactory(RelatedVideoListFragment.getFragmentFactory(mVideoData.mMid));
            }
            mPagerStripCompat.notifyDataSetChanged();
            mRelatedFragmentAdded = true;
        }
    }


    public static Intent createActionIntent(Context context, int avid) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse(String.format(Locale.US, "%s://av%d", "abiliav", avid));
        intent.setData(data);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }


    private static Intent createIntent(Context context) {
        return new Intent(context, VideoPageListActivity.class);
    }

    /**
     * When the caller can supply an up intent, it is passed along and later read into mUpIntent.
     */
    public static Intent createIntent(Context context, BiliVideoData videoData) {
        Intent intent = createIntent(context);
        intent.putExtra(BUNDLE_VIDEO_DATA, videoData);
        if (context instanceof UpIntentAnchor) {
            UpIntentAnchor anchor = (UpIntentAnchor)context;
            Intent upIntent = anchor.getAnchorUpIntent();
            intent.putExtra(BUNDLE_UP_INTENT, upIntent);
        }
        return intent;
    }

    /**
     * Only the avid is filled in; every other field keeps the default of a new BiliVideoData.
     */
    public static Intent createIntent(Context context, int avid) {
        BiliVideoData videoData = new BiliVideoData();
        videoData.mAvid = avid;
        return createIntent(context, videoData);
    }
}
