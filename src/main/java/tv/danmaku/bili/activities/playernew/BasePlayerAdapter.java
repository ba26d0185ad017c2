/*
 * Forms the base of a chain of player adapters linked by attach. Activity lifecycle calls,
 * media-player callbacks, key-down events and received events pass from the root down through each
 * child. Playback commands and queries such as play, seek, getState or getVideoView climb through
 * the parents to the root, which owns the video view, the player context and the codec config.
 * Views are wrapped in Controller objects and bound by view hash code; a click, long click or seek
 * bar change becomes performAction, which posts a message whose what code comes from getAction.
 * handleMessage then acts on the player and tells the EventNotifiers registered for that
 * controller.
 */
package tv.danmaku.bili.activities.playernew;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Future;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.WeakHandler;
import tv.danmaku.bili.activities.player.PlayerCodecConfig;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.media.resource.PlayIndex;

/**
 * Each instance has at most one parent and one child, so adapters form a single line rather than a
 * tree; the root is the adapter whose mParenAdapter is null.
 */
public abstract class BasePlayerAdapter
		implements IActivityMonitor, IEventMonitor, Handler.Callback, View.OnClickListener, View.OnLongClickListener,
		SeekBar.OnSeekBarChangeListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnCompletionListener,
		IMediaPlayer.OnPreparedListener, IMediaPlayer.OnErrorListener {
	public static final int PLAYER_MODE_BASE = 0;
	public static final int PLAYER_MODE_SIMPLE = 1;
	public static final int PLAYER_MODE_BASIC = 2;
	public static final int PLAYER_MODE_DANMAKU = 3;
	public static final int PLAYER_MODE_LIVE = 4;

	public static final int PLAYER_STATE_PAUSED = 1;

	/**
	 * Controllers keyed by the hash code of their view, so getController can map a listener
	 * callback's View back to its Controller; binding a second controller to the same view
	 * replaces the first.
	 */
	private final SparseArray<Controller<?>> mControllerArray = new SparseArray<Controller<?>>();
	/**
	 * Notifier sets keyed by the controller's own hash code, not its view's; LinkedHashSet keeps
	 * registration order and ignores a notifier added twice.
	 */
	private final SparseArray<LinkedHashSet<EventNotifier>> mEventNotifierArray = new SparseArray<LinkedHashSet<EventNotifier>>();

	/**
	 * postDelay and removeCallbacks use only the root's handler, but doAction posts on this
	 * adapter's own mHandler and reports false when it is null.
	 */
	protected WeakHandler mHandler;
	/**
	 * Held weakly, so the adapter does not keep the activity alive; initAdapter must run before
	 * getActivity, which dereferences this field.
	 */
	private WeakReference<Activity> mWeakActivity;
	/**
	 * Set by attach and setParentAdapter; a null parent marks the root.
	 */
	private BasePlayerAdapter mParenAdapter, mChildAdapter;

	protected SimplePlayerVideoView mVideoView;
	/**
	 * Read only at the root; getPlayerContext on a child returns the root's instance.
	 */
	private PlayerContext mPlayerParamsHolder = new PlayerContext();
	private PlayerCodecConfig mPlayerCodecConfig = new PlayerCodecConfig();

	/**
	 * Taken from the runtime class, so log lines name the concrete subclass.
	 */
	private final String TAG = getClass().getSimpleName();
	/**
	 * Action what codes are this base plus 1 to 25; ACTION_UNKNOWN sits one below the base so it
	 * never equals any of them.
	 */
	protected static final int ACTION_BASE = 5000100;

	private static final int ACTION_UNKNOWN = ACTION_BASE - 1;
	private static final int ACTION_PLAY = 1 + ACTION_BASE;
	private static final int ACTION_STOP = 2 + ACTION_BASE;
	private static final int ACTION_PAUSE = 3 + ACTION_BASE;
	private static final int ACTION_RESUME = 4 + ACTION_BASE;
	private static final int ACTION_PAUSE_RESUME_TOGGLE = 5 + ACTION_BASE;
	private static final int ACTION_VIDEO_TIME = 6 + ACTION_BASE;

	/**
	 * The Seek controller maps to one of these four depending on its actionEventType, so each
	 * phase of a drag is posted as its own message.
	 */
	private static final int ACTION_SEEK = 7 + ACTION_BASE;
	private static final int ACTION_PRESEEKING = 8 + ACTION_BASE;
	private static final int ACTION_SEEKING = 9 + ACTION_BASE;
	private static final int ACTION_SEEKED = 10 + ACTION_BASE;

	private static final int ACTION_VIDEO_RATIO_TOGGLE = 11 + ACTION_BASE;
	private static final int ACTION_DANMAKU_SHOW_HIDE_TOGGLE = 12 + ACTION_BASE;
	private static final int ACTION_DANMAKU_SENDER_SWITCH = 13 + ACTION_BASE;
	private static final int ACTION_PLAYER_LOCK = 14 + ACTION_BASE;
	private static final int ACTION_BRIGHTNESS_SLIDER = 15 + ACTION_BASE;
	private static final int ACTION_VOLUME_SLIDER = 16 + ACTION_BASE;
	private static final int ACTION_BACK = 17 + ACTION_BASE;
	private static final int ACTION_TITLE = 18 + ACTION_BASE;
	private static final int ACTION_TIME = 19 + ACTION_BASE;
	private static final int ACTION_NET_STATUS = 20 + ACTION_BASE;
	private static final int ACTION_BATTERY_STATUS = 21 + ACTION_BASE;
	private static final int ACTION_PLAYLIST_SELECTOR = 22 + ACTION_BASE;
	private static final int ACTION_VIDEO_QUALITY_SELECTOR = 23 + ACTION_BASE;
	private static final int ACTION_OPTIONS_MENU = 24 + ACTION_BASE;
	private static final int ACTION_CONTROLLERS_VISIBILITY_TOGGLE= 25 + ACTION_BASE;
	
	
	public enum Event {
		None, Single, KeyDown, KeyUp, Touch, Click, DoubleClick, LongClick, ProgressSeek
	}

	/**
	 * Only Click, LongClick, PreSeeking, Seeking, Seeked and the two ControllerVisibility values
	 * are produced in this class.
	 */
	public enum ActionEventType {
		None, Click, DoubleClick, LongClick, PreSeeking, Seeking, Seeked, TimerBegin, TimerRepeated, TimerEnd, ControllerVisibilityOn, ControllerVisibilityOff, NetStatusChanged
	}

	/**
	 * notifyBindedControllers fires ControllerClicked, ProgressSeeking, ProgressSeeked and
	 * ControllerVisibilityChanged in this class.
	 */
	public enum EventNotifierType {
		None, Timer, ControllerClicked, ControllerLongClicked, ControllerVisibilityChanged, NetStatusChanged, ProgressSeeking, ProgressSeeked
	}

	/**
	 * Only MS_PER_DAY is read here, as the upper bound of the window in which onActivityResume
	 * shows the controllers.
	 */
	private static final long MS_PER_MINUTE = 1000 * 60;
	private static final long MS_PER_HOUR = MS_PER_MINUTE * 60;
	private static final long MS_PER_DAY = MS_PER_HOUR * 24;

	/**
	 * getAction maps most values to their own message code; Underlayer maps to the visibility
	 * toggle, and WhatEver and GestureView fall to ACTION_UNKNOWN.
	 */
	public enum ControllerType {
		WhatEver, Play, Stop, Pause, Resume, PauseResumeToggle, VideoTime, Seek, VideoRatioToggle, DanmakuShowHideToggle, DanmakuSenderSwitch, PlayerLock, BrightnessSlider, VolumeSlider, Back, Title, Time, NetStatus, BatteryStatus, PlaylistSelector, VideoQualitySelector, OptionsMenu, Underlayer, GestureView
	}

	/**
	 * Pairs a view with its controllerType, which getAction turns into a message code, and with
	 * the input event that bindController listens for; actionEventType and data hold the latest
	 * performAction call until handleMessage reads them.
	 */
	public class Controller<T extends View> {
		public ControllerType controllerType = ControllerType.WhatEver;
		public View view;
		public Event event = Event.None;

		public ActionEventType actionEventType = ActionEventType.None;
		public Object[] data;

		/**
		 * Filled only by this controller's own register methods; notifyBindedControllers reads the
		 * adapter's mEventNotifierArray instead.
		 */
		public final LinkedHashSet<EventNotifier> notifierList = new LinkedHashSet<EventNotifier>();

		public Controller(ControllerType controllerType, T view, Event event) {
			this.controllerType = controllerType;
			this.view = view;
			this.event = event;
		}

		/**
		 * The cast is unchecked, so a caller asking for the wrong T gets a ClassCastException at
		 * its own assignment rather than here.
		 */
		@SuppressWarnings("unchecked")
		public T getView() {
			return (T) view;
		}

		/**
		 * The fields are written before doAction because getAction reads actionEventType to choose
		 * the seek message and handleMessage reads data later from the posted controller; a second
		 * call before the message is handled overwrites both. Returns false when this adapter has
		 * no handler.
		 */
		public boolean performAction(ActionEventType eventType, Object... data) {
			this.actionEventType = eventType;
			this.data = data;
			return doAction(this);
		}

		public void registerEventNotifier(EventNotifier notifier) {
			notifierList.add(notifier);
		}

		public void unregisterEventNotifier(EventNotifier notifier) {
			notifierList.remove(notifier);
		}

		public void unregisterALLEventNotifier() {
			notifierList.clear();
		}
	}

	/**
	 * Holds the EventNotifierTypes it wants; notifyBindedControllers calls notify only when the
	 * fired type is in types.
	 */
	public abstract class EventNotifier {
		public List<EventNotifierType> types = new ArrayList<EventNotifierType>();

		/**
		 * A null array is ignored; a type given twice is stored twice, but notify still runs once
		 * per firing because the match loop breaks on the first hit.
		 */
		public void registerEvent(EventNotifierType... types) {
			if (types != null) {
				for (EventNotifierType type : types) {
					this.types.add(type);
				}
			}
		}

		/**
		 * From notifyBindedControllers, notifier is the receiver itself and data is an empty
		 * array.
		 */
		public abstract void notify(Controller<?> source, EventNotifier notifier, EventNotifierType type,
				Object... data);
	}

	/**
	 * The root reaches this from mCheckPauseStateRunnable and passes it down the child chain.
	 */
	protected void onActivityPausedEvent() {
		if (mChildAdapter != null) {
			mChildAdapter.onActivityPausedEvent();
		}
	}

	/**
	 * Written in onActivityPause and read both by the delayed check and by onActivityResume.
	 */
	private boolean mIsActivityPaused;
	private long mLastPauseTime;
	private int mPrevState;

	/**
	 * Posted 200 ms after onActivityPause; if the activity resumed within that time
	 * mIsActivityPaused is false and the run does nothing, so a brief pause does not stop
	 * playback.
	 */
	private Runnable mCheckPauseStateRunnable = new Runnable() {
		@Override
		public void run() {
			if (mIsActivityPaused) {
				onActivityPausedEvent();
			}

			// mPrevState is the state saved in onActivityPause. STATE_PAUSED means the player was
			// already paused then, so it is not paused a second time.
			if (mIsActivityPaused) {
				// STATE_PAUSED: video view already paused
				if (mPrevState != SimplePlayerVideoView.STATE_PAUSED) {
					pause();
				}
			}
		}
	};

	public abstract int getType();

	/**
	 * Each media callback logs and hands the same player on to the child, so adapters below the
	 * one registered on the video view see it too.
	 */
	public void onCompletion(IMediaPlayer mp) {
		DebugLog.e(TAG, " -> onCompletion");
		if (mChildAdapter != null) {
			mChildAdapter.onCompletion(mp);
		}
	}

	/**
	 * The child's result is discarded, and false is returned at every level of this base
	 * implementation.
	 */
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		DebugLog.efmt(TAG, " -> onError %d,%d", what, extra);
		if (mChildAdapter != null) {
			mChildAdapter.onError(mp, what, extra);
		}
		return false;
	}

	public void onPrepared(IMediaPlayer mp) {
		DebugLog.e(TAG, " -> onPrepared");
		if (mChildAdapter != null) {
			mChildAdapter.onPrepared(mp);
		}
	}

	/**
	 * Not forwarded to the child, unlike the other media callbacks.
	 */
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		return false;
	}

	public void onActivityCreate(Bundle savedInstanceState) {
		DebugLog.i(TAG, "->onActivityCreate");
		if (mChildAdapter != null) {
			mChildAdapter.onActivityCreate(savedInstanceState);
		}
	}

	public void onActivitySaveInstanceState(Bundle outState) {
		DebugLog.i(TAG, "->onActivitySaveInstanceState");
		if (mChildAdapter != null) {
			mChildAdapter.onActivitySaveInstanceState(outState);
		}
	}

	public void onActivityDestroy() {
		DebugLog.i(TAG, "->onActivityDestroy");
		if (mChildAdapter != null) {
			mChildAdapter.onActivityDestroy();
		}
	}

	/**
	 * Pause state is recorded after the children run; the pending check is removed before it is
	 * reposted, so repeated pauses leave one check, due 200 ms after the latest pause. postDelay
	 * routes through the root's handler, so nothing is posted if that handler is null.
	 */
	public void onActivityPause() {
		DebugLog.i(TAG, "->onActivityPause");
		mIsActivityPaused = true;
		if (mChildAdapter != null) {
			mChildAdapter.onActivityPause();
		}

		mLastPauseTime = System.currentTimeMillis();
		mPrevState = getState();

		removeCallbacks(mCheckPauseStateRunnable);
		postDelay(mCheckPauseStateRunnable, 200);
	}

	/**
	 * mIsActivityPaused is cleared first, so a check still pending from onActivityPause finds it
	 * false and does nothing.
	 */
	public void onActivityResume() {
		DebugLog.i(TAG, "->onActivityResume");
		mIsActivityPaused = false;
		if (mChildAdapter != null) {
			mChildAdapter.onActivityResume();
		}

		// Say pause was at t and resume at t + 400 while the player was playing (STATE_PLAYING):
		// resume() restarts it. At t + 5000 the controllers are only shown. If the activity was
		// never paused, mLastPauseTime is 0 and dtime is the whole epoch time, well over
		// MS_PER_DAY (86,400,000), so neither branch runs.
		long dtime = System.currentTimeMillis() - mLastPauseTime;
		// STATE_PLAYING: video view was playing before the pause
		if (dtime < 1000 && mPrevState == SimplePlayerVideoView.STATE_PLAYING) {
			resume();
		} else if (dtime >= 1000 && dtime < MS_PER_DAY) {
			showPlayerControllers();
		}
	}

	public void onActivityStart() {
		DebugLog.i(TAG, "->onActivityStart");
		if (mChildAdapter != null) {
			mChildAdapter.onActivityStart();
		}
	}

	public void onActivityStop() {
		DebugLog.i(TAG, "->onActivityStop");
		if (mChildAdapter != null) {
			mChildAdapter.onActivityStop();
		}
	}

	/**
	 * Every adapter in the chain keeps its own weak reference to the same activity.
	 */
	public void initAdapter(Activity activity) {
		mWeakActivity = new WeakReference<Activity>(activity);
		if (mChildAdapter != null) {
			mChildAdapter.initAdapter(activity);
		}
	}

	protected Activity getActivity() {
		return mWeakActivity.get();
	}

	/**
	 * Climbs to the root, so all adapters share the root's mHandler.
	 */
	protected WeakHandler getHandler() {
		return mParenAdapter != null ? mParenAdapter.getHandler() : mHandler;
	}

	/**
	 * Returns null rather than failing once the activity has been collected.
	 */
	protected View findViewById(int resId) {
		final Activity activity = getActivity();
		return activity == null ? null : activity.findViewById(resId);
	}

	/**
	 * Removing pending messages with the same what before sending means a burst of actions of one
	 * kind collapses to the latest one, carrying the controller passed last.
	 */
	protected boolean doAction(Controller<?> controller) {
		if (mHandler != null) {
			int action = getAction(controller);
			mHandler.removeMessages(action);
			mHandler.obtainMessage(action, controller).sendToTarget();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Goes through performAction, so the change is a posted message mapped by controller type; the
	 * View overloads below change visibility at once, and INVISIBLE keeps the view's layout space,
	 * unlike GONE.
	 */
	protected void hideController(Controller<?> controller) {
		controller.performAction(ActionEventType.ControllerVisibilityOff);
	}

	protected void showController(Controller<?> controller) {
		controller.performAction(ActionEventType.ControllerVisibilityOn);
	}

	protected void hideController(View view) {
		view.setVisibility(View.INVISIBLE);
	}

	protected void showController(View view) {
		view.setVisibility(View.VISIBLE);
	}
	
	

	/**
	 * For example a Seek controller whose last performAction was Seeked maps to ACTION_SEEKED,
	 * 5000110; any other event type on Seek, Click included, maps to ACTION_SEEK.
	 */
	protected int getAction(Controller<?> controller) {
		switch (controller.controllerType) {
		case Play:
			return ACTION_PLAY;
		case Stop:
			return ACTION_STOP;
		case Pause:
			return ACTION_PAUSE;
		case Resume:
			return ACTION_RESUME;
		case PauseResumeToggle:
			return ACTION_PAUSE_RESUME_TOGGLE;
		case VideoTime:
			return ACTION_VIDEO_TIME;
		case Seek:
			if (ActionEventType.Seeking.equals(controller.actionEventType))
				return ACTION_SEEKING;
			else if (ActionEventType.Seeked.equals(controller.actionEventType))
				return ACTION_SEEKED;
			else if (ActionEventType.PreSeeking.equals(controller.actionEventType))
				return ACTION_PRESEEKING;
			else
				return ACTION_SEEK;
		case VideoRatioToggle:
			return ACTION_VIDEO_RATIO_TOGGLE;
		case DanmakuShowHideToggle:
			return ACTION_DANMAKU_SHOW_HIDE_TOGGLE;
		case DanmakuSenderSwitch:
			return ACTION_DANMAKU_SENDER_SWITCH;
		case PlayerLock:
			return ACTION_PLAYER_LOCK;
		case BrightnessSlider:
			return ACTION_BRIGHTNESS_SLIDER;
		case VolumeSlider:
			return ACTION_VOLUME_SLIDER;
		case Back:
			return ACTION_BACK;
		case Title:
			return ACTION_TITLE;
		case Time:
			return ACTION_TIME;
		case NetStatus:
			return ACTION_NET_STATUS;
		case BatteryStatus:
			return ACTION_BATTERY_STATUS;
		case PlaylistSelector:
			return ACTION_PLAYLIST_SELECTOR;
		case VideoQualitySelector:
			return ACTION_VIDEO_QUALITY_SELECTOR;
		case OptionsMenu:
			return ACTION_OPTIONS_MENU;
		case Underlayer:
			return ACTION_CONTROLLERS_VISIBILITY_TOGGLE;
		case WhatEver:
		default:
			return ACTION_UNKNOWN;
		}
	}

	/**
	 * Only the listener for controller.event is installed, and it is this adapter, so callbacks
	 * look up this adapter's array; ProgressSeek requires the view to be a SeekBar or the cast
	 * throws. Other event kinds are stored but get no listener.
	 */
	protected void bindController(Controller<?> controller) {
		mControllerArray.put(controller.view.hashCode(), controller);

		switch (controller.event) {
		case Click:
			controller.view.setOnClickListener(this);

			break;
		case LongClick:
			controller.view.setOnLongClickListener(this);
			break;
		case ProgressSeek:
			((SeekBar) controller.view).setOnSeekBarChangeListener(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears only the view-to-controller map; listeners already set on views stay, and at this
	 * adapter their callbacks then find no controller and do nothing.
	 */
	protected void unregisterAllControllers() {
		mControllerArray.clear();
	}

	/**
	 * Looks up or creates the set for this controller and stores it back; SparseArray.append
	 * behaves like put when the key already exists or is not the largest.
	 */
	protected void registerEventNotifier(Controller<?> targetController, EventNotifier notifier) {
		int key = targetController.hashCode();
		LinkedHashSet<EventNotifier> list = mEventNotifierArray.get(key);
		if (list == null) {
			list = new LinkedHashSet<EventNotifier>();
		}
		list.add(notifier);
		mEventNotifierArray.append(key, list);
	}

	/**
	 * Null when the view was never bound here, or after unregisterAllControllers.
	 */
	protected Controller<?> getController(View v) {
		return mControllerArray.get(v.hashCode());
	}

	/**
	 * Only messages carrying a Controller are considered; returns true for the five cases acted on
	 * here and false for every other code, including ACTION_PRESEEKING, ACTION_PLAY and
	 * ACTION_UNKNOWN from a controller not bound for clicks.
	 */
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		if (msg.obj instanceof Controller) {
			Controller<?> controller = (Controller<?>) msg.obj;
			switch (msg.what) {
			case ACTION_UNKNOWN:
				if (controller.event.equals(Event.Click)) {
					notifyBindedControllers(controller, EventNotifierType.ControllerClicked);
					handled = true;
				}
				break;
			case ACTION_PAUSE_RESUME_TOGGLE:
				togglePlay();
				notifyBindedControllers(controller, EventNotifierType.ControllerClicked);
				handled = true;
				break;
			case ACTION_SEEKING:
				showPlayerControllers();
				notifyBindedControllers(controller, EventNotifierType.ProgressSeeking);
				handled = true;
				break;
			case ACTION_SEEKED:
				if (controller.data != null) {
					// data holds the progress and max from onStopTrackingTouch; with progress 250,
					// max 1000 and a duration of 120,000 ms the position is 120000 * 0.25 = 30,000
					// ms. Both are cast to double so the ratio is not truncated to 0 by integer
					// division.
					int proress = (Integer) controller.data[0];
					int max = (Integer) controller.data[1];
					int pos = (int) (getDuration() * ((double) proress / (double) max));
					seek(pos);
				}
				notifyBindedControllers(controller, EventNotifierType.ProgressSeeked);
				handled = true;
				break;
			case ACTION_CONTROLLERS_VISIBILITY_TOGGLE:
				// At the root isPlayerControllersShown returns false, so unless a subclass
				// overrides it this toggle always shows.
				if (isPlayerControllersShown()) {
					hidePlayerControllers();
				} else {
					showPlayerControllers();
				}
				notifyBindedControllers(controller, EventNotifierType.ControllerVisibilityChanged);
				handled = true;
				break;
			default:
				break;
			}
		}
		return handled;
	}

	/**
	 * The inner break stops at the first matching type, so each notifier runs at most once per
	 * call, in registration order.
	 */
	private void notifyBindedControllers(Controller<?> controller, EventNotifierType type) {
		LinkedHashSet<EventNotifier> notifierList = mEventNotifierArray.get(controller.hashCode());
		if (notifierList != null) {
			for (EventNotifier notifier : notifierList) {
				for (EventNotifierType ntype : notifier.types) {
					if (ntype.equals(type)) {
						notifier.notify(controller, notifier, type);
						break;
					}
				}
			}
		}
	}

	/**
	 * Not forwarded to the parent, unlike the seek bar callbacks, so the click is handled with
	 * this adapter's controllers and handler.
	 */
	public void onClick(View v) {
		Controller<?> controller = getController(v);
		if (controller != null) {
			controller.performAction(ActionEventType.Click);
		}
	}

	/**
	 * Consumes the long click only when a controller exists and the action was posted.
	 */
	public boolean onLongClick(View v) {
		Controller<?> controller = getController(v);
		return controller != null ? controller.performAction(ActionEventType.LongClick) : false;
	}

	/**
	 * Seek bar callbacks climb to the root, so the controller lookup, the posted action and the
	 * event all use the root's state; the event then travels back down through onReceiveEvent.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mParenAdapter != null) {
			mParenAdapter.onStartTrackingTouch(seekBar);
		} else {
			Controller<?> controller = getController(seekBar);
			if (controller != null) {
				controller.performAction(ActionEventType.PreSeeking, seekBar.getProgress(), seekBar.getMax());
				sendEvent(EventType.MediaProgressPreSeeking, seekBar.getProgress(), seekBar.getMax());
			}
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (mParenAdapter != null) {
			mParenAdapter.onProgressChanged(seekBar, progress, fromUser);
		} else {
			// Only user drags become Seeking actions; progress set from code is ignored.
			if (fromUser) {
				Controller<?> controller = getController(seekBar);
				if (controller != null) {
					controller.performAction(ActionEventType.Seeking, progress, seekBar.getMax(), fromUser);
					sendEvent(EventType.MediaProgressSeeking, progress, seekBar.getMax(), fromUser);
				}
			}
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mParenAdapter != null) {
			mParenAdapter.onStopTrackingTouch(seekBar);
		} else {
			Controller<?> controller = getController(seekBar);
			if (controller != null) {
				controller.performAction(ActionEventType.Seeked, seekBar.getProgress(), seekBar.getMax());
				sendEvent(EventType.MediaProgressSeeked, seekBar.getProgress(), seekBar.getMax());
			}
		}
	}

	/**
	 * Zero or negative delays post at once; when the root has no handler the runnable is dropped.
	 */
	public void postDelay(Runnable r, long delayMillis) {
		if (mParenAdapter != null) {
			mParenAdapter.postDelay(r, delayMillis);
		} else {
			if (mHandler != null) {
				if (delayMillis > 0) {
					mHandler.postDelayed(r, delayMillis);
				} else {
					mHandler.post(r);
				}
			}
		}
	}

	public void removeCallbacks(Runnable r) {
		if (mParenAdapter != null) {
			mParenAdapter.removeCallbacks(r);
		} else {
			if (mHandler != null) {
				mHandler.removeCallbacks(r);
			}
		}
	}

	/**
	 * At the root the outgoing view is stopped and its listeners cleared before the new view takes
	 * its place and inherits its layout params. Passing null clears mVideoView and returns false.
	 */
	protected boolean setVideoView(SimplePlayerVideoView videoView) {
		boolean set = false;

		if (mParenAdapter != null) {
			set = mParenAdapter.setVideoView(videoView);
		} else {
			ViewGroup.LayoutParams lParams = null;
			if (mVideoView != null) {
				lParams = mVideoView.getLayoutParams();
				mVideoView.stopPlayback();
				setVideoViewListeners(mVideoView, false);
			}
			mVideoView = videoView;
			if (videoView != null) {
				if (lParams != null) {
					mVideoView.setLayoutParams(lParams);
				}
				setVideoViewListeners(videoView, true);
				set = true;
			}
		}
		return set;
	}

	/**
	 * Clearing also removes any key listener, which setting does not install.
	 */
	private void setVideoViewListeners(SimplePlayerVideoView videoView, boolean set) {
		if (set) {
			videoView.setOnPreparedListener(this);
			videoView.setOnInfoListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
		} else {
			videoView.setOnPreparedListener(null);
			videoView.setOnInfoListener(null);
			videoView.setOnCompletionListener(null);
			videoView.setOnKeyListener(null);
			videoView.setOnErrorListener(null);
			DebugLog.e(TAG, "release videoview listeners");
		}
	}

	protected SimplePlayerVideoView getVideoView() {
		return mParenAdapter != null ? mParenAdapter.getVideoView() : mVideoView;
	}

	/**
	 * A newly built view gets MATCH_PARENT params but is not stored; it becomes the player only
	 * once it is passed to setVideoView.
	 */
	protected SimplePlayerVideoView getVideoViewInstance() {
		if (mParenAdapter != null) {
			return mParenAdapter.getVideoViewInstance();
		} else {
			if (mVideoView != null) {
				return mVideoView;
			} else {
				SimplePlayerVideoView videoView = new SimplePlayerVideoView(getActivity());
				videoView.setLayoutParams(getLayoutParams());
				return videoView;
			}
		}
	}

	protected ViewGroup.LayoutParams getLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	protected Activity getContext() {
		return mParenAdapter != null ? mParenAdapter.getContext() : getActivity();
	}

	protected PlayerContext getPlayerContext() {
		if (mParenAdapter != null) {
			return mParenAdapter.getPlayerContext();
		} else {
			DebugLog.e(TAG, " ->getPlayerContext");
			return mPlayerParamsHolder;
		}
	}

	/**
	 * At the root this is mParams of the root context, which may be null.
	 */
	protected PlayerParams getPlayerParams() {
		if (mParenAdapter != null) {
			return mParenAdapter.getPlayerParams();
		} else {
			DebugLog.e(TAG, " ->getPlayerParams");
			return getPlayerContext().mParams;
		}
	}

	/**
	 * Null when the params or their media resource are absent.
	 */
	protected PlayIndex getPlayerIndex() {
		if (mParenAdapter != null) {
			return mParenAdapter.getPlayerIndex();
		} else {
			DebugLog.e(TAG, " ->getCurrentPlayerIndex");
			PlayerParams p = getPlayerParams();

			return (p == null || p.mMediaResource == null) ? null : p.mMediaResource.mPlayIndex;
		}
	}

	protected PlayerCodecConfig getPlayerCodecConfig() {
		if (mParenAdapter != null) {
			return mParenAdapter.getPlayerCodecConfig();
		} else {
			DebugLog.e(TAG, " ->getPlayerCodecConfig");
			return mPlayerCodecConfig;
		}
	}

	protected void setPlayerCodecConfig(PlayerCodecConfig config) {
		if (mParenAdapter != null) {
			mParenAdapter.setPlayerCodecConfig(config);
		} else {
			mPlayerCodecConfig = config;
		}
	}

	/**
	 * The root returns null, so unless the root overrides this no task runs.
	 */
	protected Future<?> executeResolverTask(Context context, Runnable task) {
		if (mParenAdapter != null) {
			return mParenAdapter.executeResolverTask(context, task);
		} else {
			DebugLog.e(TAG, " ->executeResolverTask");
			return null;
		}
	}

	/**
	 * Sets both links, replacing any earlier child; returns this, not the child, so chained attach
	 * calls all attach to this adapter, each replacing the last.
	 */
	protected BasePlayerAdapter attach(BasePlayerAdapter adapter) {
		mChildAdapter = adapter;
		mChildAdapter.setParentAdapter(this);
		return this;
	}

	protected void setParentAdapter(BasePlayerAdapter adapter) {
		mParenAdapter = adapter;
	}

	protected BasePlayerAdapter getRootAdapter() {
		if (mParenAdapter != null) {
			return mParenAdapter.getRootAdapter();
		} else {
			return this;
		}
	}

	protected BasePlayerAdapter getParentAdapter() {
		return mParenAdapter;
	}

	protected BasePlayerAdapter getChildAdatper() {
		return mChildAdapter;
	}

	/**
	 * This and showPlayerControllersAlways both end in onPlayerControllersShow at the root, which
	 * is passed down each child; the base class gives them no different behaviour.
	 */
	protected void showPlayerControllers() {
		if (mParenAdapter != null) {
			mParenAdapter.showPlayerControllers();
		} else {
			DebugLog.i(TAG, "showPlayerControllers");
			onPlayerControllersShow();
		}
	}

	protected void showPlayerControllersAlways() {
		if (mParenAdapter != null) {
			mParenAdapter.showPlayerControllersAlways();
		} else {
			DebugLog.i(TAG, "showPlayerControllersAlways");
			onPlayerControllersShow();
		}
	}

	protected void onPlayerControllersShow() {
		if (mChildAdapter != null) {
			mChildAdapter.onPlayerControllersShow();
		}
	}

	protected void hidePlayerControllers() {
		if (mParenAdapter != null) {
			mParenAdapter.hidePlayerControllers();
		} else {
			DebugLog.i(TAG, "hidePlayerControllers");
			onPlayerControllersHide();
		}

	}

	protected void onPlayerControllersHide() {
		if (mChildAdapter != null) {
			mChildAdapter.onPlayerControllersHide();
		}
	}

	/**
	 * The root's base answer is false.
	 */
	protected boolean isPlayerControllersShown() {
		if (mParenAdapter != null) {
			return mParenAdapter.isPlayerControllersShown();
		} else {
			DebugLog.i(TAG, "isControllersShown");
			return false;
		}
	}

	/**
	 * Only forwards upward; at the root these do nothing in the base class.
	 */
	protected void showBufferingView() {
		if (mParenAdapter != null) {
			mParenAdapter.showBufferingView();
		}
	}

	protected void hideBufferingView() {
		if (mParenAdapter != null) {
			mParenAdapter.hideBufferingView();
		}
	}

	protected boolean isBufferingViewShown() {
		if (mParenAdapter != null) {
			return mParenAdapter.isBufferingViewShown();
		} else {
			DebugLog.i(TAG, "isBufferingViewShown");
			return false;
		}
	}

	/**
	 * Runs on each adapter down the chain. The handler is released and dropped first, so later
	 * doAction and postDelay calls at this level find it null; setVideoView(null) at the root
	 * detaches its listeners. A child's mVideoView is null unless set directly, since setVideoView
	 * stores the view at the root.
	 */
	protected void release() {
		DebugLog.i(TAG, "release");

		if (mHandler != null) {
			mHandler.release();
			mHandler = null;
		}
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			setVideoView(null); // must do it because it has set listeners
			mVideoView = null;
		}

		if (mChildAdapter != null) {
			mChildAdapter.release();
		}
	}

	/**
	 * play and resume both call start, but only resume notifies children through onPlayingResume.
	 */
	protected void play() {
		if (mParenAdapter != null) {
			mParenAdapter.play();
		} else {
			DebugLog.i(TAG, "play");
			if (mVideoView != null) {
				mVideoView.start();
			}
		}
	}

	/**
	 * onPlayingPause runs only when a video view exists.
	 */
	protected void pause() {
		if (mParenAdapter != null) {
			mParenAdapter.pause();
		} else {
			DebugLog.i(TAG, "pause");
			if (mVideoView != null) {
				mVideoView.pause();
				onPlayingPause();
			}
		}
	}

	/**
	 * Anything not exactly playing, including paused, buffering or completed, counts as not
	 * playing and leads to resume.
	 */
	protected void togglePlay() {
		if (mParenAdapter != null) {
			mParenAdapter.togglePlay();
		} else {
			if (isPlaying()) {
				pause();
			} else {
				resume();
			}
		}
	}

	protected void onPlayingPause() {
		if (mChildAdapter != null) {
			mChildAdapter.onPlayingPause();
		}
	}

	protected void resume() {
		if (mParenAdapter != null) {
			mParenAdapter.resume();
		} else {
			DebugLog.i(TAG, "resume");
			if (mVideoView != null) {
				mVideoView.start();
				onPlayingResume();
			}
		}
	}

	protected void onPlayingResume() {
		if (mChildAdapter != null) {
			mChildAdapter.onPlayingResume();
		}
	}

	/**
	 * Only forwards; the root's base version drops the values.
	 */
	protected void updateCurrentPosition(int position, int duration) {
		if (mParenAdapter != null) {
			mParenAdapter.updateCurrentPosition(position, duration);
		}
	}

	protected void seek(int position) {
		if (mParenAdapter != null) {
			mParenAdapter.seek(position);
		} else {
			DebugLog.i(TAG, "seek" + position);
			if (mVideoView != null) {
				mVideoView.seekTo(position);
			}
		}
	}

	/**
	 * Private, so subclasses cannot change it; with no video view it returns 0, which is none of
	 * the listed states, so isPaused, isPlaying and isPlayingComplete are all false.
	 */
	private int getState() {
		DebugLog.i(TAG, "getState");
		return mParenAdapter != null ? mParenAdapter.getState()
				: (mVideoView == null ? 0 : mVideoView.getState());

	}

	// video view states: 1 buffering, 3 playing, 4 paused, 5 completed
	protected boolean isPaused() {
		return mParenAdapter != null ? mParenAdapter.isPaused() : getState() == SimplePlayerVideoView.STATE_PAUSED;
	}

	protected boolean isPlaying() {
		return mParenAdapter != null ? mParenAdapter.isPlaying() : getState() == SimplePlayerVideoView.STATE_PLAYING;
	}

	protected boolean isPlayingComplete() {
		return mParenAdapter != null ? mParenAdapter.isPlayingComplete() : getState() == SimplePlayerVideoView.STATE_PLAYBACK_COMPLETED;
	}

	/**
	 * The ternary binds last, so at the root this reads isBufferingViewShown() || getState() == STATE_PREPARING.
	 * The root's isBufferingViewShown returns false.
	 */
	protected boolean isVideoBuffering() {
		return mParenAdapter != null ? mParenAdapter.isVideoBuffering() : isBufferingViewShown()
				|| getState() == SimplePlayerVideoView.STATE_PREPARING;

	}

	/**
	 * False when the context or its params are missing.
	 */
	protected boolean isLivePlaying() {
		if (mParenAdapter != null) {
			return mParenAdapter.isLivePlaying();
		} else {
			PlayerContext context = getPlayerContext();
			return context != null && context.mParams != null ? context.mParams.isLive() : false;
		}
	}

	protected int getCurrentPosition() {
		return mParenAdapter != null ? mParenAdapter.getCurrentPosition()
				: (mVideoView == null ? 0 : mVideoView.getCurrentPosition());

	}

	protected int getDuration() {
		return mParenAdapter != null ? mParenAdapter.getDuration()
				: (mVideoView == null ? 0 : mVideoView.getDuration());
	}

	/**
	 * The root's base answer is null.
	 */
	protected View getRootView() {
		return mParenAdapter != null ? mParenAdapter.getRootView() : null;
	}

	/**
	 * Key-down reaches the children; key-up and touch are not forwarded and return false unless
	 * overridden.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mChildAdapter != null ? mChildAdapter.onKeyDown(keyCode, event) : false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		DebugLog.i(TAG, "->onWindowFocusChanged" + hasFocus);
		if (mChildAdapter != null) {
			mChildAdapter.onWindowFocusChanged(hasFocus);
		}
	}

	protected boolean isSimplifiedSeekingUIMode() {
		return mParenAdapter != null ? mParenAdapter.isSimplifiedSeekingUIMode() : false;
	}

	/**
	 * Events bubble to the root first and then flow down from it through onReceiveEvent, so every
	 * adapter in the chain, the sender included, receives each event once.
	 */
	@Override
	public void sendEvent(EventType eventType, Object... datas) {
		if (mParenAdapter != null) {
			mParenAdapter.sendEvent(eventType, datas);
		} else {
			onReceiveEvent(eventType, datas);
		}
	}

	@Override
	public void onReceiveEvent(EventType eventType, Object... datas) {
		if (mChildAdapter != null) {
			mChildAdapter.onReceiveEvent(eventType, datas);
		}
	}
}
