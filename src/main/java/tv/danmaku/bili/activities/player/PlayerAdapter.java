/*
 * Drives a video player screen by binding its views, gestures and keys to a PlayerVideoView and a
 * danmaku player, and funnels most asynchronous work through handleMessage on a WeakHandler.
 * initAdapter must run first, because it finds the views, builds mHandler and registers every
 * listener. start() then runs a PlayerParamsResolver on a two-thread executor and hands it
 * mHandler; a successful resolve starts the video, and preparation creates the danmaku player,
 * offers a resume position and schedules periodic break-point saves. Completion and errors go
 * through dispatchPlayerCompletionAction, which pauses, quits, loops or moves to another page via
 * playResolveParam, and playResolveParam calls start() again. The PlayerContext in mParamsHolder
 * holds the shared mutable state: page position, start times, current resolve params and media
 * resource. release() marks the adapter invalid so that later messages are ignored.
 */
package tv.danmaku.bili.activities.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tv.danmaku.android.AudioManagerHelper;
import tv.danmaku.android.ResourcesHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.WindowManagerHelper;
import tv.danmaku.android.support.SystemUIHelper;
import tv.danmaku.android.support.SystemUINavHider;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.WeakHandler;
import tv.danmaku.bili.MainApp;
import tv.danmaku.bili.OrientationHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.SystemEvaluation;
import tv.danmaku.bili.activities.player.event.StageEventEcho;
import tv.danmaku.bili.activities.player.saver.VideoBreakPoint;
import tv.danmaku.bili.activities.player.saver.VideoBreakPointStorage;
import tv.danmaku.bili.activities.player.view.PlayerBreakPointViewHolder;
import tv.danmaku.bili.activities.player.view.PlayerControllerViewHolder;
import tv.danmaku.bili.activities.player.view.PlayerDanmakuInputViewHolder;
import tv.danmaku.bili.activities.player.view.PlayerLockViewHolder;
import tv.danmaku.bili.activities.player.view.PlayerOptionsPannelMenuHolder;
import tv.danmaku.bili.activities.player.view.PlayerPreloadingViewHolder;
import tv.danmaku.bili.activities.player.view.PlayerToastMessageViewHolder;
import tv.danmaku.bili.activities.player.view.SingleChoiceItemsView;
import tv.danmaku.bili.activities.player.view.TimeFormater;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.SimplePrefBinder;
import tv.danmaku.bili.activities.videopagelist.VideoPageHistoryDBStorage;
import tv.danmaku.bili.api.BiliStatResolver;
import tv.danmaku.bili.api.LibBili;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.feed.letv.LetvFeedSession;
import tv.danmaku.bili.feed.vv.VVFeedSession;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.umeng.UMengHelper;
import tv.danmaku.bili.umeng.UMengVar;
import tv.danmaku.bili.utils.reporter.PlayerErrorReporter;
import tv.danmaku.bili.utils.reporter.VideoResolveErrorReporter;
import tv.danmaku.bili.view.danmaku.AbsLiveDanmakuPlayer;
import tv.danmaku.bili.view.danmaku.DanmakuAnimationTicker;
import tv.danmaku.bili.view.danmaku.DanmakuDocument;
import tv.danmaku.bili.view.danmaku.DanmakuPlayerCreator;
import tv.danmaku.bili.view.danmaku.DanmakuPlayerInfo;
import tv.danmaku.bili.view.danmaku.IDanmakuPlayer;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.media.MediaInfoHolder;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;

/**
 * initAdapter builds mHandler as a WeakHandler with this class as its callback. Every message sent
 * through it, from resolvers, listeners and the toast helpers, ends in handleMessage.
 */
public final class PlayerAdapter implements Handler.Callback {
	public static final String TAG = PlayerAdapter.class.getName();	
	/**
	 * Serves as both the first save delay after preparation and the minimum position change
	 * between two saved break points. After the first save, checks repeat every 11 s (this value
	 * plus 1000).
	 */
	private static final long BREAK_POINT_SAVE_PERIOD_MS = 10000;
	/**
	 * Delay between FEED_TRAFFIC_STATS messages; each message reschedules the next one while the
	 * socket stays connected.
	 */
	private static final long FEED_TRAFFIC_STATS_PERIOD_MS = 30 * 1000;
	/**
	 * Fraction passed to seekRelative for each D-pad left or right press when nothing has focus.
	 */
	private static final float DPAD_SEEK_STEP = 0.01f;

	/**
	 * Passed to handlePlayerCompletionActionError. Only ERROR_TYPE_RESOLVE_PARAMS combined with
	 * local-only params takes the offline page-skipping branch; ERROR_TYPE_MEDIAPLAYER goes
	 * through the plain completion action.
	 */
	protected static final int ERROR_TYPE_RESOLVE_PARAMS = 0;
	protected static final int ERROR_TYPE_MEDIAPLAYER = 1;

	private PlayerControllerViewHolder mControllerViewHolder = new PlayerControllerViewHolder();
	private IDanmakuPlayer mDanmakuPlayer = null;
	/**
	 * Refers to the same object as mDanmakuPlayer, cast to AbsLiveDanmakuPlayer in
	 * createDanmakuPlayerAndStart; the FEED_TRAFFIC_STATS loop runs only while its socket reports
	 * connected.
	 */
	private AbsLiveDanmakuPlayer mTrafficSocketUploader = null;
	private PlayerDanmakuInputViewHolder mDanmakuInputViewHolder = new PlayerDanmakuInputViewHolder();
	private PlayerPreloadingViewHolder mPreloadingViewHolder = new PlayerPreloadingViewHolder();
	private PlayerLockViewHolder mLockViewHolder = new PlayerLockViewHolder();
	private PlayerBreakPointViewHolder mPlayerBreakPointViewHolder = new PlayerBreakPointViewHolder();
	private PlayerToastMessageViewHolder mPlayerToastMessageViewHolder = new PlayerToastMessageViewHolder();
	/**
	 * Holds center toasts, while mPlayerToastMessageViewHolder holds bottom toasts. Showing either
	 * one dismisses the other, so at most one is visible at a time.
	 */
	private PlayerToastMessageViewHolder mPlayerCenterToastMessageViewHolder = new PlayerToastMessageViewHolder();
	private PlayerOptionsPannelMenuHolder mOpitionsPannelsMenuHolder = new PlayerOptionsPannelMenuHolder();

	private PlayerVideoView mVideoView;
	private View mBufferingView;
	private View mControllerUnderlay;
	private ViewGroup mBrightnessBar;
	private ViewGroup mVolumeBar;
	private SystemUINavHider mNavHider;
	private PlayerGestureListener mGestureListener;
	private GestureDetector mGestureScanner;
	private VolumeController mAudioController;
	private BrightnessController mBrightnessController;

