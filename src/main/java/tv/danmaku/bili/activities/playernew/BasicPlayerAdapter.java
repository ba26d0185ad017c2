/*
 * Drives a video player screen: it reads the launch extras into the player context, inflates the
 * layout and binds the on-screen controllers, then resolves the media resource on a background
 * executor that reports back through handler messages. handleMessage starts playback when
 * resolving succeeds, and shows a refresh tip in the preloading view when it fails or runs slowly.
 * It also runs two self-rescheduling loops: ACTION_REFRESH_STATUS updates the times, clock and
 * network label while controllers are shown, and CHECK_BUFFERING decides when buffering has really
 * ended. mHandler, mExecutor and mLastTask are shared by these paths; release() drops them on stop
 * or destroy. When a parent adapter exists, resolver tasks, the root view and the seeking UI mode
 * are taken from it.
 */
package tv.danmaku.bili.activities.playernew;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.WeakHandler;
import tv.danmaku.bili.Common;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerCodecConfig;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerMessages;
import tv.danmaku.bili.activities.player.PlayerParamsResolver;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.bili.activities.player.event.StageEventEcho;
import tv.danmaku.bili.activities.player.view.PlayerPreloadingViewHolder;
import tv.danmaku.bili.activities.player.view.TimeFormater;
import tv.danmaku.bili.activities.playernew.view.StatusEchoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.media.MediaInfoHolder;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;

public class BasicPlayerAdapter extends BasePlayerAdapter {
    private static final String TAG = BasicPlayerAdapter.class.getSimpleName();

    /**
     * Private message codes handled in handleMessage next to the PlayerMessages codes. They must
     * differ from those codes, or the switch would take the wrong branch.
     */
    protected static final int ACTION_REFRESH_STATUS = 5000200;
    protected static final int ACTION_STATUS_ECHO = 5000201;
    private static final int CHECK_RESOLVE_SPEED = 5000202;

    /**
     * The resolve-speed check is posted 8000 ms after resolving begins. The slow tip shows only if
     * the measured delay falls in the range from 8000 ms up to, but not including, 16000 ms.
     */
    private static final int CHECK_RESOLVE_SPEED_DELAYED_TIME = 8000;
    private static final int CHECK_RESOLVE_SPEED_MAX_DELAYED_TIME = 16000;

    /**
     * Fade delay in ms used by showPlayerControllers. CONTROLLERS_NOT_FADE (-1) is not greater
     * than itself, so showPlayerControllersAndFade posts no hide for it.
     */
    protected static final int CONTROLLERS_COMMON_FADE_TIME = 6000;

    protected static final int CONTROLLERS_NOT_FADE = -1;

    /**
     * The most recently submitted resolver task. It is cancelled with interruption before each new
     * submit and in release, so a newer request supersedes it.
     */
    private Future<?> mLastTask;
    /**
     * Created lazily in executeResolverTask, and only when there is no parent adapter. It is shut
     * down and nulled in release, then rebuilt on the next resolve.
     */
    private ExecutorService mExecutor;

    private TextView mTitleView;
    private ImageView mBackButton;
    private View mBufferingView;

    private ViewGroup mTopGroup;

    /**
     * The video view's parent and its child index, captured in setupViews. setVideoView inserts
     * replacement views at this same slot. An index of -1 means the slot is not yet captured and
     * blocks insertion.
     */
    private ViewGroup mVideoViewParent;
    private int mVideoViewIndex = -1;

    /**
     * Set and cleared by the ProgressSeeking and ProgressSeeked notifications. While it is true,
     * refreshControllerStatus leaves the seekbar and time texts alone so the user's drag is not
     * overwritten.
     */
    protected boolean mIsSeeking;
    /**
     * Tick counter of the refresh loop. 0 marks the first tick after controllers appear, or a
     * reset after they hide.
     */
    protected volatile long mRefreshCount;

    private StatusEchoView mStatusEchoView;

    private Controller<ImageView> mControllerPauseResume;
    private Controller<SeekBar> mControllerSeekbar;
    private Controller<ViewGroup> mControllerGestureView;
    private Controller<View> mControllerUnderlayer;
    private Controller<Button> mControllerToggleRatioButton;

    private PlayerParamsResolver mPlayerParamsResolver;

    private TextView mTVTimeCurrent;
    private TextView mTVTimeTotal;
    private TextView mTVDateTime;
    private TextView mNetworkStatus;

    /**
     * Created together with the adapter, so its stage echo and listeners exist before setupViews
     * and the resolver use them.
     */
    private PlayerPreloadingViewHolder mPreloadingViewHolder = new PlayerPreloadingViewHolder();

    /**
     * Current aspect ratio. Each ratio-button click advances it through toggleAspectRatio.
     */
    public PlayerStrategy.AspectRatio mAspectRatio = PlayerStrategy.AspectRatio.RATIO_ADJUST_CONTENT;

