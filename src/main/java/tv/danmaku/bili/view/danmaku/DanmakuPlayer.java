/*
 * Plays danmaku (overlay comments) by adding one animated CommentView per comment to a root
 * ViewGroup. initView must run first: it stores the root view, sizes the viewport and creates the
 * Handler. start takes a DanmakuDocument and ticker and launches a Timer whose FireDanmakuTask
 * posts fireDanmaku to the UI thread every DANMAKU_PERIOD ms. fireDanmaku pulls live and archived
 * comments near the ticker time, filters them, then reuses recycled views, adds them and starts
 * their animations against the shared DanmakuLayout. Finished views come back through
 * handleMessage and return to the recycler; start, seek and clear reset the layout, active set and
 * duplicate map together.
 */
package tv.danmaku.bili.view.danmaku;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.ResourcesHelper;
import tv.danmaku.android.TypeFaceHelper;
import tv.danmaku.android.WindowManagerHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;
import tv.danmaku.bili.view.danmaku.comment.CommentView;
import tv.danmaku.bili.view.danmaku.comment.CommentViewRecycler;

public final class DanmakuPlayer extends AbsLiveDanmakuPlayer implements Handler.Callback, IDanmakuPlayer {

    private static final String TAG = "DanmakuPlayer";

    /**
     * Viewport size in pixels, set by setViewPortSize and passed to each comment's getView so it
     * can position itself.
     */
    private int mViewPortWidth = 0;
    private int mViewPortHeight = 0;

    /**
     * Largest measured size a comment view may have and keep its shadow under hardware
     * acceleration; derived from the viewport minus the padding constants.
     */
    private int mMaxHWDanmakuWidth = 0;
    private int mMaxHWDanmakuHeight = 0;
    /**
     * Archive fetch window around the ticker time in ms: each fire looks 1000 ms back and 50 ms
     * ahead, and the timer fires every 100 ms, so an item stays in the window for roughly ten
     * fires.
     */
    public static final long DANMAKU_FETCH_RANGE_RIGHT = 50;
    public static final long DANMAKU_PERIOD = 100;
    public static final long DANMAKU_FETCH_RANGE_LEFT = 1000;

    private static final int HW_WIDTH_PADDING = 64;
    private static final int HW_HEIGHT_PADDING = 64;

    /**
     * 是否开启强制弹幕层 GPU Rendering
     */
    private boolean mForceGpuRender = false;

    /**
     * Shared placement state for running animations; views register through startDanmakuAnimation
     * and leave via remove or removeTakedOffComments.
     */
    private DanmakuLayout mDanmakuLayout = new DanmakuLayout();
    private CommentViewRecycler mCommentViewRecycler = new CommentViewRecycler();

    private ViewGroup mRootView;
    private DanmakuDocument mDanmakuDocument;

    @Override
    public void initView(ViewGroup rootView, int renderingType) {
        Context context = rootView.getContext();
        mRootView = rootView;

        // The viewport starts as the full display size; a later setViewPortSize call replaces it.
        Display display = WindowManagerHelper.getDefaultDisplay(context);
        if (display != null) {
            setViewPortSize(display.getWidth(), display.getHeight());
        }

        // The weak reference is the one handed to every CommentView, so views hold the handler
        // without a strong reference to it.
        mHandler = new Handler(this);
        mWeakHandler = new WeakReference<Handler>(mHandler);

        // Installs the wall-clock ticker so mAnimationTicker is non-null before start supplies the
        // real one.
        setAnimationTicker(null);

        DanmakuConfig.init(context);
    }

    /**
     * Timer task that moves the per-tick work onto the Handler's thread; the player is held weakly
     * so a running Timer does not keep it alive.
     */
    public static final class FireDanmakuTask extends TimerTask {

        WeakReference<DanmakuPlayer> mWeakDanmakuView;

        public FireDanmakuTask(DanmakuPlayer danmakuView) {
            mWeakDanmakuView = new WeakReference<DanmakuPlayer>(danmakuView);
        }

        private Runnable mRunOnUIThread = new Runnable() {

            @Override
            public void run() {
                DanmakuPlayer view = mWeakDanmakuView.get();
                if (view != null) {
                    view.fireDanmaku();
                }
            }
        };