	/**
	 * Set by playResolveParam and cleared by the next createDanmakuPlayerAndStart. A page switch
	 * therefore rebuilds the danmaku player, while a quality change or re-preparation reuses it.
	 */
	private boolean mFromPreviousResolveParams;
	/**
	 * True from the end of initAdapter until release; while false, handleMessage returns false
	 * without acting on any message.
	 */
	private boolean mIsAdapaterValid;
	/**
	 * Cleared by start() and set on MEDIA_PLAYER_PREPARED. It gates showing the controller and
	 * gesture seeking, and lets the prepared handler tell the first preparation from later ones.
	 */
	private boolean mPrepared = false;
	/**
	 * Set by stop() and cleared by start() and release(); while true, the CHECK_BUFFERING
	 * long-wait branch and the SAVE_BREAK_POINT rescheduling are both skipped.
	 */
	private boolean mIsStopped = false;
	/**
	 * One instance reused for the whole adapter. mPosition is the last saved position, used for
	 * the 10 s distance check, and mCid is re-synced after every completion action.
	 */
	private VideoBreakPoint mBreakPoint;
	private VideoBreakPointStorage mBreakPointStorage;
	private PlayerContext mParamsHolder;
	private PlayerEventTranslater mPlayerEventTranslater;
	/**
	 * The quality-change resolver most recently submitted, kept so that a newer quality change or
	 * any completion action can cancel it.
	 */
	private MediaQualityPlayerParamsResolver mMediaQualityPlayerParamsResolver;
	/**
	 * Rebuilt or set to null on each successful resolve. It is non-null only when the remote flag
	 * is on and the stream is tagged "letv" with both a vid and a vtype.
	 */
	private LetvFeedSession mLetvFeedSession;
	/**
	 * Wall-clock milliseconds recorded when buffering-quality sampling began, used to measure
	 * elapsed real time against playback time.
	 */
	private long timeCur = 0;
	private WeakHandler mHandler;
	/**
	 * Two fixed threads with an unbounded queue, so execute() is rejected only after release() has
	 * shut the pool down. Rejected tasks are reported and dropped instead of throwing.
	 */
	private ExecutorService mExecutor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardPolicy() {
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					UMengHelper.reportError(getContext(), TAG, "RejectedExecution: " + r.toString() + " rejected from " + executor.toString()
							+ "\n mIsAdapaterValid = " + mIsAdapaterValid + ", mIsStopped = " + mIsStopped);
				}
			});

	/**
	 * Maps playback seconds (1, 3, 5, 10, 15, 30) to elapsed wall seconds as text.
	 * CommitBufferQuality reports it only when all six keys are present and then empties it.
	 */
	private TreeMap<Integer, String> bufferQuality;
	/**
	 * Weak, so the adapter does not keep the activity alive; getActivity() and getContext() return
	 * null once the activity is collected.
	 */
	private WeakReference<Activity> mWeakActivity;

	/**
	 * Must be called once before any other public method: it assigns mParamsHolder, creates
	 * mHandler and looks up views by id, so the activity layout must contain every id used here.
	 */
	public void initAdapter(Activity activity, PlayerContext paramsHolder, SystemUINavHider navHider) {
		mWeakActivity = new WeakReference<Activity>(activity);
		mNavHider = navHider;
		mParamsHolder = paramsHolder;

		ResolveParams resolveParams = mParamsHolder.mParams.obtainResolveParams();
		// The break point is keyed by the cid of the resolve params current at init time;
		// dispatchPlayerCompletionAction later moves it to the new page's cid.
		mBreakPoint = new VideoBreakPoint(resolveParams.mCid);
		mBreakPointStorage = new VideoBreakPointStorage(activity);

		mVideoView = (PlayerVideoView) activity.findViewById(R.id.video_view);
		mBufferingView = activity.findViewById(R.id.buffering_group);
		mControllerUnderlay = activity.findViewById(R.id.controller_underlay);
		mBrightnessBar = (ViewGroup) activity.findViewById(R.id.brightness_bar);
		mVolumeBar = (ViewGroup) activity.findViewById(R.id.volume_bar);

		mPreloadingViewHolder.initView((ViewGroup) activity.findViewById(R.id.preloading_view));

		// isLivePlaying() reads mParamsHolder, which is why mParamsHolder is assigned above before
		// the controller is told its mode.
		mControllerViewHolder.setLivePlayingMode(isLivePlaying());
		mControllerViewHolder.initView((ViewGroup) activity.findViewById(R.id.controller_view));
		mControllerViewHolder.setOnPlayerPorgressChangedListener(mPlayerProgressChangedListener);
		mControllerViewHolder.setOnPageListItemClick(mOnPageListItemClick);

		mDanmakuInputViewHolder.initView((ViewGroup) activity.findViewById(R.id.danmaku_input_view));
		mLockViewHolder.initView(activity, (ViewGroup) activity.findViewById(R.id.lock_view));
		mOpitionsPannelsMenuHolder.initViews(getActivity(), activity.findViewById(R.id.options_menu));
		mVideoView.getRootView().setKeepScreenOn(true);

		mIsAdapaterValid = true;
		this.timeCur = 0;
		bufferQuality = new TreeMap<Integer, String>();
		// mHandler must exist before the event translater and the danmaku input holder are given
		// it, and before any listener can fire.
		mHandler = new WeakHandler(this);
		mPlayerEventTranslater = new PlayerEventTranslater(mHandler);

		mVideoView.setStageMessageHandler(mPreloadingViewHolder.getStageEventEcho());
		mVideoView.setOnInfoListener(mOnInfoListener);
		// Prepared and completion callbacks are routed through mPlayerEventTranslater, which was
		// built on mHandler; info and error callbacks are handled directly by the listeners
		// defined below.
		mVideoView.setOnPreparedListener(mPlayerEventTranslater);
		mVideoView.setOnCompletionListener(mPlayerEventTranslater);
		mVideoView.setOnKeyListener(mControllerViewHolder);
		mVideoView.setOnErrorListener(mOnPlayerErrorListner);
		
		mControllerViewHolder.setPlayer(mVideoView);
		mControllerViewHolder.setNavHider(mNavHider);
		mLockViewHolder.setNavHider(mNavHider);
		mDanmakuInputViewHolder.setUIHandler(mHandler);

		setTitle(paramsHolder.mParams.mTitle);

		mPreloadingViewHolder.showRandomTips(
				new int[] { R.array.PreloadingTipsEntries, 2 },
				new int[] { R.array.PreloadingFunnyTipsEntries, 1 });
		
		StageEventEcho stage = mPreloadingViewHolder.getStageEventEcho();
		stage.notify_EnvInfo(activity.getApplicationContext(), mParamsHolder.mParams);
		stage.notify_PlayerMode(mParamsHolder.mParams.mPlayMode);

		mPreloadingViewHolder.setOnBackClickedListener(mOnControllerClicked);
		mControllerViewHolder.setOnChildClickListener(mOnControllerClicked);
		mOpitionsPannelsMenuHolder.setOnAnchorClickListener(mOnControllerClicked);

		// The PlayerGestureListener constructor also assigns mAudioController and
		// mBrightnessController, which onKeyDown uses for D-pad volume changes.
		mGestureListener = new PlayerGestureListener(getActivity(), mBrightnessBar, mVolumeBar);
		mGestureScanner = new GestureDetector(getContext().getApplicationContext(), mGestureListener);

		// A single touch listener is shared by the underlay, the controller view and the
		// preloading overlay, so a gesture on any of them reaches the same GestureDetector.
		mControllerUnderlay.setOnTouchListener(mOnTouchListener);
		mControllerViewHolder.getView().setOnTouchListener(mOnTouchListener);
		mPreloadingViewHolder.setOverlayOnTouchListener(mOnTouchListener);
		
		// The play params are handed to the video view last, after every listener is in place.
		mVideoView.setPlayParams(paramsHolder);
	}
	
	/**
	 * Invalidates the adapter before anything else, so that messages still queued are ignored by
	 * handleMessage. Clearing mIsStopped here does not restart any loop, because the handler is
	 * released right after.
	 */
	public void release() {
		mIsAdapaterValid = false;
		mIsStopped = false;
		
		if (mHandler != null) {
			mHandler.release();
			mHandler = null;
		}

		// After shutdown, resolver tasks already queued still run, but any later start() or
		// quality change reaches the rejection handler and is only reported.
		mExecutor.shutdown();
		
		if (mLetvFeedSession != null) {
			mLetvFeedSession.feedAcEnd();
		}
		
		if (mControllerUnderlay != null) {
			mControllerUnderlay.setOnTouchListener(null);
			mControllerUnderlay.setOnClickListener(null);
		}

		if (mControllerViewHolder != null) {
			mControllerViewHolder.setOnChildClickListener(null);
			mControllerViewHolder.getView().setOnTouchListener(null);
			mControllerViewHolder.removeListeners();
		}

		if (mPlayerBreakPointViewHolder != null) {
			mPlayerBreakPointViewHolder.release();
		}

		if (mPlayerToastMessageViewHolder != null) {
			mPlayerToastMessageViewHolder.release();
		}

		// Only the info and prepared listeners are detached before playback stops; completion,
		// error and key listeners stay registered on the view.
		if (mVideoView != null) {
			mVideoView.setOnInfoListener(null);
			mVideoView.setOnPreparedListener(null);
			mVideoView.stopPlayback();
		}

		if (mDanmakuPlayer != null) {
			DebugLog.e(TAG, "=============mDanmakuPlayer release begin=====");
			mDanmakuPlayer.release();
			mDanmakuPlayer = null;
			DebugLog.e(TAG, "=============mDanmakuPlayer release end=====");
		}
	}

	/**
	 * handleMessage calls this session directly for MEDIA_RESOURCE_RESOLVE_BEGIN and
	 * MEDIA_RESOURCE_RESOLVE_END, so it should be set before start().
	 */
	public void setVVFeedSession(VVFeedSession vvFeedSession) {
		mVideoView.mVVFeedSession = vvFeedSession;
	}

	public void setTitle(String title) {
		mControllerViewHolder.setTitle(title);
	}

	public void setVideoUrl(String url) {
		setVideoPath(url);
	}

	public void setVideoPath(String path) {
		mVideoView.setVideoPath(path);
	}

	public void startTvChanAnimation() {
		mPreloadingViewHolder.startTvChanAnimation();
	}

	/**
	 * Each call clears the prepared and stopped flags and queues a new PlayerParamsResolver. The
	 * resolver gets mHandler so it can post its outcome back to handleMessage.
	 */
	public void start(boolean showPreloading) {
		mPrepared = false;
		mIsStopped = false;
		mPreloadingViewHolder.getView().setVisibility(showPreloading ? View.VISIBLE : View.GONE);
		mExecutor.execute(new PlayerParamsResolver(mExecutor, getContext(),
				mHandler, mPreloadingViewHolder.getStageEventEcho(), mParamsHolder));
	}

	/**
	 * Setting mIsStopped first keeps the buffering watchdog from warning and the break-point saver
	 * from rescheduling after playback is torn down.
	 */
	public void stop() {
		mIsStopped = true;

		if (mVideoView != null) {
			mVideoView.setVisibility(View.GONE);
			mVideoView.stopPlayback();
		}
		
		if (mDanmakuPlayer != null) {
			mDanmakuPlayer.stop();
		}
	}

	public void pause() {
		mVideoView.pause();
		if (mDanmakuPlayer != null) {
			mDanmakuPlayer.pause();
		}
	}

	public void resume() {
		mVideoView.start();
		if (mDanmakuPlayer != null) {
			mDanmakuPlayer.resume();
		}
	}

	/**
	 * The current position is read before seeking so the danmaku player receives both the old and
	 * the new position; the target is narrowed to int milliseconds for the video view.
	 */
	public void seekTo(long position) {
		DebugLog.e(TAG, "seekTo:" + position);
		long fromPosition = mVideoView.getCurrentPosition();
		mVideoView.seekTo((int)position);
		if (mDanmakuPlayer != null) {
			mDanmakuPlayer.seek(fromPosition, position);
		}
	}

	public boolean isViewLocked() {
		return mLockViewHolder.isLocked();
	}

	/**
	 * Returns null both before initAdapter and after the activity has been collected; callers in
	 * this class check for null before use.
	 */
	private Activity getActivity() {
		return (mWeakActivity == null) ? null : mWeakActivity.get();
	}

	private Context getContext() {
		return getActivity();
	}

	/**
	 * The controller is only shown once playback has prepared, but the danmaku input view is
	 * hidden in every case.
	 */
	public void showControllerView() {
		if (mPrepared) {
			mControllerViewHolder.showAndFade();
		}
		mDanmakuInputViewHolder.hide();
	}

	public void hideControllerView() {
		mControllerViewHolder.hide();
		mDanmakuInputViewHolder.hide();
	}

	public void showDanmaku() {
		if (mDanmakuPlayer != null) {
			mDanmakuPlayer.show();
			mControllerViewHolder.setDanmakuOpen();
			showToastMessage(R.string.PlayerController_toast_message_danmaku_state_visible);
		}
	}

	public void hideDanmaku() {
		hideDanmaku(true);
	}

	/**
	 * Besides hiding, the danmaku player is cleared. The handler passes false when danmaku is
	 * hidden by default, so that no toast appears on startup.
	 */
	public void hideDanmaku(boolean withToastTips) {
		if (mDanmakuPlayer != null) {
			mDanmakuPlayer.hide();
			mDanmakuPlayer.clear();
			mControllerViewHolder.setDanmakuClosed();
			if (withToastTips) {
				showToastMessage(R.string.PlayerController_toast_message_danmaku_state_hidden);
			}
		}
	}

	public void requestFitSysWindow() {
		DebugLog.v(TAG, "requestFitSysWindow");
		SystemUIHelper.requestFitSysWindow(mControllerViewHolder.getView());
		SystemUIHelper.requestFitSysWindow(mPreloadingViewHolder.getView());
	}

	public void hideMediaQualityOptions() {
		mControllerViewHolder.hideMediaQualityItems();
	}
	
	/**
	 * Returns silently unless the media resource, its vod list (non-empty) and the current play
	 * index are all present. Item labels are the descriptions in vod list order.
	 */
	public void showMediaQualityOptions() {
		MediaResource mr = mParamsHolder.mParams.mMediaResource;
		if (mr == null || mr.mVodIndex == null) {
			return ;
		}

		ArrayList<CharSequence> itemList = new ArrayList<CharSequence>();
		ArrayList<PlayIndex> vl = mr.mVodIndex.mVodList;
		PlayIndex pi = mr.mPlayIndex;
		if (vl == null || vl.size() == 0 || pi == null) {
			return ;
		}

		// The preselected item is the last entry whose description equals the current one,
		// defaulting to 0. Example: list [A, B, C] with current B preselects 1.
		int checkedItem = 0;
		for (int i = 0; i < vl.size(); i++) {
			if (pi.mDescription.equals(vl.get(i).mDescription)) {
				checkedItem = i;
			}
			itemList.add(vl.get(i).mDescription);
		}
		final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);
		final int fcheckedItem = checkedItem;
		mControllerViewHolder.setMediaQualityItems(items, checkedItem,
				new SingleChoiceItemsView.OnItemClickListener() {
					@Override
					public void onClick(SingleChoiceItemsView view, int which) {
						view.dismiss();
						hideControllerView();
						// Picking the already-selected quality only closes the list; a different
						// index shows a center-of-bottom toast and starts a background re-resolve.
						if (fcheckedItem != which) {
							String fmt = getContext().getString(R.string.PlayerMediaType_Changing_Tips_FMT);
							showToastMessage(String.format(fmt, items[which]), PlayerMessages.ToastMessage.LENGTH_COMMON, true);
							changePlayIndex(which);
						}
					}
				});
		mControllerViewHolder.showMediaQualityItems();
	}

	/**
	 * Only a resolver that is still running is cancelled; an older, already cancelled one is left
	 * alone.
	 */
	protected void cancelChaningPlayIndex() {
		if (mMediaQualityPlayerParamsResolver != null && !mMediaQualityPlayerParamsResolver.isCanceld()){
			mMediaQualityPlayerParamsResolver.cancel();
		}
	}
	
	/**
	 * The current position is passed to the new resolver, and any earlier quality change is
	 * cancelled first, so only the latest selection is in flight.
	 */
	protected void changePlayIndex(int which) {
		cancelChaningPlayIndex();
		mMediaQualityPlayerParamsResolver = new MediaQualityPlayerParamsResolver(getContext(), 
				mHandler, mPreloadingViewHolder.getStageEventEcho(), mParamsHolder, which, mVideoView.getCurrentPosition());
		mExecutor.execute(mMediaQualityPlayerParamsResolver);
	}

	/**
	 * A missing resource or play index clears the quality label by passing null.
	 */
	public void updateMediaQualityStatus(MediaResource mr) {
		if (mr != null && mr.mPlayIndex != null) {
			mControllerViewHolder.setMediaQualityText(mr.mPlayIndex.mDescription);
		} else {
			mControllerViewHolder.setMediaQualityText(null);
		}
	}

	/**
	 * Nothing is reported unless all six sample points were captured; the map is cleared either
	 * way, so a partial run never leaks into the next playback.
	 */
	void CommitBufferQuality() {
		if (bufferQuality != null
				&& bufferQuality.get(1) != null
				&& bufferQuality.get(3) != null
				&& bufferQuality.get(5) != null
				&& bufferQuality.get(10) != null
				&& bufferQuality.get(15) != null
				&& bufferQuality.get(30) != null) {
			UMeng.feedEvent_VideoBufferingQualityReport(getContext(), 1, bufferQuality.get(1));
			UMeng.feedEvent_VideoBufferingQualityReport(getContext(), 3, bufferQuality.get(3));
			UMeng.feedEvent_VideoBufferingQualityReport(getContext(), 5, bufferQuality.get(5));
			UMeng.feedEvent_VideoBufferingQualityReport(getContext(), 10, bufferQuality.get(10));
			UMeng.feedEvent_VideoBufferingQualityReport(getContext(), 15, bufferQuality.get(15));
			UMeng.feedEvent_VideoBufferingQualityReport(getContext(), 30, bufferQuality.get(30));
		}
		if (bufferQuality != null) {
			bufferQuality.clear();
		}
	}

	/**
	 * Returns false while params are missing, for example before initAdapter.
	 */
	private boolean isLivePlaying() {
		return (mParamsHolder != null && mParamsHolder.mParams != null) ? mParamsHolder.mParams.isLive() : false;
	}

	/**
	 * Buffering is inferred from whether the buffering view is currently shown, not from player
	 * state.
	 */
	private boolean isVideoBuffering() {
		return (mBufferingView != null) ? mBufferingView.isShown() : false;
	}

	/**
	 * Returns false, doing nothing, when the adapter is released, the handler is gone or the
	 * activity was collected; otherwise every message, known or unknown, is reported as handled.
	 */
	public boolean handleMessage(Message msg) {
		if (!mIsAdapaterValid) {
			return false;
		}

		if (mHandler == null) {
			return false;
		}
		
		Context context = getContext();
		if (context == null) {
			return false;
		}

		switch (msg.what) {
		case PlayerMessages.MEDIA_RESOURCE_RESOLVE_BEGIN: // play url resolving begins
			mVideoView.mVVFeedSession.feedPlayurlGetBegin();
			break;
		case PlayerMessages.MEDIA_RESOURCE_RESOLVE_END: // play url resolving ends
			if (mParamsHolder.mParams != null && mParamsHolder.mParams.mMediaResource != null) {
				MediaResource mediaResouce = mParamsHolder.mParams.mMediaResource;
				PlayIndex playIndex = mediaResouce.mPlayIndex;
				// Only the play index type tag and source are sent; the last two fields are passed
				// as empty strings.
				mVideoView.mVVFeedSession.feedPlayurlGetEnd(playIndex.mTypeTag, playIndex.mFrom, "", "");
			}
			break;

		// This branch assumes the resolver filled mParamsHolder.mParams.mMediaResource and a play
		// index, and that the danmaku document exists, as the Assure checks require.
		case PlayerMessages.PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE: { // media resource resolved
			PlayerParams params = mParamsHolder.mParams;
			ResolveParams resolveParams = params.obtainResolveParams();
			MediaResource mediaResouce = params.mMediaResource;

			updateMediaQualityStatus(mediaResouce);
			PlayIndex playIndex = mediaResouce.mPlayIndex;
			
			Assure.checkNotNull(mParamsHolder.mDanmakuDocument);
			Assure.checkNotNull(mediaResouce);

			// An unplayable index is only reported; the branch still goes on to set a path and
			// start the view.
			if (!playIndex.isPlayable()) {
				UMengHelper.reportError(context,
						String.format(Locale.US, "null mrl: %s", mParamsHolder.getMediaInfoLine()));
			}
			
			MainApp.warnIfNetworkMeteredLong(context);
			mParamsHolder.mDanmakuDocument.feedDanmakuInfo(getContext(), resolveParams.mAvid);
			// Any session from an earlier resolve is dropped first, so a stream that is not "letv"
			// leaves mLetvFeedSession null.
			mLetvFeedSession = null;
			if (UMengVar.getVar_LetvFeed(context)) {
				Map<String, String> extraMediaInfo = playIndex.mExtraInfo;
				if (extraMediaInfo != null ) {
					String stream = extraMediaInfo.get("stream");
					if (!TextUtils.isEmpty(stream) && stream.equalsIgnoreCase("letv")) {
						String letvVid = extraMediaInfo.get("letv_vid");
						String letvVType = extraMediaInfo.get("letv_vtype");
						String videoUrl = playIndex.getFirstSegmentUrl();
						if (!TextUtils.isEmpty(letvVid) && !TextUtils.isEmpty(letvVType)) {
							LetvFeedSession letvFeedSession = new LetvFeedSession(context.getApplicationContext());
							letvFeedSession.setLetvVid(letvVid);
							letvFeedSession.setLetvVideoTypeText(letvVType);
							letvFeedSession.setLetvVideoMilliSeconds(playIndex.getTotalDuration());
							letvFeedSession.setLetvVideoUrl(videoUrl);
							letvFeedSession.feedAcInit();
							letvFeedSession.feedAcGslb(mParamsHolder.mUsedTimeForVideoUrlResolve);
							mLetvFeedSession = letvFeedSession;
						}
					}
				}
			}
			// Buffering-quality sampling starts only for streamed, not downloaded, media, stamped
			// with the current wall time via a BUFFERING_START message.
			if (mHandler != null) {
				if (!playIndex.mIsDownloaded) {
					Message message = mHandler.obtainMessage(PlayerMessages.PLAYER_PARAMS_PLAYER_BUFFERING_START);
					Long timeCur0 = System.currentTimeMillis();
					message.obj = timeCur0;
					mHandler.sendMessage(message);
				}
			}
			mVideoView.setVisibility(View.VISIBLE);
			// The normal MRL is preferred over the index MRL; when neither exists the view keeps
			// whatever path it already had.
			if (playIndex.hasNormalMrl()) {
				mVideoView.setVideoPath(mediaResouce.mPlayIndex.mNormalMrl);
			} else if (playIndex.hasIndexMrl()) {
				mVideoView.setVideoPath(mediaResouce.mPlayIndex.mIndexMrl);
			}
			mVideoView.mAvid = resolveParams.mAvid;
			mVideoView.start();
			mPreloadingViewHolder.hideRefresh();
		}
		break;
		
		// The refresh control is shown and buffering hidden before the error helper runs, because
		// that helper may immediately start another page.
		case PlayerMessages.PLAYER_PARAMS_FAILED_TO_RESOLVE: { // media resource resolving failed
			mPreloadingViewHolder.showRefresh();
			mPreloadingViewHolder.stopTvChanAnimation();

			if (mBufferingView != null) {
				if (mBufferingView.isShown()) {
					mBufferingView.setVisibility(View.GONE);
				}
			}
			
			// The dialog appears only when the helper did not move on to another page or silently
			// give up; its button does nothing beyond dismissing.
			if (handlePlayerCompletionActionError(ERROR_TYPE_RESOLVE_PARAMS)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.error));
				builder.setMessage(context.getString(R.string.PlayerError_resolve_fmt1, mParamsHolder.getMediaInfoLine()));
				builder.setPositiveButton(R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setCancelable(false).show();
			}
		}
		break;

		// With danmaku hidden by default it is hidden without a toast; otherwise the stage overlay
		// reports the text style in use.
		case PlayerMessages.DANMAKU_RESOLVED: // danmaku download ends
			if (mVideoView != null && mVideoView.mVVFeedSession != null) {
				mVideoView.mVVFeedSession.feedDanmakuDownloadEnd(String.valueOf(mParamsHolder.mParams.mResolveParams.mAvid),
						String.valueOf(mParamsHolder.mParams.mResolveParams.mPage));
			}
			if (mParamsHolder.mParams.mDanmakuHideByDefault) {
				hideDanmaku(false);
				mPreloadingViewHolder.getStageEventEcho().notify_DanmakuHideByDefault();
			} else {
				mPreloadingViewHolder.getStageEventEcho().notify_DanmakuTextStyle(mParamsHolder.mParams);
			}
			break;
			
		case PlayerMessages.DANMAKU_RESOLVE_BEGIN: // danmaku download begins
			if (mVideoView != null && mVideoView.mVVFeedSession != null) {
				mVideoView.mVVFeedSession.feedDanmakuDownloadBegin();
			}
			break;
		case PlayerMessages.PLAYER_PARAMS_SEND_PLAYER_REPORT: // player error report
			// msg.obj must be a non-null VideoPlayerErrorInfo; the current activity is attached to
			// it just before reporting.
			PlayerErrorReporter.VideoPlayerErrorInfo infoPlayerError = (PlayerErrorReporter.VideoPlayerErrorInfo) msg.obj;
			infoPlayerError.context = getContext();
			PlayerErrorReporter.reportPlayerError(infoPlayerError);
			break;
			
		case PlayerMessages.PLAYER_PARAMS_SEND_RESOLVE_REPORT: // resolve error report
			// Unlike the player report, a null payload here is skipped.
			VideoResolveErrorReporter.VideoResolveErrorInfo infoResolveError = (VideoResolveErrorReporter.VideoResolveErrorInfo) msg.obj;
			if (infoResolveError != null) {
				infoResolveError.context = getContext();
				VideoResolveErrorReporter.reportVideoResolveError(infoResolveError);
			}
			break;
			
		// msg.obj carries the Long wall time taken when the resolve succeeded; the first sample is
		// requested immediately.
		case PlayerMessages.PLAYER_PARAMS_PLAYER_BUFFERING_START: // playback start time for buffer quality statistics
			timeCur = (Long) msg.obj;
			if (mHandler != null) {
				mHandler.sendEmptyMessage(PlayerMessages.PLAYER_PARAMS_PLAYER_BUFFERING_UPDATE) ;
			}
			break;
			
		// Samples once per second of wall time while the position is under 40 s. At playback
		// seconds 1, 3, 5, 10, 15 and 30 it stores the wall seconds elapsed since PLAYER_PARAMS_PLAYER_BUFFERING_START, but only
		// if they are at least the playback seconds. Example: at second 10 with 14 s elapsed, "14"
		// is stored under key 10.
		case PlayerMessages.PLAYER_PARAMS_PLAYER_BUFFERING_UPDATE: // buffer quality sampling
			if (mVideoView != null) {
				if (mVideoView.getCurrentPosition() < 40000) {					
					if (mHandler != null) {
						// Position is truncated to whole seconds, and samples are about a second
						// apart, so a target second can be sampled twice (the later value
						// overwrites) or missed entirely, which blocks the final report.
						long second_mp = ((mVideoView.getCurrentPosition()) / 1000);
						if (second_mp == 1 ||
							second_mp == 3||
							second_mp == 5||
							second_mp == 10||
							second_mp == 15||
							second_mp == 30) {
							long fact_time = (((System.currentTimeMillis()) - (timeCur)) / 1000);
							int play_time = (int) second_mp;
							if (bufferQuality != null) {
								if (fact_time >= play_time) {
									bufferQuality.put(play_time, new StringBuilder(String.valueOf(fact_time)).toString());
								}
							}
						}
						mHandler.sendEmptyMessageDelayed(PlayerMessages.PLAYER_PARAMS_PLAYER_BUFFERING_UPDATE, 1000);
					} else {
						CommitBufferQuality();
						mHandler.removeMessages(PlayerMessages.PLAYER_PARAMS_PLAYER_BUFFERING_UPDATE);
					}
				} else {
					// Once playback passes 40 s the collected samples are committed and the
					// sampling loop ends.
					CommitBufferQuality();
					mHandler.removeMessages(PlayerMessages.PLAYER_PARAMS_PLAYER_BUFFERING_UPDATE);
				}
			} else {
				CommitBufferQuality();
				mHandler.removeMessages(PlayerMessages.PLAYER_PARAMS_PLAYER_BUFFERING_UPDATE);
			}
			break;
			
		// Payload is the latest Integer online count; a null payload is ignored.
		case PlayerMessages.PLAYER_ONLINE_STATE_UPDATE: // live online count update
			if (mControllerViewHolder != null) {
				Integer onlineCount = (Integer) msg.obj;
				if (onlineCount != null) {
					mControllerViewHolder.updateOnlineState(onlineCount);
				}
			}
			break;
			
		// Watchdog re-posted every 500 ms while buffering lasts. A position change under 5 s, or
		// any change once two far jumps have been counted, ends buffering; a jump of 5 s or more
		// counts as a seek and waits. Example: 10000 to 30000 counts 1; 30000 to 30500 then ends
		// it.
		case PlayerMessages.CHECK_BUFFERING: // buffering watchdog
			BufferingState state = (BufferingState) msg.obj;
			if (state != null) {
				int posChangeCounter = state.posChangedCounter;
				int lastPos = state.lastPosition;
				int pos = mVideoView.getCurrentPosition();
				long startBufferingTime = state.startBufferingTime;
				
				// The break leaves the switch, so the ended watchdog is not re-posted.
				if (pos != lastPos && mVideoView.isPlayable()) {
					if (Math.abs(pos - lastPos) < 5000 || posChangeCounter >= 2) {
						DebugLog.vfmt(TAG, "buffering end  %d -> %d", lastPos, pos);
						mBufferingView.setVisibility(View.GONE);
						break;
					} else {
						DebugLog.vfmt(TAG,"[%d] continue buffering due to too far seek %d -> %d", posChangeCounter, lastPos, pos);
						posChangeCounter += 1;
						lastPos = pos;
					}
				} else if ((pos == lastPos || mVideoView.isPlayable() == false) && !mIsStopped) {
					// After 50 s without progress, live playback quits with a toast; on-demand
					// playback shows a toast and restarts the 50 s timer, so the warning repeats
					// at most every 50 s.
					if (System.currentTimeMillis() - startBufferingTime > 50000) {
						if (isLivePlaying()) {
							dispatchPlayerCompletionAction(PlayerStrategy.PLAYER_COMPLETION_ACTION_QUIT);
							ToastHelper.showToast(getContext(), R.string.PlayerStageStatus_live_play_end, 5000);
						} else {
							showToastMessage(R.string.VideoView_buffering_long_time);
						}
						startBufferingTime = System.currentTimeMillis();
					}
				}
				// The previous pending check is removed before posting, keeping one
				// CHECK_BUFFERING in flight for the shared BufferingState.
				mHandler.removeMessages(PlayerMessages.CHECK_BUFFERING);
				Message message = mHandler.obtainMessage(PlayerMessages.CHECK_BUFFERING);
				state.lastPosition = lastPos;
				state.posChangedCounter = posChangeCounter;
				state.startBufferingTime = startBufferingTime;
				message.obj = state;
				mHandler.sendMessageDelayed(message, 500);
			}
			break;
			
		// Saves only a reasonable position at least 10 s from the last saved one. Example: last
		// saved 60000; at 65000 nothing is saved, at 71000 it is.
		case PlayerMessages.SAVE_BREAK_POINT: { // save break point
			long duration = mVideoView.getDuration();
			long position = mVideoView.getCurrentPosition();
			if (VideoBreakPoint.isReasonableBreakPoint(position, duration) &&
					(Math.abs(position - mBreakPoint.mPosition) >= BREAK_POINT_SAVE_PERIOD_MS)) {
				DebugLog.dfmt(TAG, "bp: %s", TimeFormater.formatTime(position));
				mBreakPoint.mPosition = position;
				mBreakPoint.mDuration = duration;
				mBreakPointStorage.asyncWrite(mBreakPoint);
			}
			mHandler.removeMessages(PlayerMessages.SAVE_BREAK_POINT);
			// The loop stops after stop(); MEDIA_PLAYER_PREPARED restarts it.
			if (!mIsStopped) {
				mHandler.sendEmptyMessageDelayed(PlayerMessages.SAVE_BREAK_POINT,
						BREAK_POINT_SAVE_PERIOD_MS + 1000);
			}
		}
		break;
		case PlayerMessages.MEDIA_PLAYER_PREPARED: // player prepared
			// Captured before mPrepared is set, so the resume prompt below is offered only on the
			// first preparation since start().
			boolean isFirstPrepared = !mPrepared;

			if (mLetvFeedSession != null) {
				mLetvFeedSession.feedAcCload();
				mLetvFeedSession.feedAcPlay();
				mLetvFeedSession.startFeedAcTime(mVideoView);
			}
			
			mPrepared = true;
			mPreloadingViewHolder.getView().setVisibility(View.GONE);
			mBufferingView.setVisibility(View.GONE);
			mNavHider.forceHideImmediately();

			// The danmaku player is created or resumed before any seek below, so that seekTo can
			// forward the seek to it.
			createDanmakuPlayerAndStart();
			
			// A reset start time takes priority. This break skips the resume prompt and does not
			// schedule the SAVE_BREAK_POINT save here. The time is cleared to -1 so a later preparation does
			// not seek again.
			if (mParamsHolder.mResetStartTimeMS > 0) {
				DebugLog.e(TAG, new StringBuilder("seek to:").append(mParamsHolder.mResetStartTimeMS).toString());
				seekTo(mParamsHolder.mResetStartTimeMS);
				mParamsHolder.mResetStartTimeMS = -1;
				break;
			} else {
				// seek to mStartTimeMS or seek to danmaku seek event action time
				long startTime = mParamsHolder.mStartTimeMS;
				// When the danmaku document has a player seek script, the time from its first
				// script item wins if later than the stored start time, and the prompt uses the
				// script wording. Example: start 0 and script 90000 give 90000.
				boolean useScriptSeekPosition = false;
				if (mParamsHolder.mDanmakuDocument.hasPlayerSeekScript()) {
					long playerScriptSeekPosition = DanmakuDocument.getTimeMSFromPlayerSeekScript(
							mParamsHolder.mDanmakuDocument.mPlayerScriptItems.get(0).getText());
					if (startTime < playerScriptSeekPosition) {
						startTime = playerScriptSeekPosition;
						useScriptSeekPosition = true;
					}
				}
				long duration = mVideoView.getDuration();
				// The resume offer does not seek by itself; the seek happens only if the user taps
				// resume. Without an offer, any stored break point for this cid is deleted.
				if (isFirstPrepared && startTime > 0 &&
						VideoBreakPoint.isReasonableBreakPoint(startTime, duration)) {
					final long seekPosition = startTime;
					String startTimeString = TimeFormater.formatTime(startTime);
					mPlayerBreakPointViewHolder.initView(getActivity(), (ViewGroup) getActivity().findViewById(R.id.controller_root));
					mPlayerBreakPointViewHolder.setResumePlayClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							seekTo(seekPosition);
						}
					});
					mPlayerBreakPointViewHolder.show(context.getString(
							useScriptSeekPosition ?
									R.string.PlayerBreakPoint_resume_break_poing_fmt3 :
									R.string.PlayerBreakPoint_resume_break_poing_fmt2,
							startTimeString));
				} else {
					mBreakPointStorage.asyncDelete(mParamsHolder.mParams.obtainResolveParams().mCid);
				}
			}

			// First break-point save, 10 s after preparation; the save handler reschedules itself
			// from there.
			mHandler.sendEmptyMessageDelayed(PlayerMessages.SAVE_BREAK_POINT, BREAK_POINT_SAVE_PERIOD_MS);
			break;
			
		// Break-point saving stops and the stored point is deleted before the completion action
		// runs, so the finished page will not offer a resume next time.
		case PlayerMessages.MEDIA_PLAYER_COMPLETION: { // playback completed
			if (mLetvFeedSession != null) {
				mLetvFeedSession.feedAcEnd();
			}
			mBufferingView.setVisibility(View.GONE);

			if (mDanmakuPlayer != null) {
				mDanmakuPlayer.pause();
			}

			mHandler.removeMessages(PlayerMessages.SAVE_BREAK_POINT);
			mBreakPointStorage.asyncDelete(mParamsHolder.mParams.obtainResolveParams().mCid);
			dispatchPlayerCompletionAction(mParamsHolder.mParams);
		}
		break;
		
		case PlayerMessages.DANMAKU_INPUT_FINISHED: // show controller and resume playback
			mControllerViewHolder.showAndFade();
			if (!isLivePlaying()) {
				// 直播除外
				if (mVideoView.isPlaying() == false) {
					mControllerViewHolder.togglePlayPause();
				}
			}
			break;
			
		// The same CommentItem goes into the document and to the danmaku player, which must
		// already exist when this message arrives.
		case PlayerMessages.DANMAKU_APPEND_NEW: // append danmaku
			if (mParamsHolder.mDanmakuDocument != null) {
				mParamsHolder.mDanmakuDocument.appendDanmaku((CommentItem) msg.obj);
				mDanmakuPlayer.onDanmakuAppended((CommentItem) msg.obj);
			}
			break;

		case PlayerMessages.DANMAKU_APPEND_NEW_DMID_FROM_ME: { // append own danmaku id
			if (mDanmakuPlayer != null) {
				mDanmakuPlayer.appendMyDmId(msg.obj.toString());
			}
			break;
		}
		
		// The toast view is initialised against controller_root on every show, after the center
		// toast is dismissed.
		case PlayerMessages.SHOW_TOAST_MESSAGE: // bottom toast
			mPlayerCenterToastMessageViewHolder.dismiss();
			
			PlayerMessages.ToastMessage tmsg = (PlayerMessages.ToastMessage) msg.obj;
			mPlayerToastMessageViewHolder.initView(getActivity(), (ViewGroup) getActivity().findViewById(R.id.controller_root));
			mPlayerToastMessageViewHolder.show(tmsg.text, tmsg.duration, tmsg.showAtBottom);
			break;
			
		case PlayerMessages.HIDE_TOAST_MESSAGE: { // dismiss toasts
			mPlayerToastMessageViewHolder.dismiss();
			mPlayerCenterToastMessageViewHolder.dismiss();
		}
		break;
		
		case PlayerMessages.SHOW_CENTER_TOAST_MESSAGE: // center toast
			mPlayerToastMessageViewHolder.dismiss();
			tmsg = (PlayerMessages.ToastMessage) msg.obj;
			mPlayerCenterToastMessageViewHolder.initView(getActivity(), (ViewGroup) getActivity().findViewById(R.id.controller_root));
			mPlayerCenterToastMessageViewHolder.show(tmsg.text, tmsg.duration, tmsg.showAtBottom);
			break;
			
		// Runs only while the uploader socket is connected and both play index and resolve params
		// exist; if any check fails the message is not re-posted and the loop ends.
		case PlayerMessages.FEED_TRAFFIC_STATS: { // periodic traffic stats upload
			if (mTrafficSocketUploader != null && mTrafficSocketUploader.isSocketConnected()) {
				if (mParamsHolder.mParams == null || 
						mParamsHolder.mParams.mMediaResource == null) {
					break;
				}
				MediaResource mr = mParamsHolder.mParams.mMediaResource;
				if (mr != null && mParamsHolder != null && mParamsHolder.mParams != null) {
					ResolveParams rp = mParamsHolder.mParams.mResolveParams;
					PlayIndex pi = mr.mPlayIndex;
					if (pi != null && rp != null) {
						// The URL sent is the first segment URL, or the meta URL of segment 0 when
						// there is no first segment URL.
						mTrafficSocketUploader.feedTrafficStats(rp.mCid,
								(int) pi.getTotalDuration(), pi.getFirstSegmentUrl() == null ? pi.getSegment(0).mMetaUrl : pi.getFirstSegmentUrl(), false);
						mHandler.sendEmptyMessageDelayed(PlayerMessages.FEED_TRAFFIC_STATS,
								FEED_TRAFFIC_STATS_PERIOD_MS);
					}
				}
			}
		}
		break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Returns whether the caller should show its error dialog. Only completion actions PLAY_NEXT and PLAY_NEXT_LOOP try
	 * to move to another page. Every other action keeps the dialog.
	 */
	private boolean handlePlayerCompletionActionError(int errorType) {
		// Only PLAY_NEXT and PLAY_NEXT_LOOP reach the page-moving logic; for any other action this
		// returns true without side effects.
		boolean showErrorDialog = true;
		if (mParamsHolder.mParams != null && 
				(mParamsHolder.mParams.mPlayerCompletionAction == PlayerStrategy.PLAYER_COMPLETION_ACTION_PLAY_NEXT ||
				mParamsHolder.mParams.mPlayerCompletionAction == PlayerStrategy.PLAYER_COMPLETION_ACTION_PLAY_NEXT_LOOP)) {
			
			// The toast names the title of the page that failed, since the resolve params have not
			// moved yet.
			if (mParamsHolder.mParams.mResolveParamsArray != null && mParamsHolder.mParams.mResolveParamsArray.length > 1) {
				showToastMessage(R.string.PlayerController_toast_message_onerror_play_next,
						mParamsHolder.mParams.obtainResolveParams().mPageTitle);
			}

			// On the last page the error is swallowed with no dialog and no move. Example: 3 pages
			// at position 2 return false.
			if (mParamsHolder.mParams.mResolveParamsArray != null
					&& mParamsHolder.mParams.mResolveParamsArray.length == mParamsHolder.mPagePosition + 1) {
				return false;
			} else {
				// A resolve failure in local-only mode skips ahead. The current index is found by
				// page number when unknown and clamped to 0; on or past the last page, playback
				// parks there with danmaku dropped and a 30-second not-downloaded toast.
				if (errorType == ERROR_TYPE_RESOLVE_PARAMS && mParamsHolder.mParams.mLocalOnly) {
					showErrorDialog = false;
					int index = mParamsHolder.mPagePosition;
					ResolveParams[] rArray = mParamsHolder.mParams.mResolveParamsArray;
					if (index == -1) {
						int page = mParamsHolder.mParams.mResolveParams.mPage;
						for (int i = 0; i < rArray.length; ++i) {
							if (rArray[i].mPage == page) {
								index = i;
								break;
							}
						}
					}
					if (index < 0 || index >= rArray.length) {
						index = 0;
					}
					if (index >=  rArray.length - 1) {
						showErrorDialog = false;
						mParamsHolder.mPagePosition = rArray.length - 1;
						mParamsHolder.mStartTimeMS = -1;
						mParamsHolder.mResetStartTimeMS = -1;
						mParamsHolder.mParams.mResolveParams = rArray[mParamsHolder.mPagePosition];
						
						if (mDanmakuPlayer != null) {
							mDanmakuPlayer.clear();
							mDanmakuPlayer.release();
							mDanmakuPlayer = null;
						}
						mControllerViewHolder.setDanmakuPlayer(null);

						stop();
						mControllerViewHolder.showNoFade();
						showToastMessage(R.string.PlayerController_toast_message_not_downloaded, PlayerMessages.ToastMessage.LENGTH_LONG_30SEC);
						return showErrorDialog;
					} else {
						// The position is set to the current index, not the next one, because the
						// dispatched action increments it itself.
						mParamsHolder.mPagePosition = index;
						mParamsHolder.mStartTimeMS = -1;
						mParamsHolder.mResetStartTimeMS = -1;
						mParamsHolder.mParams.mResolveParams = rArray[mParamsHolder.mPagePosition];
						dispatchPlayerCompletionAction(mParamsHolder.mParams.mPlayerCompletionAction);
					}
				} else {
					// For a player error, or a non-local resolve failure, the dialog is suppressed
					// when the action reports that no next page exists.
					if (!dispatchPlayerCompletionAction(mParamsHolder.mParams.mPlayerCompletionAction)) {
						showErrorDialog = false;
					}
				}
			}
			// The title follows whatever resolve params are now current, which may be a new page.
			setTitle(mParamsHolder.mParams.mResolveParams.mPageTitle);
			if (mBufferingView != null) {
				if (mBufferingView.isShown()) {
					mBufferingView.setVisibility(View.GONE);
				}
			}
		}
		return showErrorDialog;
	}
	
	private boolean dispatchPlayerCompletionAction(PlayerParams params) {
		return dispatchPlayerCompletionAction(params.mPlayerCompletionAction);
	}

	/**
	 * 
	 * @param action
	 * @return false if auto-next has no next page to play, otherwise true.
	 */
	private boolean dispatchPlayerCompletionAction(int action) {
		// Always true except when PLAY_NEXT finds no next page; after every action the break
		// point's cid follows the current resolve params.
		boolean result = true;
		
		// Any in-flight quality change is cancelled first, so its result cannot land on a paused,
		// quit or new page.
		cancelChaningPlayIndex();
		switch (action) {
		// Unlocks a locked screen so the user can reach the controller, which stays visible
		// without fading.
		case PlayerStrategy.PLAYER_COMPLETION_ACTION_PAUSE: {
			if (mLockViewHolder.isLocked()) {
				// 锁定状态下 , 播放完毕 , 解锁
				mLockViewHolder.unlock();
			}
			if (mBufferingView.isShown()) {
				mBufferingView.setVisibility(View.GONE);
			}
			mControllerViewHolder.showNoFade();
			mNavHider.show();
		}
			break;

		case PlayerStrategy.PLAYER_COMPLETION_ACTION_QUIT:
			if (mBufferingView.isShown()) {
				mBufferingView.setVisibility(View.GONE);
			}
			getActivity().finish();
			break;

		// Clearing the start times and the media resource makes start() re-resolve the same page
		// and play it from the beginning.
		case PlayerStrategy.PLAYER_COMPLETION_ACTION_LOOP:
			mBufferingView.setVisibility(View.VISIBLE);
			mParamsHolder.mStartTimeMS = -1;
			mParamsHolder.mResetStartTimeMS = -1;
			mParamsHolder.mParams.mMediaResource = null;
			start(false);
			break;

		default: {
			// play the next page
			mBufferingView.setVisibility(View.VISIBLE);

			int index;
			PlayerParams params = mParamsHolder.mParams;
			ResolveParams[] rArray = params.mResolveParamsArray;
			do {
				if (rArray == null ||
						rArray.length <= 0) {
					break;
				}

				// With no known position the index is found by matching the current page number
				// and adding one; an unmatched page leaves -1, which PLAY_NEXT treats as the end
				// and other actions wrap to 0.
				index = mParamsHolder.mPagePosition;
				if (index == -1) {
					int page = params.mResolveParams.mPage;
					for (int i = 0; i < rArray.length; ++i) {
						if (rArray[i].mPage == page) {
							index = i + 1;
							break;
						}
					}
				} else {
					index = ++mParamsHolder.mPagePosition;
				}
				// PLAY_NEXT stops at the end of the list, falls back to PAUSE and returns false.
				// Other actions wrap to page 0. Example: 3 pages at position 2 gives index 3, so
				// PLAY_NEXT stops and PLAY_NEXT_LOOP plays page 0.
				if (action == PlayerStrategy.PLAYER_COMPLETION_ACTION_PLAY_NEXT && (rArray.length <= 1 || index < 0 || index >= rArray.length)) {
					mParamsHolder.mPagePosition = -1;
					dispatchPlayerCompletionAction(PlayerStrategy.PLAYER_COMPLETION_ACTION_PAUSE);
					return false;
				}
				if (index < 0 || index >= rArray.length) {
					index = 0;
				}
				playResolveParam(index);
			} while (false);
		}
		break;
		}
		
		// After any action, break points are saved under the cid of the page now current.
		if (mBreakPoint != null) {
			mBreakPoint.mCid = mParamsHolder.mParams.mResolveParams.mCid;
		}
		return result;
	}

	/**
	 * The index must lie within the array; both callers keep it in range. The media resource is
	 * cleared to force a fresh resolve, and the flag set here makes the next preparation rebuild
	 * the danmaku player.
	 */
	private void playResolveParam(int index) {
		PlayerParams params = mParamsHolder.mParams;
		ResolveParams[] rArray = params.mResolveParamsArray;
		if (rArray == null || rArray.length <= 0) {
			return ;
		}

		mParamsHolder.mPagePosition = index;
		mParamsHolder.mStartTimeMS = -1;
		mParamsHolder.mResetStartTimeMS = -1;
		mParamsHolder.mParams.mResolveParams = rArray[index];
		mParamsHolder.mParams.mMediaResource = null;
		setTitle(mParamsHolder.mParams.mResolveParams.mPageTitle);
		mFromPreviousResolveParams = true;
		start(false);
		mControllerViewHolder.setPageListSelectedPosition(index);

		// The selected avid and page are written to the page history in the background.
		new VideoPageHistoryDBStorage(getContext()).asyncWriteHistory(
				rArray[index].mAvid, rArray[index].mPage);
	}

	private void showToastMessage(int resId) {
		showToastMessage(resId, PlayerMessages.ToastMessage.LENGTH_COMMON);
	}

	/**
	 * The resource string is looked up only while the handler and activity exist; otherwise the
	 * toast is dropped without notice.
	 */
	private void showToastMessage(int resId, int duration) {
		if (mHandler != null) {
			Activity ctx = getActivity();
			if (ctx != null) {
				String text = ctx.getResources().getString(resId);
				showToastMessage(text, duration, true);
			}
		}
	}

	private void showToastMessage(int resId, Object... args) {
		showToastMessage(resId, PlayerMessages.ToastMessage.LENGTH_COMMON, args);
	}

	/**
	 * The resource text is used as a String.format pattern with args, for example a page title.
	 */
	private void showToastMessage(int resId, int duration, Object... args) {
		if (mHandler != null) {
			Activity ctx = getActivity();
			if (ctx != null) {
				String text = ctx.getResources().getString(resId);
				showToastMessage(String.format(text, args), duration, true);
			}
		}
	}

	private void showToastMessage(String text) {
		showToastMessage(text, PlayerMessages.ToastMessage.LENGTH_COMMON, true);
	}
	
	/**
	 * Empty text is dropped. Bottom toasts use SHOW_TOAST_MESSAGE and center toasts use SHOW_CENTER_TOAST_MESSAGE, and showing
	 * either one dismisses the other.
	 */
	private void showToastMessage(String text, int duration, boolean showAtBottom) {
		if (mHandler != null && !TextUtils.isEmpty(text)) {
			int i = (showAtBottom) ? PlayerMessages.SHOW_TOAST_MESSAGE : PlayerMessages.SHOW_CENTER_TOAST_MESSAGE;
			mHandler.obtainMessage(i, PlayerMessages.ToastMessage.obtain(text, duration, showAtBottom)).sendToTarget();
		}
	}

	/**
	 * Only a pending bottom toast is cancelled; the hide message dismisses both toast views after
	 * the delay. Example: onUp passes 100 ms.
	 */
	private void hideToastMessage(int delay) {
		if (mHandler != null) {
			mHandler.removeMessages(PlayerMessages.SHOW_TOAST_MESSAGE);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(PlayerMessages.HIDE_TOAST_MESSAGE), delay);
		}
	}

	private void hideToastMessage() {
		hideToastMessage(0);
	}

	private void createDanmakuPlayerAndStart() {
		// A collected activity leaves mDanmakuPlayer null, which the other danmaku paths check
		// for.
		Activity activity = mWeakActivity.get();
		if (activity == null) {
			mDanmakuPlayer = null;
			return;
		}

		// Computed before any release, so a player the user had hidden stays hidden after being
		// rebuilt for a new page.
		boolean danmakuhidebydefault = (mParamsHolder.mParams.mDanmakuHideByDefault || (mDanmakuPlayer != null && !mDanmakuPlayer.isShowing()) ?
				true : false);
		if (mFromPreviousResolveParams) {
			// switching to another page recreates the danmaku player; a quality change keeps it
			mFromPreviousResolveParams = false;
			if (mDanmakuPlayer != null) {
				mDanmakuPlayer.clear();
				mDanmakuPlayer.release();
				mDanmakuPlayer = null;
			}
		}

		// A reused player keeps its state; for live playback its live danmaku is cleared, and it
		// is resumed if paused, but start() is not called again.
		if (mDanmakuPlayer != null) {
			if(isLivePlaying()){
				mDanmakuPlayer.removeAllLiveDanamkus();
			}
			if (mDanmakuPlayer.isPaused()) {
				mDanmakuPlayer.resume();
			}
		} else {
			// The new player is configured with the params' engine, the video view's codec config
			// and current media info.
			mDanmakuPlayer = DanmakuPlayerCreator.create(mParamsHolder.mParams.mDanmakuEngine,
					mVideoView.mCodecConfig,
					mVideoView.getMediaInfo().mMediaInfo);

			((AbsLiveDanmakuPlayer) mDanmakuPlayer).setOnLiveServerCommandListener(new AbsLiveDanmakuPlayer.OnLiveServerCommandListener() {
				@Override
				public void onOnlineStateUpdate(int count) {
					// Server-pushed online counts are ignored outside live playback.
					if (!isLivePlaying()) {
						return;
					}
					// Removing the pending PLAYER_ONLINE_STATE_UPDATE first leaves only the latest online count to be
					// shown.
					if (mHandler != null) {
						mHandler.removeMessages(PlayerMessages.PLAYER_ONLINE_STATE_UPDATE);
						mHandler.obtainMessage(PlayerMessages.PLAYER_ONLINE_STATE_UPDATE, Integer.valueOf(count)).sendToTarget();
					}
				}

				/**
				 * 
				 * @param command
				 *            [ "BLOCK" ] [ "PREPARING" ] [ "END" ]
				 */
				@Override
				public void onCommandReceived(String command) {
					if (!isLivePlaying() || mHandler == null) {
						return;
					}

					// Commands are matched as exact JSON array strings; any of the three quits the
					// player with a matching five-second toast, posted to mHandler rather than run
					// on the calling thread.
					if ("[\"PREPARING\"]".equals(command) ||
							"[\"END\"]".equals(command) ||
							"[\"BLOCK\"]".equals(command)) {
						final int resId = "[\"PREPARING\"]".equals(command) ? R.string.PlayerStageStatus_live_play_preparing
								: "[\"BLOCK\"]".equals(command) ? R.string.PlayerStageStatus_live_play_block
										: R.string.PlayerStageStatus_live_play_end;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								dispatchPlayerCompletionAction(PlayerStrategy.PLAYER_COMPLETION_ACTION_QUIT);
								ToastHelper.showToast(getContext(), resId, 5000);
							}
						});
					}
				}
			});

			// The view is initialised and linked to the controller before start() runs at the end
			// of this branch.
			mDanmakuPlayer.initView((ViewGroup) activity.findViewById(R.id.danmaku_view),
					mParamsHolder.mParams.mDanmakuDFMRenderingType);
			mControllerViewHolder.setDanmakuPlayer(mDanmakuPlayer);

			// the live danmaku player also uploads the traffic stats
			mTrafficSocketUploader = (AbsLiveDanmakuPlayer) mDanmakuPlayer;

			MediaResource mediaResouce = mParamsHolder.mParams.mMediaResource;
			PlayIndex playIndex = null;
			if (mediaResouce != null) {
				playIndex = mediaResouce.mPlayIndex;
			}

			// Traffic stats are uploaded only for streamed media and never for the Android player.
			// Once connected, FEED_TRAFFIC_STATS repeats every 30 s.
			if (mHandler != null && mTrafficSocketUploader != null && playIndex != null && !playIndex.mIsDownloaded) {
				// Only non-downloaded streams reach this point. ANDROID_PLAYER disables upload,
				// VLC_PLAYER and IJK_PLAYER consult the remote flag, and any other player does
				// neither.
				PlayerCodecConfig.Player curPlayer = mVideoView.mCodecConfig.mPlayer;

				if (PlayerCodecConfig.Player.ANDROID_PLAYER.equals(curPlayer)) {
					// native player不上传
					mTrafficSocketUploader.disableTrafficStatsUpload();
				} else if (PlayerCodecConfig.Player.VLC_PLAYER.equals(curPlayer) ||
						PlayerCodecConfig.Player.IJK_PLAYER.equals(curPlayer)) {
					int tsuFlag = UMengVar.getVar_TrafficStatsUpload(getContext());
					DebugLog.i(TAG, "flag from umeng:"+tsuFlag);
					if (0 != tsuFlag) {
						// 0 : nothing
						// 1 : always upload
						// 2 : upload only on high profile devices
						// 3 : upload except on high profile devices
						boolean upload = false;
						switch (tsuFlag) {
						case 1:
							upload = true;
							break;
						case 2:
							upload = SystemEvaluation.isHighProfileDevice() && (LibBili.getCpuCount() >= 2);
							break;
						case 3:
							// Example: flag 3 on a single-core device gives true, because the
							// high-profile test needs at least two CPUs.
							upload = !(SystemEvaluation.isHighProfileDevice() && (LibBili.getCpuCount() >= 2));
							break;
						default:
							break;
						}
						DebugLog.i(TAG, "flag:"+tsuFlag+"upload:"+upload);
						if (upload) {
							BiliStatResolver.setTrafficSocketUploader(mTrafficSocketUploader);

							BLAMyInfo myInfo = BLAClient.defaultClient(getContext()).loadMyInfo();
							// A missing account gives mid "0"; the socket is keyed by the current
							// cid, and the first stats message follows 30 s later.
							String mid = (myInfo == null) ? "0" : myInfo.mMid;

							mTrafficSocketUploader.connectSocket(mParamsHolder.mParams.obtainResolveParams().mCid, mid);
							mHandler.sendEmptyMessageDelayed(PlayerMessages.FEED_TRAFFIC_STATS,
									FEED_TRAFFIC_STATS_PERIOD_MS);
						}
					}
				}
			}

			// Hiding happens before start(), and without a toast.
			if (danmakuhidebydefault) {
				hideDanmaku(false);
			}

			BLAMyInfo myInfo = BLAClient.defaultClient(getContext()).loadMyInfo();
			// Falls back to "0" when account info is missing or its mid is empty; the mid is then
			// parsed as an int for the player.
			String smid = (myInfo != null && !TextUtils.isEmpty(myInfo.mMid)) ? myInfo.mMid : "0";
			// The ticker reads the video view's position, which keeps danmaku time tied to
			// playback time.
			mDanmakuPlayer.start(mParamsHolder.mParams, mParamsHolder.mDanmakuDocument, new MediaTicker(mVideoView),
					Integer.parseInt(smid));
		}
	}

	/**
	 * Returns false for keys left to the caller. In focused mode only BACK and MENU are consumed;
	 * without focus only the four D-pad directions are.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Focus mode covers the danmaku input, a focused controller or the open danmaku options
		// panel; BACK closes the input first, then the panel.
		if (mDanmakuInputViewHolder.isInputViewFocused() || mControllerViewHolder.isControllerFocused()
				|| mControllerViewHolder.isDanmakuOptionsPannelShowing()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if (mDanmakuInputViewHolder.isInputViewFocused()) {
					mDanmakuInputViewHolder.finishInput();
				} else if (mControllerViewHolder.isDanmakuOptionsPannelShowing()) {
					mControllerViewHolder.hideDanmakuOptionsPannel();
				}
			}
				break;

			case KeyEvent.KEYCODE_MENU:
				break;

			default:
				// Other keys return before focus mode is left, so the controller stays focused for
				// them.
				return false;
			}
			if (mControllerViewHolder.isControllerFocused()) {
				mControllerViewHolder.exitControllerFocusedMode();
			}
		} else {
			// 无焦点
			switch (keyCode) {
			// The controller is shown before seeking so the seek bar change is visible.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				mControllerViewHolder.showAndFade();
				mControllerViewHolder.seekRelative(-(DPAD_SEEK_STEP));
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mControllerViewHolder.showAndFade();
				mControllerViewHolder.seekRelative(DPAD_SEEK_STEP);
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				// One volume step per press; the level bar is hidden 5 s later unless another
				// press reschedules it.
				mAudioController.changeVolumeDiff(1);
				mGestureListener.hideLevelBar(5000L);
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				mAudioController.changeVolumeDiff(-1);
				mGestureListener.hideLevelBar(5000L);
				break;

			default:
				result = false;
				break;
			}
		}
		return result;
	}

	private PlayerControllerViewHolder.OnPageListItemClick mOnPageListItemClick = new PlayerControllerViewHolder.OnPageListItemClick() {
		@Override
		public void onClick(int position) {
			// Positions outside the resolve params array, or missing params, are ignored.
			if (mParamsHolder == null ||
					mParamsHolder.mParams == null ||
					mParamsHolder.mParams.mResolveParamsArray == null ||
					position < 0 ||
					position >= mParamsHolder.mParams.mResolveParamsArray.length) {
				return ;
			}
			ResolveParams params = mParamsHolder.mParams.mResolveParamsArray[position];
			
			if (mControllerViewHolder != null) {
				mControllerViewHolder.hidePageListPannel();
			}
			playResolveParam(position);
		}
	};
	
	/**
	 * One click listener serves the preloading back button, the options anchor and every
	 * controller child, dispatching on view id; it does nothing once the activity is gone.
	 */
	private View.OnClickListener mOnControllerClicked = new View.OnClickListener() {
		public void onClick(final View v) {
			Activity activity = getActivity();
			if (activity == null) {
				return ;
			}

			switch (v.getId()) {
			// Tapping the title is consumed with no action.
			case R.id.title:
				break;

			case R.id.page_list_selector:
				mControllerViewHolder.showPageList();
				break;

			case R.id.controller_underlay:
				showControllerView();
				break;

			// Tapping the controller itself hides it along with the input and the navigation bar.
			case R.id.controller_view:
				mControllerViewHolder.hide();
				mDanmakuInputViewHolder.hide();
				mNavHider.hide();
				break;

			// The holder picks the next ratio; the video view applies it and a toast names it.
			case R.id.toggle_aspect_ratio_button:
				PlayerStrategy.AspectRatio aspectRatio = mControllerViewHolder.toggleAspectRatio();
				mVideoView.setAspectRatio(aspectRatio);
				showToastMessage(PlayerStrategy.GetAspectRatioText(getActivity(), aspectRatio));				
				break;

			case R.id.toggle_danmaku_button: {
				if (mDanmakuPlayer != null) {
					if (mDanmakuPlayer.isShowing()) {
						hideDanmaku();
					} else {
						showDanmaku();
					}
				}
			}
			break;

			// The playing state is captured before the pause so the input view learns the state
			// before it opened; on-demand playback pauses only when not buffering, and live never
			// pauses.
			case R.id.send_danmaku: {
				boolean isPlaying = mVideoView.isPlaying();
				if (!isLivePlaying() && !isVideoBuffering()) {
					pause();
					mControllerViewHolder.showPause();
				}
				// Live mode applies when either the params or the danmaku player report live.
				boolean isLive = isLivePlaying() || mDanmakuPlayer.isLive();
				mControllerViewHolder.showNoFade();
				mDanmakuInputViewHolder.show(mParamsHolder.mParams.obtainResolveParams().mCid,
						mParamsHolder.mParams.obtainResolveParams().mAvid,
						mParamsHolder.mParams.obtainResolveParams().mPage,
						mVideoView.getCurrentPosition(), isPlaying, isLive);
			}
			break;

			// Locking hides toasts, the controller and the navigation bar before handing control
			// to the lock view.
			case R.id.lock_player:
			case R.id.lock_left:
			case R.id.lock_right: {
				hideToastMessage();
				mControllerViewHolder.hide();
				mNavHider.forceHideImmediately();
				mLockViewHolder.lockHide();
			}
			break;

			case R.id.back:
				activity.finish();
				break;

			// Danmaku statistics are included in the dialog only while danmaku is visible.
			case R.id.media_info:
			case R.id.options_menu_item_info:
				MediaInfoHolder mediaInfo = mVideoView.getMediaInfo();
				DanmakuPlayerInfo danmakuPlayerInfo = null;
				if (mDanmakuPlayer != null && mDanmakuPlayer.isShowing()) {
					danmakuPlayerInfo = mDanmakuPlayer.getInfo();
				}
				AlertDialog dialog = MediaInfoDialogBuilder.createMediaInfoDialog(activity, mediaInfo, danmakuPlayerInfo);
				dialog.show();
				break;

			case R.id.options_menu:
				mControllerViewHolder.toggleOptionsMenu();
				break;

			case R.id.options_menu_item_player:
				mControllerViewHolder.showPlayerOptions();
				break;
			case R.id.options_menu_item_block:
				mControllerViewHolder.showDanmakuBlockOptions();
				break;
			case R.id.options_menu_item_danmaku:
				mControllerViewHolder.showDanmakuOptions();
				break;
				
			// Flips between landscape and reverse landscape, and any other current orientation
			// becomes landscape; the choice is saved under "player_orientation".
			case R.id.options_menu_item_orientation:
				int orientation = OrientationHelper.getCurrentRealOrientation(activity); 
				orientation = (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ?
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				activity.setRequestedOrientation(orientation);
				SharedPreferences pref = BiliPreferences.getDefaultSharedPreferences(activity);
				SimplePrefBinder.newBinder("player_orientation").setPrefValue(activity, pref, orientation);
				break;
			case R.id.media_quality:
				showMediaQualityOptions();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns the result of the gesture detector, except when an ACTION_UP closes the danmaku
	 * input or options panel, which consumes the event without any gesture handling.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = true;
			
			do {
				if (event.getAction() == MotionEvent.ACTION_UP && 
						mDanmakuInputViewHolder.isShowing()) {
					mDanmakuInputViewHolder.finishInput();
					break;
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP && 
						mControllerViewHolder.isDanmakuOptionsPannelShowing()) {
					mControllerViewHolder.hideDanmakuOptionsPannel();
					break;
				}
				
				// GestureDetector has no up callback, so every ACTION_UP that gets this far is
				// forwarded to onUp by hand.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mGestureListener.onUp(event);
				}
				
				// With gestures disabled, move events are neither fed to the detector nor
				// consumed, while down, up and taps still are.
				result = (event.getAction() == MotionEvent.ACTION_MOVE && mParamsHolder.mParams.mEnableGesture == false) ? false : mGestureScanner.onTouchEvent(event);
			} while (false);
			
			return result;
		}
	};

	/**
	 * Only the drag end and dragging callbacks act: dragging shows the time as a center toast, and
	 * the drag end hides it.
	 */
	private OnProgressDragListener mPlayerProgressChangedListener = new OnProgressDragListener() {
		@Override
		public void onProgressDraggingStart(int progress, int max, String time) {
		}

		@Override
		public void onProgressDraggingEnd(int progress, int max, String time) {
			hideToastMessage();
		}

		@Override
		public void onProgressDragging(int progress, int max, String time) {
			// The LENGTH_UNLIMITED (500000 ms) duration keeps the time toast up until the drag end hides it.
			showToastMessage(time, PlayerMessages.ToastMessage.LENGTH_UNLIMITED, false);
		}
	};

	/**
	 * The buffering view is hidden first; the return value is the helper's decision on whether an
	 * error dialog is warranted.
	 */
	private IMediaPlayer.OnErrorListener mOnPlayerErrorListner = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			if (mBufferingView != null) {
				if (mBufferingView.isShown()) {
					mBufferingView.setVisibility(View.GONE);
				}
			}
			
			return handlePlayerCompletionActionError(ERROR_TYPE_MEDIAPLAYER);
		}
	};

	private IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(IMediaPlayer mp, int what, int extra) {
			if (mHandler != null) {
				switch (what) {
				// A fresh watchdog state goes out immediately. Removing any pending check first
				// matters because the state object is shared.
				case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
					mBufferingView.setVisibility(View.VISIBLE);
					mHandler.removeMessages(PlayerMessages.CHECK_BUFFERING);
					Message msg = mHandler.obtainMessage(PlayerMessages.CHECK_BUFFERING);

					BufferingState state = BufferingState.obtain();
					state.lastPosition = mVideoView.getCurrentPosition();
					state.posChangedCounter = 0;
					state.startBufferingTime = System.currentTimeMillis();
					msg.obj = state;
					mHandler.sendMessage(msg);
				}
				break;

				// Buffering end cancels the watchdog directly, with no position checks.
				case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
					mBufferingView.setVisibility(View.GONE);
					mHandler.removeMessages(PlayerMessages.CHECK_BUFFERING);
				}
				break;

				default:
					break;
				}
			}

			// Returns false in every case, including when mHandler is gone and nothing is done.
			return false;
		}
	};

	/**
	 * A single shared instance: obtain() always returns the same object, so each buffering start
	 * overwrites the state of any earlier one. This is sound only while at most one CHECK_BUFFERING message
	 * is pending, which is why every sender removes CHECK_BUFFERING before posting.
	 */
	private static class BufferingState {
		private static BufferingState sState = null;
		
		public int posChangedCounter;
		public int lastPosition;
		public long startBufferingTime;
		
		public static BufferingState obtain() {
			if (sState == null) {
				sState = new BufferingState();
			}
			return sState;
		}
		
	}
	
	/**
	 * Vertical swipes in the left third change brightness and in the right third change volume,
	 * ignoring starts within 48 dp of any edge; horizontal drags seek. Its own mHandler only hides
	 * the level bars and shadows the outer mHandler.
	 */
	private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
		private int mDisplayHeight = 0;
		private int mDisplayWidth = 0;
		private int mSeekbarProgress;
		private float mSafeAreaDistanceInPx;
		/**
		 * Bound to the looper of the thread that runs initAdapter, where this listener is
		 * constructed.
		 */
		private Handler mHandler = new Handler();
		private String mBrightnessStateFmt;
		private String mBrightnessStateMinimum;
		private String mVolumeStateFmt;
		private String mVolumeStateMute;

		private static final float SAFE_AREA_DISTANCE_IN_DP = 48;

		/**
		 * Also creates the outer class's volume and brightness controllers, which onKeyDown
		 * shares.
		 */
		public PlayerGestureListener(Activity activity, ViewGroup brightnessBar, ViewGroup volumeBar) {
			mAudioController = new VolumeController(activity, AudioManager.STREAM_MUSIC, volumeBar);
			mBrightnessController = new BrightnessController(activity, brightnessBar);

			mSafeAreaDistanceInPx = ResourcesHelper.dp2px(activity, SAFE_AREA_DISTANCE_IN_DP);
			mBrightnessStateFmt = activity.getResources().getString(R.string.PlayerController_toast_message_brightness_state_fmt);
			mBrightnessStateMinimum = activity.getResources().getString(R.string.PlayerController_toast_message_brightness_state_minimum);
			mVolumeStateFmt = activity.getResources().getString(R.string.PlayerController_toast_message_volume_state_fmt);
			mVolumeStateMute = activity.getResources().getString(R.string.PlayerController_toast_message_volume_state_mute);
		}

		/**
		 * Delay in milliseconds before the brightness and volume bars disappear after a gesture.
		 */
		public static final int DISAPPEAR_TIMEOUT = 500;

		/**
		 * Hides the bars immediately, then schedules another hide after 500 ms.
		 */
		public void hideLevelBar() {
			mRunnable.run();
			hideLevelBar(DISAPPEAR_TIMEOUT);
		}
		
		public void hideLevelBar(long delay) {
			mHandler.removeCallbacks(mRunnable);
			mHandler.postDelayed(mRunnable, delay);
		}

		private Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				mBrightnessBar.setVisibility(View.GONE);
				mVolumeBar.setVisibility(View.GONE);
			}
		};

		/**
		 * Both display dimensions are cached on the first call to either getter and reused
		 * afterwards.
		 */
		private int getDisplayHeight(Context context) {
			if (mDisplayHeight <= 0) {
				Display display = WindowManagerHelper.getDefaultDisplay(getContext());
				mDisplayHeight = display.getHeight();
				mDisplayWidth = display.getWidth();
			}
			return mDisplayHeight;
		}

		private int getDisplayWidth(Context context) {
			if (mDisplayWidth <= 0) {
				Display display = WindowManagerHelper.getDefaultDisplay(getContext());
				mDisplayHeight = display.getHeight();
				mDisplayWidth = display.getWidth();
			}
			return mDisplayWidth;
		}

		/**
		 * Adjusts brightness or volume for vertical moves only, returning whether a controller
		 * changed. It skips moves that are more horizontal than vertical, start near an edge, are
		 * under 2% of display height, or start in the middle third.
		 */
		private boolean onMove(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;

			do {
				Context context = getActivity();
				if (context == null) {
					break;
				}
				
				if (mControllerViewHolder.isInGestureSeekMode()) {
					break;
				}

				int displayWidth = getDisplayWidth(context);
				int displayHeight = getDisplayHeight(context);
				float oldX = e1.getX();
				float oldY = e1.getY();
				// onScroll passes scroll distances here, so this compares distances rather than
				// true velocities.
				if (Math.abs(velocityX) >= Math.abs(velocityY)) {
					break;
				}

				if (oldX < mSafeAreaDistanceInPx || oldX > displayWidth - mSafeAreaDistanceInPx) {
					break;
				}

				if (oldY < mSafeAreaDistanceInPx || oldY > displayHeight - mSafeAreaDistanceInPx) {
					break;
				}

				// Measured from the down event, positive when the finger moves up. Example: 30 px
				// up on a 1080 px display gives about 0.028, above the 0.02 threshold.
				final float delatFactorY = getDeltaFactorY(context, e1, e2);
				if (Math.abs(delatFactorY) < 0.02f) {
					break;
				}

				if (oldX < displayWidth / 3) {
					result = mBrightnessController.change(delatFactorY);
					Activity activity = getActivity();
					if (activity != null) {
						// Percentages are truncated to whole numbers; 0 shows the
						// minimum-brightness text instead of a number.
						int value = (int) (mBrightnessController.getPercentageValue(activity) * 100);
						showToastMessage((value <= 0 ? mBrightnessStateMinimum : String.format(mBrightnessStateFmt, value)));
					}
				} else if (oldX > displayWidth * 2 / 3) {
					result = mAudioController.change(delatFactorY);
					Activity activity = getActivity();
					if (activity != null) {
						int value = (int) (AudioManagerHelper.getPercentageStreamVolumeValue(activity, AudioManager.STREAM_MUSIC) * 100);
						showToastMessage((value <= 0 ? mVolumeStateMute : String.format(mVolumeStateFmt, value)),
								PlayerMessages.ToastMessage.LENGTH_UNLIMITED, true);
					}
				}
			} while (false);

			return result;
		}

		/**
		 * Blocked until prepared, during live playback, and while a volume or brightness bar is
		 * up. Once gesture seek mode starts, later scrolls keep seeking regardless of direction or
		 * size.
		 */
		private boolean handleHorizontalMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean result = false;
			
			do {
				if (!mPrepared) {
					break;
				}
				if (isLivePlaying()) {
					break;
				}
				if (mAudioController.isUIShown()) {
					break;
				}
				if (mBrightnessController.isUIShown()) {
					break;
				}
				
				Context context = getActivity();
				if (context == null) {
					break;
				}

				boolean inGestureSeekMode = mControllerViewHolder.isInGestureSeekMode();

				if ((Math.abs(distanceX) < Math.abs(distanceY)) && !inGestureSeekMode) {
					break;
				}
				
				float delatFactorX = getDeltaFactorX(context, e1, e2);
				if (Math.abs(delatFactorX) < PlayerControllerViewHolder.MIN_SEEKABLE_PROGRESS_FACTOR && !inGestureSeekMode) {
					break;
				}
				
				if (!mControllerViewHolder.isInGestureSeekMode()) {
					mControllerViewHolder.beginDragingSeekBar();
				}
				
				// Progress moves by the max seekable value times the factor, against finger
				// direction. Example: 108 px to the right on a 1080 px display gives -0.1 and adds
				// a tenth of the max.
				mSeekbarProgress = (int) (mControllerViewHolder.getSeekBarProgress() - (mControllerViewHolder.getMaxSeekableValueFromGesture() * delatFactorX));
				mControllerViewHolder.dragSeekBar(mSeekbarProgress);
				result = true;
			} while (false);
			
			return result;
		}

		/**
		 * Returns 0 when the display height is unknown, which the 0.02 threshold then rejects.
		 */
		private float getDeltaFactorY(Context context, MotionEvent e1,
				MotionEvent e2) {
			int rangeY = getDisplayHeight(context);
			if (rangeY <= 0) {
				return 0.0f;
			}

			float deltaY = e1.getRawY() - e2.getRawY();
			return deltaY / (float) rangeY;
		}

		private float getDeltaFactorX(Context context, MotionEvent e1,
				MotionEvent e2) {
			int rangeX = getDisplayWidth(context);
			if (rangeX <= 0) {
				return 0.0f;
			}

			float deltaX = e1.getRawX() - e2.getRawX();
			return deltaX / (float) rangeX;
		}

		/**
		 * Fling reuses the vertical brightness and volume handling with real velocities; the bars
		 * hide 500 ms later.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			mHandler.removeCallbacks(mRunnable);
			mHandler.postDelayed(mRunnable, DISAPPEAR_TIMEOUT);
			
			return onMove(e1, e2, velocityX, velocityY);
		}

		/**
		 * Any pending bar hide is cancelled first. Horizontal seeking gets the first chance, and
		 * the vertical handling runs only if it declines.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			mHandler.removeCallbacks(mRunnable);
			
			boolean handle = handleHorizontalMove(e1, e2, distanceX, distanceY);
			if (handle) {
				return true;
			}
			
			return onMove(e1, e2, distanceX, distanceY);
		}

		/** The user has performed a down {@link MotionEvent} directly on an object. */
		@Override
		public boolean onDown(MotionEvent e) {
			// Returns false when the activity is gone; otherwise the change baselines of both
			// controllers are reset.
			boolean result = true;

			do {
				mHandler.removeCallbacks(mRunnable);
				
				Context context = getActivity();
				if (context == null) {
					result = false;
					break;
				}
				
				mBrightnessController.startChange();
				mAudioController.startChange();
			} while (false);
			
			return result;
		}

		/** The user has performed a up {@link MotionEvent} directly on an object. */
		public boolean onUp(MotionEvent e) {
			// Hides toasts after 100 ms and the level bars, then ends any seek drag using the last
			// progress computed by handleHorizontalMove.
			hideToastMessage(100);
			hideLevelBar();
			mControllerViewHolder.endDragingSeekBar(mSeekbarProgress);
			return true;
		}

		/** The user has double-tapped on an object */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Bars are hidden immediately before play and pause are toggled.
			mRunnable.run();
			mControllerViewHolder.togglePlayPause();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Before preparation a tap only hides the bars; after it, the tap toggles the
			// controller, hiding the navigation bar along with it.
			mRunnable.run();
			if (mPrepared) {
				if (mControllerViewHolder.isShowing()) {
					mNavHider.forceHideImmediately();
					mControllerViewHolder.hide();
				} else {
					mControllerViewHolder.showAndFade();
				}
			}
			return true;
		}
	}

	/**
	 * Gives the danmaku player the video position through a weak reference, so it does not keep
	 * the video view alive.
	 */
	private static class MediaTicker implements DanmakuAnimationTicker {
		private WeakReference<MediaController.MediaPlayerControl> mWeakMediaControl;

		public MediaTicker(MediaController.MediaPlayerControl mediaControl) {
			mWeakMediaControl = new WeakReference<MediaController.MediaPlayerControl>(mediaControl);
		}

		@Override
		public void startTicker() {
		}

		/**
		 * Returns the current position in milliseconds, or -1 when the control is gone or reports
		 * a negative position.
		 */
		@Override
		public long currentOffsetTickMillis() {
			if (mWeakMediaControl != null) {
				MediaController.MediaPlayerControl mediaControl = mWeakMediaControl.get();
				if (mediaControl != null) {
					int pos = mediaControl.getCurrentPosition();
					return pos >= 0? pos : -1;
				}
			}
			return -1;
		}
	}
}