    /**
     * True while in controller-focused mode. Entered and left through the MENU and BACK keys in
     * onKeyDown.
     */
    private boolean mIsControllerFocused;

    /**
     * Receives notifications from the underlay, seekbar and ratio-button controllers, which
     * setupViews registers. A null event type is ignored.
     */
    private EventNotifier mNotifier = new EventNotifier() {

        @Override
        public void notify(Controller<?> entity, EventNotifier eventNotifier,
                EventNotifierType eventType, Object... args) {
            if (null == eventType) {
                return;
            }

            if (eventType.equals(EventNotifierType.ControllerVisibilityChanged)) {
                // A visibility change of the underlay reruns the refresh loop. Times are then
                // current the moment controllers show, and the loop stops rescheduling once they
                // hide.
                if (entity == mControllerUnderlayer) {
                    refreshControllerStatus();
                }
            } else if (eventType.equals(EventNotifierType.ControllerClicked)) {
                if (entity == mControllerToggleRatioButton) {
                    // A ratio-button click advances the ratio, applies it to the video view and
                    // broadcasts it to the event monitors.
                    final PlayerStrategy.AspectRatio curRatio = toggleAspectRatio(mControllerToggleRatioButton
                            .getView());
                    mVideoView.setAspectRatio(curRatio);
                    sendEvent(IEventMonitor.EventType.AspectRatioChanged, curRatio);
                }
            } else if (eventType.equals(EventNotifierType.ProgressSeeking)) {
                mIsSeeking = true;
            } else if (eventType.equals(EventNotifierType.ProgressSeeked)) {
                mIsSeeking = false;
            }

        }
    };

    /**
     * Retry path behind the refresh tip. It resets the tips and the stage echo, reports the
     * environment info again and re-runs the resolver. The listener is cleared so that further
     * taps do nothing until performReact installs it again on the next failure.
     */
    private View.OnClickListener mOnRefreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mPreloadingViewHolder.showRandomTips(mRandomTipsArray);

            mPreloadingViewHolder.setOnRefreshClickedListener(null);
            mPreloadingViewHolder.getStageEventEcho().clearStage();

            updateInitialStageEcho();

            retryPlaying();