        @Override
        public void run() {
            // Cancels itself once the player is collected or release has nulled the handler, so
            // the Timer thread stops doing work.
            DanmakuPlayer view = mWeakDanmakuView.get();
            if (view == null) {
                this.cancel();
                return;
            }

            Handler handler = view.mHandler;
            if (handler == null) {
                cancel();
                return;
            }

            // Removing a pending copy before posting keeps at most one fireDanmaku queued even if
            // the UI thread falls behind the 100 ms schedule.
            handler.removeCallbacks(mRunOnUIThread);
            handler.postAtFrontOfQueue(mRunOnUIThread);
        }
    }

    @Override
    public void start(PlayerParams params, DanmakuDocument document, DanmakuAnimationTicker ticker, int mid) {
        // A null document leaves the player idle: no timer starts and no ticker is installed.
        if (document == null) {
            return;
        }
        Context context = mRootView.getContext();

        mPlayerParams = params;

        // 弹幕默认描边宽度
        DanmakuConfig.sDanmakuStrokenWidthScaled = DanmakuConfig.sDanmakuStrokenWidth * params.mDanmakuStorkeWidthScaling;

        // A negative limit from the params means use the resource value, which itself falls back
        // to -1 when the resource is missing; the limit is copied here, so later MAX_ON_SCREEN
        // changes apply on the next start.
        mDanmakuMaxOnScreen = params.mDanmakuMaxOnScreen;
        if (mDanmakuMaxOnScreen < 0) {
            mDanmakuMaxOnScreen = ResourcesHelper.getInteger(context, R.integer.config_danmaku_max_danmaku_on_screen, -1);
        }
        mForceGpuRender = params.mDanmakuForceGpuRender;

        DebugLog.ifmt(TAG, "= danmaku limit     : %d", mDanmakuMaxOnScreen);
        DebugLog.ifmt(TAG, "= danmaku gpu render: %d", mForceGpuRender ? 1 : 0);

        if (mPlayerParams.mDanmakuDisableDanmakuTtf) {
            mDanmakuFont = null;
            DebugLog.i(TAG, "use system font");
        } else {
            mDanmakuFont = TypeFaceHelper.createFromAsset(mRootView.getContext(), "fonts/danmaku.ttf");
            if (mDanmakuFont != null) {
                DebugLog.i(TAG, "load font danmaku.ttf");
            } else {
                DebugLog.w(TAG, "failed to load font danmaku.ttf");
            }
        }

        // The document must be set before the timer starts, because fireDanmaku reads it without a
        // null check.
        mDanmakuDocument = document;

        startLiveSocketClientIfNeeded(params, this, mid);

        // Resetting to 0 ensures the first positive tick is never skipped as a repeat.
        mLastFetchPosition = 0;
        mPaused = false;

        mDanmakuLayout.clear();
        mActiveDanmakuSet.clear();
        mDisplayedItems.clear();

        // The ticker is dereferenced right away, so start requires a non-null ticker; the ticker's
        // offset time is what fireDanmaku treats as the playback position.
        setAnimationTicker(ticker);
        ticker.startTicker();

        startTimer();
    }

    @Override
    public void stop() {
        // GONE both hides the layer and makes fireDanmaku return early; removed children are not
        // handed to the recycler.
        pauseLiveSocketClient();
        mRootView.setVisibility(View.GONE);
        mRootView.removeAllViews();
        mStopped = true;
        stopTimer();
    }

    @Override
    public void release() {
        // Nulling mHandler after stopping the timer makes any FireDanmakuTask still scheduled
        // cancel itself and makes handleMessage ignore late messages.
        releaseLiveSocketClient();
        clear();
        stopTimer();
        mCommentViewRecycler.clear();
        if (mHandler != null) {
            mHandler = null;
        }
    }

    @Override
    public void show() {
        mRootView.setVisibility(View.VISIBLE);

    }

    @Override
    public void hide() {
        mRootView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isShowing() {
        return mRootView.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void pause() {
        mPaused = true;
        stopTimer();

        pauseLiveSocketClient();

        // Every child is cast to CommentView, so the root view must contain only comment views.
        int childCount = mRootView.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            CommentView view = (CommentView) mRootView.getChildAt(i);
            view.pauseAnimation();
        }

    }


    @Override
    public void resume() {
        mPaused = false;
        resumeLiveSocketClient();

        // The timer restarts only when a document has been set, since fireDanmaku reads the
        // document on every tick.
        if (mDanmakuDocument != null) {
            startTimer();
        }

        int childCount = mRootView.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            CommentView view = (CommentView) mRootView.getChildAt(i);
            view.resumeAnimation();
        }
    }

