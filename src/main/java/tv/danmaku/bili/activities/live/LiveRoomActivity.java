/*
 * Shows one live room. The room comes either from a view-intent URL containing /live/<digits>.html
 * or from a parcelled BiliLiveVideoData extra, and onCreate fills the header views from it. On
 * resume a LiveRoomApiLoder keyed by the room id fetches full details, and onLoadSucceed then
 * swaps in the loaded object and renders the description, viewer count and clickable tags. Two
 * AsyncTasks handle following the author: LoadInfoTask checks the user's attention list for mMid,
 * and FollowTask adds or removes the follow according to the follow button's tag. The share menu
 * builds UMeng share media plus a plain-text ACTION_SEND intent.
 */
package tv.danmaku.bili.activities.live;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.StringHelper;
import tv.danmaku.bili.AppMenuShareFragmentActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.MWebActivity;
import tv.danmaku.bili.activities.author.AuthorVideoListActivity;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerSelector;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.api.BiliFriendApi;
import tv.danmaku.bili.api.BiliLiveVideoData;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.FastBlur;

public class LiveRoomActivity extends AppMenuShareFragmentActivity implements
        LoaderManager.LoaderCallbacks<LiveDataLoaderContext> {

    /**
     * Intent extra key under which createIntent stores the Parcelable BiliLiveVideoData.
     */
    static final String EXTRA_ROOM_DATA = "extra_room_data";
    /**
     * Holds the partial data from the intent until onLoadSucceed replaces the whole object with
     * the loaded one. It is set to null in onDestroy.
     */
    private BiliLiveVideoData mLiveData;

    private ImageView mCover;
    private TextView mTitle, mAuthor, mDesc, mTags;
    private TextView mOnline;
    private View mTagsDivider;
    private Button mAddFollow;
    private ImageView mAvatar;

    /**
     * True from startLoader until onLoadFinished or onPause. It stops onResume from restarting a
     * loader that is still running.
     */
    private boolean mIsLoading;
    /**
     * Counts failed attempts in the current load round and is reset to 0 each time onResume starts
     * a new round.
     */
    private int mTryTimes;
    /**
     * The author's member id, copied from mLiveData at creation and again on load success. The
     * avatar click and both follow tasks use it.
     */
    private int mMid;

    /**
     * These are the values kept in mAddFollow's tag. UNFOLLOW means a tap will follow the author,
     * and ALREADYFOLLOW means a tap will unfollow.
     */
    private static final int UNFOLLOW = 0;
    private static final int ALREADYFOLLOW = 1;
    
    /**
     * mSchedule is filled only by a successful detail load, so a null schedule means loading has
     * not finished and a toast is shown. Only status "LIVE" opens the player, and any other status
     * shows a different toast.
     */
    View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mAvatar) {
                Intent intent = AuthorVideoListActivity.createIntent(
                        getApplicationContext(), mMid, mLiveData.mAuthor);
                startActivity(intent);
            } else if (v.getId() == R.id.play) {
                if (mLiveData.mSchedule == null) {
                    ToastHelper.showToastShort(getApplicationContext(),
                            "不要急...还没加载完...");
                } else if ("LIVE".equals(mLiveData.mSchedule.mStatus)) {
                    openPlayer();
                } else {
                    ToastHelper.showToastShort(getApplicationContext(),
                            "呃，播主消失ing...");
                }
            }
        }
    };
    
    View.OnClickListener mFollowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A button with no tag defaults to 0 (UNFOLLOW), so the tap sends a follow request.
            // The tag is still unset if LoadInfoTask has not finished or found no match in a
            // non-empty list.
            Integer tag = (Integer) v.getTag();
            if (tag == null)
                tag = 0;
            new FollowTask().execute(tag);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_app_live_room);

        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            mLiveData = new BiliLiveVideoData();
            // For example, a URL ending "/live/1029.html" yields room id 1029. A URL without this
            // pattern is opened in the web activity instead.
            Pattern url_pattern = Pattern.compile("/live/(\\d+)\\.html");
            Matcher matcher = url_pattern.matcher(intent.getDataString());
            if (!matcher.find()) {
                redirectToWeb(intent.getDataString());
                // finish() does not end onCreate, so this return is needed. Without it the room id
                // stays 0 and the check below throws.
                return;
            }
            UMeng.feedEvent_OpenFromH5(this.getApplicationContext(),
                    this.getClass().getName());
            mLiveData.mRoomId = Integer.parseInt(matcher.group(1));
        } else {
            mLiveData = getIntent().getParcelableExtra(EXTRA_ROOM_DATA);
        }

        // Both the URL branch and createIntent(int) fill mRoomId, and it is the loader id. An id
        // of 0 is rejected here with IllegalArgumentException.
        if (mLiveData.mRoomId == 0) {
            throw new IllegalArgumentException("The room id is 0!");
        }

        if (!TextUtils.isEmpty(mLiveData.mAuthor)) {
            setTitle(mLiveData.mAuthor + "的直播间");
        }

        mMid=mLiveData.mMid;
        mCover = (ImageView) findViewById(R.id.image);
        mTitle = (TextView) findViewById(R.id.title);
        mAuthor = (TextView) findViewById(R.id.author);
        mDesc = (TextView) findViewById(R.id.description);
        mTags = (TextView) findViewById(R.id.tags);
        mTagsDivider = findViewById(R.id.tags_divider);
        mOnline = (TextView) findViewById(R.id.info_online);
        findViewById(R.id.play).setOnClickListener(mClick);
        
        mAddFollow = (Button) findViewById(R.id.add_to_attention);
        mAvatar = (ImageView) findViewById(R.id.avatar);

        // Shows title, author, cover and avatar from whatever the intent carried, before the full
        // details arrive.
        setupViews();
    }

    private void redirectToWeb(String url) {
        Intent intent = MWebActivity.createIntent(
                this.getApplicationContext(), url);
        this.startActivity(intent);
        finish();
    }

    private void openPlayer() {
        // The params start from the user's player preferences. The resolve fields are then
        // overridden with the schedule's aid and cid, page 0, and source "live". This is reached
        // only after the play click has checked that mSchedule is non-null.
        PlayerParams params = PlayerStrategy.createParamsFromPreferences(this);
        ResolveParams resolveParams = params.obtainResolveParams();
        BiliLiveVideoData.Schedule s = mLiveData.mSchedule;
        resolveParams.mAvid = s.mAid;
        resolveParams.mPage = 0;
        resolveParams.mFrom = "live";
        resolveParams.mCid = String.valueOf(s.mCid);
        resolveParams.mHasAlias = false;
        params.mTitle = mLiveData.mAuthor + "的直播间: " + s.mTitle;
        PlayerSelector.intentToPlayer(this, params);
        UMeng.feedEvent_LivePlay(getApplicationContext());
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }
    
    @Override 
    protected void onResume() {
        super.onResume();
        // Details are reloaded only when they have not arrived yet and no load is running, so
        // returning after a success does not fetch again. LoadInfoTask runs on every resume, so
        // the follow state is refreshed each time.
        if (mLiveData.mSchedule == null && !mIsLoading) {
            mTryTimes = 0;
            startLoader(); 
        }
        //load follow info
        new LoadInfoTask().execute();
    }

    private void startLoader() {
        // restartLoader discards any existing loader with this id, so each retry builds a new
        // loader instead of receiving the earlier failed result again.
        getSupportLoaderManager().restartLoader(mLiveData.mRoomId, null, this);
        mIsLoading = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Destroying the loader on pause drops its pending result. Clearing mIsLoading lets the
        // next onResume start a fresh round with mTryTimes reset to 0.
        if (mIsLoading) {
            getSupportLoaderManager().destroyLoader(mLiveData.mRoomId);
            mIsLoading = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLiveData = null;
    }

    public static Intent createIntent(Context context,
            BiliLiveVideoData liveData) {
        Intent intent = new Intent(context.getApplicationContext(),
                LiveRoomActivity.class);
        intent.putExtra(EXTRA_ROOM_DATA, liveData);
        return intent;
    }

    public static Intent createIntent(Context context, int room_id) {
        BiliLiveVideoData liveData = new BiliLiveVideoData();
        liveData.mRoomId = room_id;
        return createIntent(context, liveData);
    }

    @Override
    public Loader<LiveDataLoaderContext> onCreateLoader(int id, Bundle args) {
        // id is the room id given to restartLoader, and args is always null here.
        return new LiveRoomApiLoder(getApplicationContext(), id, args, null);
    }

    @Override
    public void onLoadFinished(Loader<LiveDataLoaderContext> loader,
            LiveDataLoaderContext result) {
        // Clearing the flag first lets startLoader below set it again for a retry.
        mIsLoading = false;
        Assure.checkNotNull(result);
        if (result.isSucceeded()) {
            onLoadSucceed(result.mData);
        } else if (result.mResult == AbsDataLoaderContext.LoaderResult.NeedRetry && ++mTryTimes < 3) {
            startLoader();
        } else {
            onLoadFailed();
        }
    }

    void onLoadFailed() {
        // The follow button is disabled because the author data needed for following may be
        // missing.
        mDesc.setText(R.string.not_available_livedata);
        mTags.setText(R.string.not_available_livedata);
        mAddFollow.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_share:
            // Share content and the share intent are rebuilt from the current mLiveData each time
            // the share item is chosen, so they reflect loaded details when available.
            setShareContent(mLiveData);
            setShareIntent(createShareIntent(this, mLiveData));
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem add = menu
                .add(Menu.NONE, R.id.menu_share, Menu.NONE, R.string.menu_share);
        add.setIcon(R.drawable.ica_light_ic_action_share);
        MenuItemCompat.setShowAsAction(add, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }
    
    void setShareContent(BiliLiveVideoData video) {
        UMImage umImage;
        // A cover already in the image loader's disc cache is shared as a local file; otherwise
        // the UMImage is built from the cover URL.
        File file = ImageLoader.getInstance().getDiscCache().get(video.mPic);
        if (!file.exists()) {
            umImage = new UMImage(this, video.mPic);
        } else {
            umImage = new UMImage(this, file);
        }
        
        String up = video.mAuthor;
        String title = up + "正在直播：\n" + video.mTitle;
        String url = "http://live.bilibili.com/live/" + video.mRoomId + ".html";
        String weixinTitle = String.format(Locale.US, "%s正在#bilibili生放送#直播：%s", up, video.mTitle, url);
        String weiboTitle = "[bilibili生放送]" + video.mTitle;
        UMVideo umVideo = new UMVideo(url);
        umVideo.setThumb(umImage);
        umVideo.setTitle(weiboTitle);
        setShareMedia(weiboTitle, title, url, weixinTitle, umImage,umVideo);
    }

    /**
     * Builds a plain-text ACTION_SEND intent whose subject and text carry the room title, author
     * and a link built from the room id. notNullString guards the title in the subject only.
     */
    static Intent createShareIntent(Context context, BiliLiveVideoData videoData) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String url = "http://live.bilibili.com";
        String sharedTitle = String.format(Locale.US, "[bilibili生放送]-%s",
                StringHelper.notNullString(videoData.mTitle));
        String sharedText = String.format(Locale.US,
                "%s正在#bilibili生放送#直播：%s，一起来围观吧！%s/live/%d.html",
                videoData.mAuthor, videoData.mTitle, url, videoData.mRoomId);
        intent.putExtra(Intent.EXTRA_SUBJECT, sharedTitle);
        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
        intent.setType("text/plain");
        return intent;
    }
    
    void onLoadSucceed(BiliLiveVideoData result) {
        Assure.checkNotNull(result);
        // The loaded object replaces the intent's data entirely, so every later read, including
        // sharing and openPlayer, uses server values.
        mLiveData = result;
        mMid=mLiveData.mMid;
        mAddFollow.setEnabled(true);
        
        setTitle(mLiveData.mAuthor + "的直播间");
        // setupViews runs again so the title, cover and avatar use the loaded values; it also
        // re-attaches the click listeners.
        setupViews();


        if (!TextUtils.isEmpty(mLiveData.mDescription)) {
            mDesc.setText(Html
                    .fromHtml(mLiveData.mDescription));
            // LinkMovementMethod makes links in the HTML description respond to taps; without it
            // they render but do nothing.
            mDesc.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mDesc.setText(R.string.no_description);
        }
        // A successful load is expected to include mSchedule, which this line and the play button
        // rely on.
        mOnline.setText("正在围观: " + mLiveData.mSchedule.mOnline);

        // With no tags, both the tag line and its divider are hidden, and the method returns
        // early.
        if (mLiveData.mTags == null || mLiveData.mTags.length == 0) {
            mTags.setVisibility(View.GONE);
            mTagsDivider.setVisibility(View.GONE);
            return;
        }
        // Each tag name gets a LiveTagSpan over exactly its own characters, with ",  " between
        // names. For tags "a" and "bc" the text is "a,  bc", with spans over [0,1) and [4,6).
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int i = 0; i < mLiveData.mTags.length; i++) {
            BiliLiveVideoData.Tag tag = mLiveData.mTags[i];
            ssb.append(tag.mName);
            ssb.setSpan(new LiveTagSpan(tag), ssb.length()
                    - tag.mName.length(), ssb.length(),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (i < mLiveData.mTags.length - 1) {
                ssb.append(",  ");
            }
        }
        mTags.setText(ssb);
        // Lets the TextView pass taps to the clickable spans set above.
        mTags.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Called from both onCreate and onLoadSucceed, so it must cope with the partial intent data:
     * the cover and avatar are loaded only when their URLs are non-empty.
     */
    private void setupViews() {
        mTitle.setText(mLiveData.mTitle);
        mAuthor.setText(mLiveData.mAuthor);
        
        if (!TextUtils.isEmpty(mLiveData.mPic)) {
            ImageLoader.getInstance().loadImage(mLiveData.mPic,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri,
                                View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                View view, Bitmap loadedImage) {
                            try {
                                // The cover is shown blurred with radius 5; if blurring throws,
                                // the unblurred bitmap is shown instead.
                                Bitmap bm = FastBlur.doBlur(loadedImage, 5,
                                        false);
                                mCover.setImageBitmap(bm);
                            } catch (Exception e) {
                                Log.w(null, "Blur image failed...", e);
                                mCover.setImageBitmap(loadedImage);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                View view) {
                        }
                    });
        }
        if (!TextUtils.isEmpty(mLiveData.mFace))
            ImageLoader.getInstance().displayImage(mLiveData.mFace, mAvatar,
                    DefaultDisplayImageOptions.getDefaultOptions_Avatar());
        mAvatar.setOnClickListener(mClick);
        mAddFollow.setOnClickListener(mFollowClick);
    }

    @Override
    public void onLoaderReset(Loader<LiveDataLoaderContext> loader) {
    }
    
    
    
    private class FollowTask extends
            AsyncTask<Integer, Void, Boolean> {
        /**
         * ex is set only for BiliApiException. Other failures leave it null, and onPostExecute
         * then shows a generic error toast.
         */
        BiliApiException ex;
        int opt;
        @Override
        protected Boolean doInBackground(Integer... params) {
            // The tag value read in mFollowClick picks the call: UNFOLLOW adds the follow, and any
            // other value deletes it.
            opt = params[0];
            try {
                if (opt==UNFOLLOW) {
                    BiliFriendApi.add(getApplicationContext(), mMid);
                } else {
                    BiliFriendApi.delete(getApplicationContext(), mMid);
                }
                return Boolean.TRUE;
            } catch (IOException e) {
                DebugLog.printStackTrace(e);
            } catch (HttpException e) {
                DebugLog.printStackTrace(e);
            } catch (BiliApiException e) {
                DebugLog.printStackTrace(e);
                ex = e;
            } catch (JSONException e) {
                DebugLog.printStackTrace(e);
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Results are ignored once the activity is finishing or the task was cancelled, so no
            // views are touched after that.
            if (isFinishing() || isCancelled()) {
                return;
            }
            if (result) {
                ToastHelper.showToastShort(
                        getApplicationContext(),
                        opt == UNFOLLOW ? R.string.author_add_follow_succeeded
                                : R.string.author_del_follow_succeeded);
                // The tag and label flip, so the next tap does the opposite operation.
                mAddFollow.setTag(opt==UNFOLLOW?ALREADYFOLLOW:UNFOLLOW);
                mAddFollow
                        .setText(opt==UNFOLLOW ? R.string.author_alreay_follow : R.string.author_add_follow);
            } else if (ex != null) {
                // Code -101 sends the user to the login screen; any other API code is shown in a
                // formatted error toast.
                if (ex.mCode == -101) {
                    startActivity(LoginActivity
                            .createIntent(LiveRoomActivity.this));
                    ToastHelper.showToastShort(getApplicationContext(),
                            R.string.login_pls);
                } else {
                    ToastHelper.showToastShort(
                            getApplicationContext(),
                            getString(R.string.BiliApi_Error_fmtd, ex.mCode));
                }
            } else {
                ToastHelper.showToastShort(getApplicationContext(),
                        R.string.BiliApiUserInfo_failed_unknown_error);
            }
        }
    }
    
    private class LoadInfoTask extends
            AsyncTask<Void, Void, BLAMyInfo> {

        @Override
        protected BLAMyInfo doInBackground(Void... params) {
            BLAMyInfo aid = null;
            try {
                BLAClient client = BLAClient.defaultClient(getApplicationContext());
                // On a BiliApiException aid stays null, and onPostExecute returns without changing
                // the button.
                aid = client.callMyInfo();
            } catch (BiliApiException e) {
                DebugLog.printStackTrace(e);
            }
            return aid;
        }

        @Override
        protected void onPostExecute(BLAMyInfo result) {
            if (isFinishing() || isCancelled() || result == null) {
                return;
            }
            ArrayList<Integer> fids = result.mAttentions;
            // Only a matching id marks the author as followed. An empty list sets UNFOLLOW, while
            // a non-empty list without a match leaves the tag as it was.
            if (!fids.isEmpty()) {
                for (Integer fid : fids) {
                    // fid is unboxed to int here, so ids are compared by value.
                    if (fid == mMid) {
                        mAddFollow.setText(R.string.author_alreay_follow);
                        mAddFollow.setTag(ALREADYFOLLOW);
                        break;
                    }
                }
            } else {
                mAddFollow.setTag(UNFOLLOW);
            }
        }

    }

}