            if (null != mPreloadingViewHolder) {
                mPreloadingViewHolder.startRerfreshingAnimation();
            }
        }
    };

    /**
     * Recreates the handler if release dropped it. Otherwise it removes every pending message
     * (refresh ticks, resolve-speed check, buffering checks), so stale ones cannot act on the new
     * attempt. Passing null to executeResolverTask builds a fresh PlayerParamsResolver.
     */
    protected void retryPlaying() {
        if (mHandler == null) {
            mHandler = new WeakHandler(BasicPlayerAdapter.this);
        } else {
            mHandler.removeCallbacksAndMessages(null);
        }

        executeResolverTask(getActivity(), null);
    }

    /**
     * Each row pairs a string-array resource with an integer. The whole table is handed unchanged
     * to showRandomTips.
     */
    private final int[][] mRandomTipsArray = {
            {R.array.PreloadingTipsEntries, 2},
            {R.array.PreloadingFunnyTipsEntries, 1},
    };

    private Runnable mHidePlayerControllersRunnable = new Runnable() {
        @Override
        public void run() {
            hidePlayerControllers();
        }
    };

    @Override
    public void onReceiveEvent(IEventMonitor.EventType eventType, Object... args) {
        // Seeking events carry (currentMs, durationMs) as Integers. Updating the time texts here
        // keeps them moving during a drag, while refreshControllerStatus skips them because
        // mIsSeeking is set.
        if (IEventMonitor.EventType.MediaProgressSeeking.equals(eventType)) {
            if (null != args && args.length > 1) {
                updateTimedText((Integer) args[0], (Integer) args[1]);
            }
        }
        super.onReceiveEvent(eventType, args);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        // The handler must exist before setupViews, because setupViews starts the resolver and
        // hands it mHandler to report results.
        mHandler = new WeakHandler(BasicPlayerAdapter.this);

        final Activity activity = getActivity();
        final PlayerContext playerParamsHolder = getPlayerContext();
        // Params are read before setContentView and setupViews because setTitle and
        // updateInitialStageEcho read mParams. Without extras the existing params are kept.
        final Bundle arg = activity.getIntent().getExtras();
        if (arg != null) {
            playerParamsHolder.mParams = PlayerBundleHelper.readPlayerParams(activity, arg);
        }

        setContentView();

        // The superclass is called after the content view exists and before the views are looked
        // up and bound.
        super.onActivityCreate(savedInstanceState);

        setupViews(savedInstanceState);
    }

    @Override
    public void onActivityStop() {
        // Stop fully releases the adapter: handler, task, executor and video view. onActivityStart
        // recreates the handler, and the executor is rebuilt lazily.
        release();
        super.onActivityStop();
    }

    @Override
    public void onActivityDestroy() {
        release();
        super.onActivityDestroy();
    }

    @Override
    public void onActivityStart() {
        // The handler may have been released by onActivityStop. It is recreated here so that later
        // posts and the resolver have a target.
        if (mHandler == null) {
            mHandler = new WeakHandler(BasicPlayerAdapter.this);
        }
        super.onActivityStart();
    }

    protected void setContentView() {
        final Activity activity = getActivity();
        if (null != activity) {
            activity.setContentView(R.layout.bili_app_player_view_new);
        }
    }

    /**
     * Looks up and binds the views, shows the preloading screen, attaches the video view and
     * starts the first resolve. It returns early if the activity is gone.
     */
    protected void setupViews(Bundle savedInstanceState) {
        DebugLog.i(TAG, "setupViews");
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        PlayerLogger.getInstance().logDevicesInfo(activity);

        mTitleView = (TextView) findViewById(R.id.title);
        setTitle();

        mBackButton = (ImageView) findViewById(R.id.back);
        mBackButton.setOnClickListener(this);

        mNetworkStatus = (TextView) findViewById(R.id.network_status);

        // pause play
        ImageView controller = (ImageView) findViewById(R.id.play_pause);
        // Controllers with an event are passed to bindController. The gesture view below is not
        // bound: its own visibility is the "controllers shown" state that show, hide and
        // isPlayerControllersShown use.
        mControllerPauseResume = new Controller<ImageView>(
                ControllerType.PauseResumeToggle,
                controller,
                Event.Click);
        bindController(mControllerPauseResume);

        // seek bar
        SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
        mControllerSeekbar = new Controller<SeekBar>(
                ControllerType.Seek,
                seekbar,
                Event.ProgressSeek);
        bindController(mControllerSeekbar);

        // gesture view group
        ViewGroup gestureView = (ViewGroup) findViewById(R.id.controller_view);
        mControllerGestureView = new Controller<ViewGroup>(
                ControllerType.WhatEver,
                gestureView,
                Event.None);

        // top group
        mTopGroup = (ViewGroup) findViewById(R.id.top);

        // used for hide or show other controller views
        View view = findViewById(R.id.controller_underlay);
        mControllerUnderlayer = new Controller<View>(
                ControllerType.Underlayer,
                view,
                Event.Click);
        bindController(mControllerUnderlayer);

        // aspect ratio button
        Button ratioButton = (Button) findViewById(R.id.toggle_aspect_ratio_button);
        mControllerToggleRatioButton = new Controller<Button>(
                ControllerType.WhatEver,
                ratioButton,
                Event.Click);
        bindController(mControllerToggleRatioButton);

        // tv time current and total
        mTVTimeCurrent = (TextView) findViewById(R.id.time_current);
        mTVTimeTotal = (TextView) findViewById(R.id.time_total);
        mTVDateTime = (TextView) findViewById(R.id.date_time);

        mPreloadingViewHolder.initView((ViewGroup) findViewById(R.id.preloading_view));
        mPreloadingViewHolder.setOnBackClickedListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });

        mPreloadingViewHolder.showRandomTips(mRandomTipsArray);

        // The preloading screen is shown only on a fresh create. On restore its visibility is left
        // as it is.
        if (null == savedInstanceState) {
            mPreloadingViewHolder.show();
        }

        mPreloadingViewHolder.startTvChanAnimation();

        updateInitialStageEcho();

        // The stage handler is set, and the parent and index are captured before setVideoView, so
        // later replacements land in the same slot. In this first call the view is already a
        // child, so setVideoView does not add it again.
        final SimplePlayerVideoView videoView = (SimplePlayerVideoView) findViewById(R.id.video_view);
        videoView.setStageMessageHandler(mPreloadingViewHolder.getStageEventEcho());
        mVideoViewParent = (ViewGroup) videoView.getParent();
        mVideoViewIndex = mVideoViewParent.indexOfChild(videoView);
        setVideoView(videoView);

        mBufferingView = findViewById(R.id.buffering_group);
        // Hidden until MEDIA_INFO_BUFFERING_START arrives in onInfo.
        mBufferingView.setVisibility(View.GONE);

        // A null runnable makes executeResolverTask create a new resolver. Its messages drive the
        // rest of startup through handleMessage.
        executeResolverTask(activity, null);

        // The notifier subscribes to four event types and is then attached to the three
        // controllers whose events mNotifier handles.
        mNotifier.registerEvent(
                EventNotifierType.ControllerVisibilityChanged,
                EventNotifierType.ProgressSeeking,
                EventNotifierType.ProgressSeeked,
                EventNotifierType.ControllerClicked);
        registerEventNotifier(mControllerUnderlayer, mNotifier);
        registerEventNotifier(mControllerSeekbar, mNotifier);
        registerEventNotifier(mControllerToggleRatioButton, mNotifier);
    }

    /**
     * Reports device and params info to the preloading stage echo. Runs at setup and again on each
     * refresh retry.
     */
    private void updateInitialStageEcho() {
        final StageEventEcho stageEventEcho = mPreloadingViewHolder.getStageEventEcho();
        if (null != stageEventEcho) {
            stageEventEcho.notify_EnvInfo(getContext(), getPlayerParams());
        }
    }

    /**
     * A page title from the resolve params overrides mTitle when present. It is called again after
     * a successful resolve, which may fill the page title in.
     */
    private void setTitle() {
        if (null != mTitleView) {
            final PlayerContext playerContext = getPlayerContext();
            if (null != playerContext && null != playerContext.mParams) {
                String title = playerContext.mParams.mTitle;

                if (null != playerContext.mParams.mResolveParams
                        && null != playerContext.mParams.mResolveParams.mPageTitle) {
                    title = playerContext.mParams.mResolveParams.mPageTitle;
                }

                mTitleView.setText(title);
            }
        }
    }

    /**
     * The label is hidden when there is no active network name. Otherwise it shows the mobile name
     * from Common, falling back to the raw name, uppercased with Locale.US so case mapping does
     * not depend on the device locale.
     */
    private void setNetworkStaus() {
        final Context context = getActivity();

        if (null != context) {
            final String networkName = ConnectivityManagerHelper.getActiveNetworkName(context);

            if (TextUtils.isEmpty(networkName)) {
                mNetworkStatus.setVisibility(View.GONE);
            } else {
                String name = Common.getMobileName(context, networkName);

                if (TextUtils.isEmpty(name)) {
                    name = networkName;
                }

                mNetworkStatus.setText(name.toUpperCase(Locale.US));
                mNetworkStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The status is posted through the handler and shown in handleMessage. It is dropped when
     * mHandler is null after release.
     */
    protected void echoStatus(String status) {
        if (mHandler != null) {
            mHandler.obtainMessage(ACTION_STATUS_ECHO, status).sendToTarget();
        }
    }

    /**
     * Formats the resource string with params. Nothing happens once the activity is gone.
     */
    protected void echoStatus(int fmtResId, Object... params) {
        Activity aActivity = getActivity();

        if (aActivity != null) {
            String fmt = aActivity.getResources().getString(fmtResId);

            String status = String.format(fmt, params);
            echoStatus(status);
        }
    }

    @Override
    protected Future<?> executeResolverTask(Context context, Runnable aRunnable) {
        Future<?> task;

        if (getParentAdapter() != null) {
            task = super.executeResolverTask(context, aRunnable);
        } else {
            if (mExecutor == null) {
                // Two fixed threads with an unbounded queue. With an unbounded queue, rejection
                // happens only once the pool is shut down, and DiscardPolicy then drops the task
                // silently.
                mExecutor = new ThreadPoolExecutor(2, 2,
                        0, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        new ThreadPoolExecutor.DiscardPolicy());
            }

            // A null runnable means "start a new resolve". The previous resolver is cancelled, and
            // a new one gets the executor, handler, stage echo and player context.
            if (aRunnable == null) {
                if (mPlayerParamsResolver != null) {
                    mPlayerParamsResolver.cancel();
                }

                mPlayerParamsResolver = new PlayerParamsResolver(mExecutor,
                        getActivity(),
                        mHandler,
                        mPreloadingViewHolder.getStageEventEcho(),
                        getPlayerContext());
                aRunnable = mPlayerParamsResolver;
            }

            // The previous task is cancelled with interruption before the new submit, so at most
            // one future is tracked.
            if (mLastTask != null) {
                mLastTask.cancel(true);
                mLastTask = null;
            }

            mLastTask = mExecutor.submit(aRunnable);
            task = mLastTask;
        }

        return task;
    }

    @Override
    public boolean handleMessage(Message msg) {
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        boolean isReacted = true;

        switch (msg.what) {
            case ACTION_STATUS_ECHO:
                final String echo = (String) msg.obj;

                if (mStatusEchoView != null && !TextUtils.isEmpty(echo)) {
                    mStatusEchoView.appendAndShow(echo, 1500);
                }
                break;

            case PlayerMessages.MEDIA_RESOURCE_RESOLVE_BEGIN:
                // Posts the resolve-speed check with the current time as obj. Success, failure and
                // performReact remove it if it has not fired yet.
                getHandler().sendMessageDelayed(
                        getHandler().obtainMessage(CHECK_RESOLVE_SPEED, System.currentTimeMillis()),
                        CHECK_RESOLVE_SPEED_DELAYED_TIME);

                if (getPlayerParams() != null) {
                    PlayerLogger.getInstance()
                            .log(TAG, String.format("av%d-p%d",
                                    getPlayerContext().mParams.mResolveParams.mAvid,
                                    getPlayerContext().mParams.mResolveParams.mPage));
                    PlayerLogger.getInstance().log(TAG, "resolve resource begin");
                }
                break;

            case PlayerMessages.MEDIA_RESOURCE_RESOLVE_END:
                PlayerLogger.getInstance().log(TAG, "resolve resource end");
                break;

            case PlayerMessages.PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE:
                // On success the speed check is cancelled and the refresh tip hidden. A missing
                // resource or play index shows the unknown-error tip. Otherwise the title is
                // refreshed, playback starts and the refresh loop begins.
                getHandler().removeMessages(CHECK_RESOLVE_SPEED);
                mPreloadingViewHolder.hideRefresh();
                PlayerLogger.getInstance().log(TAG, "resolve resource end");

                MediaResource mediaResource = getPlayerParams().mMediaResource;
                if (mediaResource == null
                        || mediaResource.mPlayIndex == null)
                {
                    performReact(R.string.PlayerReactTips_unknown_error);
                }
                else {
                    setTitle();

                    play();
                    mHandler.sendEmptyMessage(ACTION_REFRESH_STATUS);
                }
                break;

            case PlayerMessages.PLAYER_PARAMS_FAILED_TO_RESOLVE:
                getHandler().removeMessages(CHECK_RESOLVE_SPEED);

                performReact(R.string.PlayerReactTips_resolve_failed);
                break;

            case PlayerMessages.DANMAKU_RESOLVE_BEGIN:
                PlayerLogger.getInstance().log(TAG, "danmaku loading begin");
                break;

            case PlayerMessages.DANMAKU_RESOLVED:
                PlayerLogger.getInstance().log(TAG, "danmaku loading end");
                break;

            // Measures how late the check was really delivered. Example: posted at T and delivered
            // at T+8003 gives 8003, which is in range, so the too-slow tip shows. Delivered at
            // T+20000 gives 20000, which is past the limit, so nothing shows.
            case CHECK_RESOLVE_SPEED:
                final Long delayedTime = (Long) msg.obj;
                if (null != delayedTime) {
                    long trueDelayedTime = System.currentTimeMillis() - delayedTime;
                    if (trueDelayedTime >= CHECK_RESOLVE_SPEED_DELAYED_TIME && trueDelayedTime < CHECK_RESOLVE_SPEED_MAX_DELAYED_TIME) {
                        performReact(R.string.PlayerReactTips_too_slowly);
                    }
                }
                break;

            case ACTION_REFRESH_STATUS:
                refreshControllerStatus();
                break;

            // buffering end check
            case PlayerMessages.CHECK_BUFFERING: {
                // Polls every 500 ms using the single BufferingState. Example: last=10000 and
                // cur=10400 differ by 400, under 5000, so buffering is treated as ended.
                // last=10000 and cur=30000 differ by 20000, so last becomes 30000, the counter
                // goes from 0 to 1 and polling continues. After three such far jumps the next
                // change ends buffering.
                BufferingState obj = (BufferingState) msg.obj;
                if (obj != null && mVideoView != null && !isPaused()) {
                    int posChangedCounter = obj.posChangedCounter;
                    int lastPosition = obj.lastPosition;
                    int curPosition = mVideoView.getCurrentPosition();
                    long startBufferingTime = obj.startBufferingTime;

                    DebugLog.vfmt(TAG, "buffering end  %d -> %d", lastPosition, curPosition);
                    if (curPosition != lastPosition && mVideoView.isPlayable()) {
                        if (
                                Math.abs(curPosition - lastPosition) < 5000
                                        || posChangedCounter >= 3) {
                            mHandler.removeMessages(PlayerMessages.CHECK_BUFFERING);
                            mBufferingView.setVisibility(View.GONE);
                        } else {
                            DebugLog.vfmt(TAG, "[%d] continue buffering due to too far seek %d -> %d",
                                    posChangedCounter, lastPosition, curPosition);
                            lastPosition = curPosition;
                            posChangedCounter++;

                            mHandler.removeMessages(PlayerMessages.CHECK_BUFFERING);
                            Message endBuffMsg = mHandler.obtainMessage(PlayerMessages.CHECK_BUFFERING);
                            obj.lastPosition = lastPosition;
                            obj.posChangedCounter = posChangedCounter;
                            obj.startBufferingTime = startBufferingTime;
                            endBuffMsg.obj = obj;
                            mHandler.sendMessageDelayed(endBuffMsg, 500);
                        }
                    } else {
                        mHandler.removeMessages(PlayerMessages.CHECK_BUFFERING);
                        Message endBuffMsg = mHandler.obtainMessage(PlayerMessages.CHECK_BUFFERING);
                        obj.lastPosition = lastPosition;
                        obj.posChangedCounter = posChangedCounter;
                        obj.startBufferingTime = startBufferingTime;
                        endBuffMsg.obj = obj;
                        mHandler.sendMessageDelayed(endBuffMsg, 500);
                    }
                } else {
                    // With no state, no video view, or while paused, the loop stops and the
                    // buffering view is hidden.
                    mHandler.removeMessages(PlayerMessages.CHECK_BUFFERING);
                    hideBufferingView();
                }

                break;
            }

            default:
                DebugLog.ifmt(TAG, "handled default:%d %s", msg.what, isReacted);
                isReacted = false;
                break;
        }

        DebugLog.ifmt(TAG, "handled:%d %s", msg.what, isReacted);

        return isReacted ? true : super.handleMessage(msg);
    }

    /**
     * Cancels the speed check. When there is no connection at all, the network-problem tip
     * replaces the requested one. The refresh listener is installed so the tip's button calls
     * retryPlaying.
     */
    private void performReact(int aReactResId) {
        getHandler().removeMessages(CHECK_RESOLVE_SPEED);

        if (!ConnectivityManagerHelper.isConnectedOrConnecting(getContext())) {
            aReactResId = R.string.PlayerReactTips_network_problem;
        }

        mPreloadingViewHolder.setOnRefreshClickedListener(mOnRefreshClickListener);
        mPreloadingViewHolder.showRefresh(aReactResId);
    }

    @Override
    protected void updateCurrentPosition(int currentMs, int durationMs) {
        if (null != mControllerSeekbar) {
            SeekBar seekBar = mControllerSeekbar.getView();

            final int max = durationMs;
            final int progress = currentMs;
            seekBar.setMax(max);
            seekBar.setProgress(progress);

            if (mVideoView != null) {
                seekBar.setSecondaryProgress(mVideoView.getBufferPercentage() * max / 100);
            }
        }

        super.updateCurrentPosition(currentMs, durationMs);
    }

    /**
     * The total time is left unchanged during live playback.
     */
    private final void updateTimedText(int currentMs, int durationMs) {
        mTVTimeCurrent.setText(TimeFormater.formatTime(currentMs));

        if (!isLivePlaying()) {
            mTVTimeTotal.setText(TimeFormater.formatTime(durationMs));
        }
    }

    /**
     * One tick of the refresh loop. Times update on the first tick, or while playing and not
     * seeking. The clock and network label update on ticks 0, 6, 12 and so on, which is about
     * every 4.8 s at the 800 ms spacing. The loop reschedules itself only while controllers are
     * shown; otherwise the count resets to 0.
     */
    protected void refreshControllerStatus() {
        if (mRefreshCount >= Long.MAX_VALUE) {
            mRefreshCount = 0;
        }

        final long refreshCount = mRefreshCount;

        if (refreshCount == 0L || isPlaying()) {
            if (!mIsSeeking) {
                int duration = getDuration();
                int current = getCurrentPosition();
                updateTimedText(current, duration);
                updateCurrentPosition(current, duration);
            }
        }

        if (refreshCount % 6L == 0) {
            final GregorianCalendar gC = new GregorianCalendar();

            String timed = String.format(Locale.US, "%02d:%02d", gC.get(Calendar.HOUR_OF_DAY),
                    gC.get(Calendar.MINUTE));

            mTVDateTime.setText(timed);

            setNetworkStaus();
        }

        // Any pending tick is removed first, so calls from several paths never leave two loops
        // running.
        mHandler.removeMessages(ACTION_REFRESH_STATUS);

        if (isPlayerControllersShown()) {
            ++mRefreshCount;
            mHandler.sendEmptyMessageDelayed(ACTION_REFRESH_STATUS, 800);
        } else {
            mRefreshCount = 0;
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    protected void release() {
        hideBufferingView();
        PlayerLogger.getInstance().release();

        if (mHandler != null) {
            mHandler.release();
            mHandler = null;
        }

        if (mLastTask != null) {
            mLastTask.cancel(true);
            mLastTask = null;
        }

        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }

        if (mVideoView != null) {
            mVideoView.stopPlayback();
            setVideoView(null);
            mVideoView = null;
        }

        super.release();
    }

    @Override
    protected void play() {
        if (mVideoView == null) {
            return;
        }

        DebugLog.i(TAG, "play");
        PlayerCodecConfig codecConfig = getPlayerCodecConfig();
        if (PlayerCodecConfig.Player.NONE.equals(codecConfig.mPlayer)) {
            codecConfig = PlayerStrategy.getFirstPlayerConfig(getPlayerContext(), getActivity());
            setPlayerCodecConfig(codecConfig);
        }

        mVideoView.setCodecConfig(getPlayerCodecConfig());

        final PlayerContext context = getPlayerContext();
        if (context != null
                && context.mParams != null
                && context.mParams.mMediaResource != null
                && context.mParams.mMediaResource.mPlayIndex != null) {
            mVideoView.setPlayParams(context);

            final PlayIndex playIndex = context.mParams.mMediaResource.mPlayIndex;
            if (playIndex.hasNormalMrl()) {
                mVideoView.setVideoPath(playIndex.mNormalMrl);
            } else if (playIndex.hasIndexMrl()) {
                mVideoView.setVideoPath(playIndex.mIndexMrl);
            }
        }
    }

    @Override
    protected void pause() {
        if (mVideoView != null) {
            updateResumePauseControllerState(0);
            super.pause();
        }
    }

    @Override
    protected void resume() {
        if (mVideoView != null) {
            updateResumePauseControllerState(1);

            // After playback has completed, controllers are hidden before resuming.
            if (isPlayingComplete()) {
                hidePlayerControllers();
            }

            super.resume();
        }
    }

    /**
     * Selects the drawable level of the pause/resume icon. Nothing happens before setupViews
     * creates the controller.
     */
    protected void updateResumePauseControllerState(int imageState) {
        if (mControllerPauseResume != null && mControllerPauseResume.view != null) {
            ImageView imageView = (ImageView) mControllerPauseResume.view;
            imageView.setImageLevel(imageState);
        }
    }

    /**
     * Makes the gesture view visible and restarts the fade timer by removing any pending hide
     * first. A delay of -1 leaves the controllers shown until they are hidden explicitly.
     */
    private void showPlayerControllersAndFade(long aFadeDelay) {
        if (mControllerGestureView != null && mControllerGestureView.view != null
                && !mControllerGestureView.view.isShown()) {
            mControllerGestureView.view.setVisibility(View.VISIBLE);
        }

        removeCallbacks(mHidePlayerControllersRunnable);
        if (aFadeDelay > CONTROLLERS_NOT_FADE) {
            postDelay(mHidePlayerControllersRunnable, aFadeDelay);
        }
    }

    @Override
    protected void showPlayerControllers() {
        DebugLog.i(TAG, "showControllers");
        showPlayerControllersAndFade(CONTROLLERS_COMMON_FADE_TIME);

        super.showPlayerControllers();
    }

    @Override
    protected void showPlayerControllersAlways() {
        showPlayerControllersAndFade(CONTROLLERS_NOT_FADE);

        super.showPlayerControllersAlways();
    }

    @Override
    protected void hidePlayerControllers() {
        // INVISIBLE keeps the gesture view's layout space while it is hidden.
        if (mControllerGestureView != null && mControllerGestureView.view != null
                && mControllerGestureView.view.isShown()) {
            mControllerGestureView.view.setVisibility(View.INVISIBLE);
        }

        super.hidePlayerControllers();
    }

    @Override
    protected boolean isPlayerControllersShown() {
        DebugLog.i(TAG, "isControllersShown");

        // Uses isShown, which is also false when an ancestor is hidden. It falls back to the
        // superclass before the views exist.
        return mControllerGestureView != null && mControllerGestureView.view != null ?
                mControllerGestureView.view.isShown() : super.isPlayerControllersShown();
    }

    @Override
    protected void showBufferingView() {
        DebugLog.i(TAG, "showBufferingView");

        if (mBufferingView != null && !mBufferingView.isShown()) {
            mBufferingView.setVisibility(View.VISIBLE);
        }

        super.showBufferingView();
    }

    @Override
    protected void hideBufferingView() {
        if (mBufferingView != null && mBufferingView.isShown()) {
            mBufferingView.setVisibility(View.INVISIBLE);
        }

        super.hideBufferingView();
    }

    @Override
    protected boolean isBufferingViewShown() {
        DebugLog.i(TAG, "isBufferingViewShown");

        return mBufferingView != null ?
                mBufferingView.isShown() : super.isBufferingViewShown();
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (mHandler != null) {
            boolean handled = true;

            switch (what) {
                // buffering start
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    showBufferingView();

                    mHandler.removeMessages(PlayerMessages.CHECK_BUFFERING);
                    Message endBuffMsg = mHandler.obtainMessage(PlayerMessages.CHECK_BUFFERING);
                    BufferingState bufferingState = BufferingState.obtain();
                    bufferingState.lastPosition = getCurrentPosition();
                    bufferingState.posChangedCounter = 0;
                    bufferingState.startBufferingTime = System.currentTimeMillis();
                    endBuffMsg.obj = bufferingState;
                    mHandler.sendMessage(endBuffMsg);
                    break;
                }

                // buffering end
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    mHandler.removeMessages(PlayerMessages.CHECK_BUFFERING);
                    mBufferingView.setVisibility(View.GONE);
                    break;

                // not seekable
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    DebugLog.v(TAG, "media not seekable");
                    break;

                default:
                    handled = false;
                    break;
            }

            if (handled) {
                return true;
            }
        }

        return super.onInfo(mp, what, extra);
    }

    /**
     * Buffering-end check state carried as the obj of message CHECK_BUFFERING. Only the fields set here are
     * read back by handleMessage.
     */
    protected static class BufferingState {
        public int lastPosition;
        public int posChangedCounter;
        public long startBufferingTime;

        private static BufferingState sState = null;

        /**
         * Always returns the same single instance, so there is never more than one state in
         * flight. A new MEDIA_INFO_BUFFERING_START overwrites it, and every scheduling path removes pending CHECK_BUFFERING
         * messages first.
         */
        public static BufferingState obtain() {
            if (sState == null) {
                sState = new BufferingState();
            }

            return sState;
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        echoStatus(R.string.PlayerError_fmt2, what, extra);

        updateResumePauseControllerState(isPlaying() ? 1 : 0);

        PlayerCodecConfig config = getPlayerCodecConfig();
        if (config.mRetryCount >= config.mTotalRetryCount
                && config.mPlayer.equals(PlayerCodecConfig.Player.NONE)) {
            int reactTips = R.string.PlayerReactTips_play_failed;
            performReact(reactTips);
        }

        return super.onError(mp, what, extra);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        updateResumePauseControllerState(0);

        refreshControllerStatus();
        super.onCompletion(mp);
    }

    @Override
    protected boolean setVideoView(SimplePlayerVideoView aView) {
        ViewGroup.LayoutParams params = null;

        if (mVideoView != null) {
            params = mVideoView.getLayoutParams();
            mVideoView.stopPlayback();

            if (mVideoViewParent != null) {
                if (mVideoViewParent.indexOfChild(mVideoView) > -1) {
                    mVideoViewParent.removeView(mVideoView);
                }
            }
        }

        if (mVideoViewParent != null
                && mVideoViewIndex > -1
                && aView != null
                && mVideoViewParent.indexOfChild(aView) == -1) {
            if (params == null) {
                params = getLayoutParams();
            }

            mVideoViewParent.addView(aView, mVideoViewIndex, params);
            aView.setStageMessageHandler(mPreloadingViewHolder.getStageEventEcho());
        }

        return super.setVideoView(aView);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        if (mVideoView != null) {
            updateResumePauseControllerState(1);
            mVideoView.start();
        }

        if (mPreloadingViewHolder.isShown()) {
            hidePlayerControllers();
            mPreloadingViewHolder.hideRefresh();
            mPreloadingViewHolder.stopTvChanAnimation();
            mPreloadingViewHolder.hide();
        }

        if (isBufferingViewShown()) {
            hideBufferingView();
        }

        postDelay(new Runnable() {

            @Override
            public void run() {
                final MediaInfoHolder mediaInfo = mVideoView.getMediaInfo();
                final String fmt = "on prepared: %s - %s - %s";
                final String echo = String.format(Locale.US,
                        fmt,
                        mediaInfo.getPlayerInline(),
                        mediaInfo.getResolution(),
                        mediaInfo.getVideoDecoderInline());

                PlayerLogger.getInstance().log(TAG, echo);
            }
        }, 0);

        super.onPrepared(mp);
    }

    /**
     * Index 1 of getCompoundDrawables is the top drawable. Its level is set to the new ratio's
     * code so the icon matches the ratio.
     */
    protected PlayerStrategy.AspectRatio toggleAspectRatio(Button aToggleButton) {
        mAspectRatio = mAspectRatio.getNext();

        if (null != aToggleButton.getCompoundDrawables()[1]) {
            aToggleButton.getCompoundDrawables()[1].setLevel(mAspectRatio.getRatioCode());
        }

        return mAspectRatio;
    }

    @Override
    protected View getRootView() {
        return getParentAdapter() != null ?
                (getParentAdapter().getRootView())
                : mVideoViewParent;
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            getActivity().finish();
        }

        super.onClick(v);
    }

    @Override
    protected boolean isSimplifiedSeekingUIMode() {
        return getParentAdapter() != null ?
                getParentAdapter().isSimplifiedSeekingUIMode() :
                mTopGroup != null && !mTopGroup.isShown();
    }

    @Override
    protected ViewGroup.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;

        return layoutParams;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (isControllerFocusedMode()) {
                    exitControllerFocusedMode();
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
                break;
            }

            case KeyEvent.KEYCODE_MENU: {
                if (isControllerFocusedMode()) {
                    exitControllerFocusedMode();
                } else {
                    enterControllerFocusedMode();
                }
                break;
            }

            default:
                if (isControllerFocusedMode()) {
                    handled = false;
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
                break;
        }

        return handled;
    }

    /**
     * Controllers stay shown with no fade, the times are refreshed, and focus goes to the ratio
     * button so key navigation starts there.
     */
    protected void enterControllerFocusedMode() {
        mIsControllerFocused = true;
        sendEvent(IEventMonitor.EventType.EnterControllerFocusedMode);

        showPlayerControllersAlways();
        refreshControllerStatus();

        if (null != mControllerToggleRatioButton && mControllerToggleRatioButton.getView() != null) {
            mControllerToggleRatioButton.getView().requestFocus();
        }
    }

    /**
     * Clears the flag, notifies monitors and hides the controllers.
     */
    protected void exitControllerFocusedMode() {
        mIsControllerFocused = false;
        sendEvent(IEventMonitor.EventType.ExitControllerFocusedMode);

        hidePlayerControllers();
    }

    protected boolean isControllerFocusedMode() {
        return mIsControllerFocused;
    }

}