    private Timer mTimer;

    private void startTimer() {
        // Cancelling first guarantees a single Timer; with delay 0 the first fire is posted
        // immediately.
        stopTimer();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new FireDanmakuTask(this), 0, DANMAKU_PERIOD);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void seek(long fromMills, long toMills) {
        // Only bookkeeping is reset; views already on screen stay in the root view and keep
        // animating until they finish.
        mDanmakuLayout.clear();
        mActiveDanmakuSet.clear();
        mDisplayedItems.clear();
    }

    @Override
    public void clear() {

        if (mDanmakuLayout != null) {
            mDanmakuLayout.clear();
        }

        if (mActiveDanmakuSet != null) {
            mActiveDanmakuSet.clear();
        }

        if (mDisplayedItems != null) {
            mDisplayedItems.clear();
        }

        // Children are removed one at a time from index 0 until none remain, clearing each
        // animation first; these views do not go to the recycler.
        while (mRootView.getChildCount() > 0) {
            View v = mRootView.getChildAt(0);
            if (v != null) {
                v.clearAnimation();
                mRootView.removeView(v);
            }
        }
    }

    @TargetApi(11)
    private final void setupHardwareAccelerate(CommentView view) {
        if (BuildHelper.isApi11_HoneyCombOrLater()) {
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            // 超出硬件加速尺寸范围的弹幕去掉阴影
            if (((width <= 0 || width > mMaxHWDanmakuWidth) || (height <= 0 || height > mMaxHWDanmakuHeight))
                    && view.isHardwareAccelerated()) {
                view.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
            }
        }
    }

    /**
     * 返回当前激活的弹幕项（在屏幕上显示的)
     */
    @Override
    public ArrayList<CommentItem> getCurrentActivedItems() {
        ArrayList<CommentItem> actives = new ArrayList<CommentItem>();

        if (mDanmakuDocument != null && !mDanmakuDocument.isEmpty()) {
            // The window is wider than fireDanmaku's: with a 3000 ms fly duration and tick 10000,
            // left is max(0, 10000 - max(3000, 4000) - 2000) = 4000 and right is 10000 + 50 * 20 =
            // 11000.
            long tick = mAnimationTicker.currentOffsetTickMillis();
            long flyDuration = (long) (DanmakuConfig.sFlyDuration
                    * (mPlayerParams != null ? mPlayerParams.mDanmakuDurationFactor : 1.0f));

            long fetchLeft = Math.max(0, tick - Math.max(flyDuration, DANMAKU_FETCH_RANGE_LEFT * 4) - 2000);
            long fetchRight = tick + DANMAKU_FETCH_RANGE_RIGHT * 20;
            Collection<Collection<CommentItem>> res = mDanmakuDocument.peekArchiveComments(fetchLeft, fetchRight);
            for (Collection<CommentItem> r : res) {
                for (CommentItem item : r) {
                    if (!isBlocked(item)) {
                        actives.add(item);
                    }
                }
            }
            // Live comments are added after the archived ones only while the live socket is
            // connected, and without the block filter.
            if (isLive()) {
                mDanmakuDocument.copyLiveCommentsTo(actives);
            }
        }

        return actives;
    }

    /**
     * Reads mPlayerParams directly, so it needs params from start; guest blocking is applied only
     * in fireDanmaku, not here.
     */
    public boolean isBlocked(CommentItem item) {
        boolean blockColorful = mPlayerParams.mDanmakuBlockColorful;
        if (blockColorful && item.isColorful()) {
            return true;
        }

        boolean blockTop = mPlayerParams.mDanmakuBlockTop;
        boolean blockToLeft = mPlayerParams.mDanmakuBlockToLeft;
        boolean blockToRight = mPlayerParams.mDanmakuBlockToRight;
        boolean blockBottom = mPlayerParams.mDanmakuBlockBottom;

        int type = item.getCommentType();

        if ((blockTop && type == DanmakuConfig.COMMENT_TYPE_TOP) || (blockBottom && type == DanmakuConfig.COMMENT_TYPE_BOTTOM)
                || (blockToRight && type == DanmakuConfig.COMMENT_TYPE_FLY_TO_RIGHT)
                || (blockToLeft && type == DanmakuConfig.COMMENT_TYPE_FLY_TO_LEFT)
                || mPlayerParams.mDanmakuBlockUserIds.contains(item.mPublisherId)) {
            return true;
        }
        return false;
    }

    /**
     * Ticker time of the last fire, so a tick that has not advanced does no work.
     */
    private long mLastFetchPosition;
    private Handler mHandler;
    private WeakReference<Handler> mWeakHandler;
    private Typeface mDanmakuFont;
    private boolean mPaused;
    private long mTotalDanmakuFired;
    private long mTotalTimeFired;
    private boolean mStopped;

    /**
     * Runs on the Handler's thread for each timer fire; reads every block option from
     * mPlayerParams on each call, so setDanmakuOption changes take effect on the next fire.
     */
    final void fireDanmaku() {

        if (mAnimationTicker == null) {
            return;
        }

        long tick = mAnimationTicker.currentOffsetTickMillis();

        // A paused or not yet started ticker reports the same or a non-positive time, which skips
        // the whole fire.
        if (tick == mLastFetchPosition || tick <= 0) {
            return;
        }

        mLastFetchPosition = tick;
        // For tick 5000 the archive window is 4000 to 5050; the start is clamped at 0 near the
        // beginning of playback.
        long start = tick - DANMAKU_FETCH_RANGE_LEFT;
        long end = tick + DANMAKU_FETCH_RANGE_RIGHT;

        start = Math.max(0, start);

        // Views whose time has passed leave the layout before new ones are placed, freeing their
        // space.
        mDanmakuLayout.removeTakedOffComments((int) tick);

        // The three lists are reused on every fire, so they are cleared before refilling.
        mAllDanmakuClips.clear();
        mLiveDanmakuClips.clear();
        mLiveDanmakus.clear();
        mDanmakuDocument.popLiveComments(mLiveDanmakus, 2);
        if (!mLiveDanmakus.isEmpty()) {
            for (CommentItem item : mLiveDanmakus) {
                // Live comments are stamped with the current tick so they play now and expire
                // measured from this moment.
                item.mTimeMilli = tick;
            }

            mLiveDanmakuClips.add(mLiveDanmakus);

            mAllDanmakuClips.add(mLiveDanmakuClips);
        }

        Collection<Collection<CommentItem>> curr = mDanmakuDocument.peekArchiveComments(start, end);
        if (curr != null) {
            mAllDanmakuClips.add(curr);
        }

        // Returning here while the layer is hidden also skips pruning the active set; it is pruned
        // on the next visible fire.
        if (mAllDanmakuClips.isEmpty() || mRootView.getVisibility() != View.VISIBLE) {
            return;
        }

        // Drops items whose play time plus duration is already behind the tick, so an item can
        // later be shown again if the timeline returns to it.
        removeExpiredComments(tick);

        int total = 0;
        int scroll = 0;
        int updated = 0;
        int recyclerMiss = 0;

        boolean blockTop = mPlayerParams.mDanmakuBlockTop;
        boolean blockToLeft = mPlayerParams.mDanmakuBlockToLeft;
        boolean blockToRight = mPlayerParams.mDanmakuBlockToRight;
        boolean blockBottom = mPlayerParams.mDanmakuBlockBottom;
        boolean blockGuest = mPlayerParams.mDanmakuBlockGuest;
        boolean blockColorful = mPlayerParams.mDanmakuBlockColorful;

        boolean duplicateMerging = mPlayerParams.mDanmakuDuplicateMerging;
        // The duplicate map is pruned by the same expiry rule, so identical text is suppressed
        // only while an earlier copy is still playing.
        if (duplicateMerging) {
            removeExpiredComments(tick, mDisplayedItems);
        }

        forloop: for (Collection<Collection<CommentItem>> commentList : mAllDanmakuClips) {
            for (Collection<CommentItem> cmts : commentList) {
                for (CommentItem info : cmts) {
                    if (blockColorful && info.isColorful()) {
                        continue;
                    }

                    if (mPlayerParams.mDanmakuBlockUserIds.contains(info.mPublisherId)) {
                        continue;
                    }

                    if (blockGuest && info.isGuestItem())
                        continue;

                    // Each limit check is made per item against the live child count, so views
                    // added earlier in this same fire count toward the limit.
                    int childCount = mRootView.getChildCount();

                    /*
                     * 类型 7 的弹幕可以超出上限，最多到上限的两倍
                     */
                    int type = info.getCommentType();
                    // With the default limit of 40, a 40th child stops all non-absolute comments,
                    // while absolute comments continue until 80 children.
                    if (DanmakuConfig.COMMENT_TYPE_ABSOLUTE != type && childCount >= mDanmakuMaxOnScreen) {
                        break forloop;
                    }

                    if (childCount >= mDanmakuMaxOnScreen * 2) {
                        break forloop;
                    }

                    switch (type) {
                        case DanmakuConfig.COMMENT_TYPE_FLY_TO_LEFT:
                            // The counter is raised before the active-set check, so left-flying
                            // items already on screen also use up the three left-flying slots
                            // allowed per fire.
                            if (blockToLeft || scroll > 2)
                                continue;
                            scroll++;
                            break;
                        case DanmakuConfig.COMMENT_TYPE_FLY_TO_RIGHT:
                            if (blockToRight)
                                continue;
                            break;
                        case DanmakuConfig.COMMENT_TYPE_TOP:
                            if (blockTop)
                                continue;
                            break;
                        case DanmakuConfig.COMMENT_TYPE_BOTTOM:
                            if (blockBottom)
                                continue;
                            break;
                        default:
                            break;
                    }

                    // An archived item stays in the fetch window for about ten fires; this set
                    // keeps it from being added again on each of them.
                    if (mActiveDanmakuSet.contains(info)) {
                        updated++;
                        continue;
                    }

                    if (duplicateMerging) {
                        // Keys are comment text, so only the first of several identical texts gets
                        // a view.
                        if (mDisplayedItems.containsKey(info.mText)) {
                            continue;
                        }
                        mDisplayedItems.put(info.mText, info);
                    }

                    // A view of the same comment type is reused when the recycler has one; getView
                    // receives the reclaimed view or null.
                    CommentView view = mCommentViewRecycler.reclaimView(info.getCommentType());
                    if (view == null) {
                        recyclerMiss++;
                    }
                    view = info.getView(this, mRootView, mViewPortWidth, mViewPortHeight, view);
                    // handleMessage expects COMMENT_FINISHED messages carrying the CommentView as
                    // obj.
                    view.mWeakHandler = mWeakHandler;
                    view.setId(info.mDanmakuId);
                    view.setDmkMatrix(mDmkMatrix);

                    if (mDanmakuFont != null) {
                        view.setTypeface(mDanmakuFont);
                    }
                    // Bold is applied on top of the current typeface, so it combines with the
                    // custom font set just before.
                    if (mPlayerParams.mDanmakuTextStyleBold) {
                        view.setTypeface(view.getTypeface(), Typeface.BOLD);
                    }

                    mActiveDanmakuSet.add(info);

                    // Measuring before setupHardwareAccelerate is required because that method
                    // decides from the measured size; the animation starts only after the view is
                    // attached and configured.
                    view.measureUnspecified();
                    mRootView.addView(view);
                    setupHardwareAccelerate(view);
                    view.startDanmakuAnimation(mDanmakuLayout, mAnimationTicker);

                    mTotalDanmakuFired++;
                    total++;
                }
            }
        }

        // Runs once after every fire that passed the visibility check, including fires that hit
        // the on-screen limit.
        mCommentViewRecycler.pruneScrapViews();
    }

    /**
     * 将过期的，当前不会再显示的弹幕从@link #mActiveDanmakuSet 中移除
     * 
     * @param tick
     */
    private final void removeExpiredComments(long tick) {
        Iterator<CommentItem> it = mActiveDanmakuSet.iterator();
        while (it.hasNext()) {
            CommentItem item = it.next();
            long timeToPlay = item.mTimeMilli;
            // An item at 3000 ms with a 4000 ms duration stays through tick 7000 and is removed at
            // 7001; a negative play time is always removed.
            if (timeToPlay >= 0 && timeToPlay + item.getDuration() >= tick) {
                continue;
            }
            it.remove();
        }
    }

    private final void removeExpiredComments(long tick, HashMap<String, CommentItem> map) {
        Iterator<Map.Entry<String, CommentItem>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CommentItem> entry = it.next();
            CommentItem item = entry.getValue();
            long timeToPlay = item.mTimeMilli;
            if (timeToPlay >= 0 && timeToPlay + item.getDuration() >= tick) {
                continue;
            }
            it.remove();
        }
    }

    /**
     * Upper bound on child views for normal comments; absolute comments may go up to twice this
     * value.
     */
    public int mDanmakuMaxOnScreen = 40;

    public PlayerParams mPlayerParams;

    @Override
    public void setViewPortSize(int width, int height) {
        // The matrix is shared with every new comment view through setDmkMatrix in fireDanmaku.
        mDmkMatrix = DanmakuMeasure.createMatrixCenterInside(width, height);

        mViewPortWidth = width;
        mViewPortHeight = height;

        // For a 1280x720 viewport the shadow limit is 1216x656; max keeps it at 0 for viewports
        // smaller than the padding.
        mMaxHWDanmakuWidth = Math.max(0, mViewPortWidth - HW_WIDTH_PADDING);
        mMaxHWDanmakuHeight = Math.max(0, mViewPortHeight - HW_HEIGHT_PADDING);

        mDanmakuLayout.setViewPortSize(width, height);
    }

    /**
     * Items whose views were started and have not yet expired by play time plus duration.
     */
    private HashSet<CommentItem> mActiveDanmakuSet = new HashSet<CommentItem>();

    /**
     * Remote ids of comments the local user sent; filled by appendMyDmId and consumed by
     * onDanmakuData.
     */
    private HashSet<String> mBlockedDmIdList = new HashSet<String>();

    /**
     * Text to item for comments shown while duplicate merging is on.
     */
    private LinkedHashMap<String, CommentItem> mDisplayedItems = new LinkedHashMap<String, CommentItem>();

    private DanmakuAnimationTicker mAnimationTicker;
    private DanmakuPlayerInfo mInfo;

    private Matrix mDmkMatrix = null;

    /**
     * Per-fire groups: live comments wrapped as one group, then the archived groups from the
     * document.
     */
    private ArrayList<Collection<Collection<CommentItem>>> mAllDanmakuClips = new ArrayList<Collection<Collection<CommentItem>>>();
    private ArrayList<Collection<CommentItem>> mLiveDanmakuClips = new ArrayList<Collection<CommentItem>>();

    private ArrayList<CommentItem> mLiveDanmakus = new ArrayList<CommentItem>();

    /**
     * Measures time as wall-clock milliseconds since startTicker; before startTicker runs,
     * mStartTick is 0 and the offset equals the current epoch time.
     */
    public static class SystemAnimationTicker implements DanmakuAnimationTicker {
        private long mStartTick = 0;

        @Override
        public void startTicker() {
            setStartTick(System.currentTimeMillis());
        }

        @Override
        public long currentOffsetTickMillis() {
            return System.currentTimeMillis() - mStartTick;
        }

        private void setStartTick(long startTick) {
            this.mStartTick = startTick;
        }
    }

    public void setAnimationTicker(DanmakuAnimationTicker ticker) {
        mAnimationTicker = ticker == null ? new SystemAnimationTicker() : ticker;
    }

    /**
     * Ignores every message once release has nulled the handler; returning false lets Handler run
     * its own handleMessage as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (mHandler != null) {
            switch (msg.what) {
                // 弹幕播放结束
                case DanmakuMessages.COMMENT_FINISHED:
                    onCommentFinished((CommentView) msg.obj);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Undoes what fireDanmaku set up: detaches the view, frees its layout space and returns it to
     * the recycler. The item stays in mActiveDanmakuSet until its time expires.
     */
    public void onCommentFinished(CommentView view) {
        mRootView.removeView(view);
        mDanmakuLayout.remove(view);
        mCommentViewRecycler.recycleView(view);
    }

    @Override
    public void onDanmakuData(String data) {
        if (mDanmakuDocument != null) {
            try {
                CommentItem item = DanmakuDocument.parseRawJsonDanmaku(data);
                if (item != null && item.isValid()) {
                    // An incoming id that appendMyDmId registered is marked as sent from this user
                    // and not queued, and the id is dropped, so each registered id suppresses
                    // exactly one echo.
                    if (mBlockedDmIdList.contains(item.mRemoteDmId)) {
                        item.mSentFromMe = true;
                        mBlockedDmIdList.remove(item.mRemoteDmId);
                    } else {
                        // Queued as a live comment; fireDanmaku pops it on a later fire and stamps
                        // it with that tick.
                        mDanmakuDocument.addLiveRawJsonDanmaku(item);
                    }
                }
            } catch (JSONException e) {
                DebugLog.printStackTrace(e);
            }
        }
    }

    @Override
    public void onDanmakuAppended(CommentItem item) {
    }

    @Override
    public DanmakuPlayerInfo getInfo() {
        // Created once and bound to this player; the name is re-read on every call.
        if (mInfo == null) {
            mInfo = new DanmakuPlayerInfo();
            mInfo.mDanmakuPlayer = this;
        }

        mInfo.mName = mRootView == null ? "N/A" : mRootView.getResources().getString(R.string.pref_summary_danmaku_engine_v1);

        return mInfo;
    }

    /**
     * Each option reads its first value with a cast, so a wrong value type throws
     * ClassCastException and an empty array throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public <T> void setDanmakuOption(DanmakuOptionName optionName, T... optionValues) {
        if (mPlayerParams == null) {
            return;
        }

        if (optionName.equals(DanmakuOptionName.BLOCK_TOP)) {
            mPlayerParams.mDanmakuBlockTop = (Boolean) optionValues[0];
        } else if (optionName.equals(DanmakuOptionName.BLOCK_SCROLL)) {
            // One value sets both scrolling directions.
            boolean b = (Boolean) optionValues[0];
            mPlayerParams.mDanmakuBlockToLeft = b;
            mPlayerParams.mDanmakuBlockToRight = b;
        } else if (optionName.equals(DanmakuOptionName.BLOCK_BOTTOM)) {
            mPlayerParams.mDanmakuBlockBottom = (Boolean) optionValues[0];
        } else if (optionName.equals(DanmakuOptionName.BLOCK_GUEST)) {
            mPlayerParams.mDanmakuBlockGuest = (Boolean) optionValues[0];
        } else if (optionName.equals(DanmakuOptionName.BLOCK_USER)) {
            // The whole varargs array becomes the new user block list, replacing the previous
            // list.
            List<String> nameList = (List<String>) Arrays.asList(optionValues);
            mPlayerParams.mDanmakuBlockUserIds.clear();
            mPlayerParams.mDanmakuBlockUserIds.addAll(nameList);
        } else if (optionName.equals(DanmakuOptionName.BLOCK_COLORFUL)) {
            mPlayerParams.mDanmakuBlockColorful = (Boolean) optionValues[0];
        } else if (optionName.equals(DanmakuOptionName.DUPLICATE_MERGING)) {
            mPlayerParams.mDanmakuDuplicateMerging = (Boolean) optionValues[0];
        } else if (optionName.equals(DanmakuOptionName.MAX_ON_SCREEN)) {
            int maxOnScreen = (Integer) optionValues[0];
            // Only the params change; the active limit in mDanmakuMaxOnScreen is copied from
            // params in start.
            mPlayerParams.mDanmakuMaxOnScreen = maxOnScreen;
        } else if (optionName.equals(DanmakuOptionName.SCROLL_SPPED_FACTOR)) {
            mPlayerParams.mDanmakuDurationFactor = (Float) optionValues[0];
        } else if (optionName.equals(DanmakuOptionName.TRANSPARENCY)) {
            mPlayerParams.mDanmakuAlphaFactor = (Float) optionValues[0];
        } else if (optionName.equals(DanmakuOptionName.TEXTSIZE_SCALE)) {
            mPlayerParams.mDanmakuTextSizeScaleFactor = (Float) optionValues[0];
        } else if (optionName.equals(DanmakuOptionName.STROKEWIDTH_SCALING)) {
            mPlayerParams.mDanmakuStorkeWidthScaling = (Float) optionValues[0];
            // Recomputes the shared stroke width with the same formula start uses.
            DanmakuConfig.sDanmakuStrokenWidthScaled = DanmakuConfig.sDanmakuStrokenWidth * mPlayerParams.mDanmakuStorkeWidthScaling;
        }
    }

    @Override
    public boolean isLive() {
        // Live mode depends only on the socket connection, so getCurrentActivedItems includes live
        // comments only while connected.
        return isSocketConnected();
    }

    @Override
    public void appendMyDmId(String id) {
        // Registers a comment id sent by this user so that its echo from the live socket is not
        // shown twice.
        mBlockedDmIdList.add(id);
    }

    @Override
    public void removeAllLiveDanamkus() {
        if (mDanmakuDocument != null) {
            mDanmakuDocument.removeAllLiveDanmakus();
        }
    }

}
