/*
 * Overlays a danmaku comment player on the video and lets the user send comments. onActivityCreate
 * installs a WeakHandler, turns on hardware acceleration and binds the toggle and send buttons
 * before the base adapter is set up. The danmaku player is created lazily: onPrepared posts
 * mCreateRunnable, which builds it from the video view's codec config and media info, then
 * initDanmakuPlayer binds live-server events, attaches its view and starts it with a MediaTicker
 * that reports the video position. Pause, resume and completion of the video are mirrored to the
 * danmaku player. handleMessage resumes playback when input finishes and feeds newly sent comments
 * into the document and player. release() drops the handler and the danmaku player before the base
 * release.
 */
package tv.danmaku.bili.activities.playernew;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.WeakHandler;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerMessages;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.bili.activities.player.view.PlayerDanmakuInputViewHolder;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.view.danmaku.AbsLiveDanmakuPlayer;
import tv.danmaku.bili.view.danmaku.DanmakuAnimationTicker;
import tv.danmaku.bili.view.danmaku.DanmakuPlayerCreator;
import tv.danmaku.bili.view.danmaku.IDanmakuPlayer;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class DanmakuPlayerAdapter extends BasePlayerAdapter {
	private static final String TAG = DanmakuPlayerAdapter.class.getSimpleName();

	@Override
	@SuppressLint({ "InlinedApi" })
	public void onActivityCreate(Bundle savedInstanceState) {
		// release() nulls this handler; onActivityStart recreates it.
		mHandler = new WeakHandler(this);
		// Window-level hardware acceleration for danmaku drawing.
		getActivity().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// ///////////////////////////////////////////////////////////////////////////
		// bind view

		mDanmakuViewGroup = (ViewGroup) findViewById(R.id.danmaku_view);

		// ///////////////////////////////////////////////////////////////////////////
		// bind click listener

		mDanmakuToggleButton = (Button) findViewById(R.id.toggle_danmaku_button);
		// Missing views are skipped, so layouts without these buttons still work.
		bindClickListener(mDanmakuToggleButton);
		mDanmaSenderButton = findViewById(R.id.send_danmaku);
		bindClickListener(mDanmaSenderButton);

		// bind danmaku sender
		mDanmakuSenderStub = (ViewStub) findViewById(R.id.danmaku_sender_viewstub);

		// The base adapter is set up after this class's views are bound.
		super.onActivityCreate(savedInstanceState);
	}

	@Override
	public void onActivityStart() {
		// Only runs after release(): the new handler is also handed to the input view so its
		// messages reach this adapter again.
		if (mHandler == null) {
			mHandler = new WeakHandler(this);
			if (mDanmakuInputViewHolder != null) {
				mDanmakuInputViewHolder.setUIHandler(mHandler);
			}
		}
		super.onActivityStart();
	}

	@Override
	public void onActivityStop() {
		// The sender view exists only after the first send click; any open input is closed when
		// the activity stops.
		if (mDanmakuSender != null && mDanmakuInputViewHolder.isShowing()) {
			mDanmakuInputViewHolder.finishInput();
		}
		super.onActivityStop();
	}

	private void bindClickListener(View v) {
		if (v != null) {
			v.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The base adapter handles its own buttons first.
		super.onClick(v);
		if (v == mDanmakuToggleButton) {
			if (mDanmakuPlayer != null) {
				if (mDanmakuPlayer.isShowing()) {
					mDanmakuPlayer.hide();
					// Index 1 is the top compound drawable; level 1 marks danmaku hidden, level 0
					// shown.
					mDanmakuToggleButton.getCompoundDrawables()[1].setLevel(1);
				} else {
					mDanmakuPlayer.show();
					mDanmakuToggleButton.getCompoundDrawables()[1].setLevel(0);
				}
				// Remembered so initDanmakuPlayer reapplies the hidden state after a reset.
				mIsInHideState = !mDanmakuPlayer.isShowing();
			}
		} else if (v == mDanmaSenderButton) {
			// The stub is inflated once; after inflation it has no parent, so this branch does not
			// run again.
			if (mDanmakuSender == null && mDanmakuSenderStub != null && mDanmakuSenderStub.getParent() != null) {
				mDanmakuSender = mDanmakuSenderStub.inflate();
				mDanmakuInputViewHolder.setUIHandler(mHandler);
				mDanmakuInputViewHolder.initView((ViewGroup) mDanmakuSender);
				// Taps on the sender area reach the last branch of onClick, which closes the
				// input.
				mDanmakuSender.setOnClickListener(this);
			}

			if (mDanmakuSender != null && mDanmakuPlayer != null) {
				if (mDanmakuInputViewHolder.isShowing()) {
					mDanmakuInputViewHolder.finishInput();
				} else {
					boolean wasPlaying = isPlaying();
					// wasPlaying is read before pausing; live or buffering playback is left
					// running while the user types.
					if (!isLivePlaying() && !isVideoBuffering()) {
						pause();
					}
					// Treated as live if either the video adapter or the danmaku player reports
					// live.
					boolean isLive = isLivePlaying() || mDanmakuPlayer.isLive();
					PlayerContext paramsHolder = getPlayerContext();
					mDanmakuInputViewHolder.show(
							paramsHolder.mParams.obtainResolveParams().mCid,
							paramsHolder.mParams.obtainResolveParams().mAvid,
							paramsHolder.mParams.obtainResolveParams().mPage,
							getCurrentPosition(), wasPlaying, isLive);
					// Controllers stay visible while the input is open.
					showPlayerControllersAlways();
				}
			}
		} else if (mDanmakuSender == v) {
			if (mDanmakuInputViewHolder != null && mDanmakuInputViewHolder.isShowing()) {
				mDanmakuInputViewHolder.finishInput();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// danmaka player

	public void pauseDanmakuPlaying() {
		if (mDanmakuPlayer != null) {
			mDanmakuPlayer.pause();
		}
	}

	public void resumeDanmakuPlaying() {
		if (mDanmakuPlayer != null) {
			mDanmakuPlayer.resume();
		}
	}

	@Override
	protected void release() {
		// The input view is detached before the handler is released so it cannot post to it.
		if (mDanmakuInputViewHolder != null) {
			mDanmakuInputViewHolder.setUIHandler(null);
		}

		if (mHandler != null) {
			mHandler.release();
			mHandler = null;
		}

		// Nulling the player lets createDanmakuViewAndStart build a new one on the next prepare.
		if (mDanmakuPlayer != null) {
			DebugLog.e(TAG, "=============mDanmakuPlayer release begin=====");
			mDanmakuPlayer.release();
			mDanmakuPlayer = null;
			DebugLog.e(TAG, "=============mDanmakuPlayer release end=====");
		}
		super.release();
	}

	protected void resetDanmakuPlayer() {
		// The same instance is released and started again; nothing happens if no player exists
		// yet.
		if (mDanmakuPlayer != null) {
			mDanmakuPlayer.release();
			initDanmakuPlayer();
		}
	}

	private void initDanmakuPlayer() {
		if (mDanmakuPlayer != null) {
			// The cast in bindDanmakuPlayerEvents requires the player to be an
			// AbsLiveDanmakuPlayer, otherwise ClassCastException is thrown.
			bindDanmakuPlayerEvents();
			PlayerContext paramsHolder = getPlayerContext();
			if (paramsHolder != null) {
				mDanmakuPlayer.initView(mDanmakuViewGroup,
						paramsHolder.mParams.mDanmakuDFMRenderingType);

				// The user's mid, or "0" when no info or an empty mid is loaded, is parsed to an
				// int for the player.
				BLAMyInfo myInfo = BLAClient.defaultClient(getActivity()).loadMyInfo();
				String smid;
				if (myInfo != null && !TextUtils.isEmpty(myInfo.mMid)) {
					smid = myInfo.mMid;
				} else {
					smid = "0";
				}

				mDanmakuPlayer.start(paramsHolder.mParams,
						paramsHolder.mDanmakuDocument,
						new MediaTicker(), Integer.parseInt(smid));
				// A hide chosen earlier wins; otherwise mDanmakuHideByDefault simulates a toggle
				// click, which hides the player and sets mIsInHideState.
				if (mIsInHideState) {
					mDanmakuPlayer.hide();
					if (mDanmakuToggleButton != null) {
						mDanmakuToggleButton.getCompoundDrawables()[1].setLevel(1);
					}
				} else if (paramsHolder.mParams.mDanmakuHideByDefault) {
					onClick(mDanmakuToggleButton);
				}
			}
		}
	}

	private void bindDanmakuPlayerEvents() {
		((AbsLiveDanmakuPlayer) mDanmakuPlayer).setOnLiveServerCommandListener(
				new AbsLiveDanmakuPlayer.OnLiveServerCommandListener() {
					@Override
					public void onOnlineStateUpdate(int count) {
						// Online counts are forwarded only during live playback.
						if (isLivePlaying()) {
							sendEvent(IEventMonitor.EventType.OnlineStateUpdate, count);
						}
					}

					@Override
					public void onCommandReceived(String command) {
						if (!isLivePlaying())
							return;
						if (mHandler == null)
							return;

						// Only these three status commands end the activity; END uses the default
						// message, PREPARING and BLOCK their own.
						if (
						"[\"PREPARING\"]".equals(command)
								|| "[\"END\"]".equals(command)
								|| "[\"BLOCK\"]".equals(command)
						) {
							int ress = R.string.PlayerStageStatus_live_play_end;
							if ("[\"PREPARING\"]".equals(command)) {
								ress = R.string.PlayerStageStatus_live_play_preparing;
							} else if ("[\"BLOCK\"]".equals(command)) {
								ress = R.string.PlayerStageStatus_live_play_block;
							}
							final int resId = ress;
							// Finishing and the toast go through mHandler instead of running
							// inline in the listener.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									getActivity().finish();
									ToastHelper.showToast(getContext(), resId, 5000);
								}
							});
						}
					}
				});
	}

	private void createDanmakuViewAndStart() {
		// Needs an activity and the danmaku view group, and builds at most one player until
		// release() clears it.
		if (getActivity() != null && mDanmakuViewGroup != null && mDanmakuPlayer == null) {

			SimplePlayerVideoView videoView = getVideoView();
			mDanmakuPlayer = DanmakuPlayerCreator.create(
					getPlayerContext().mParams.mDanmakuEngine,
					videoView.mCodecConfig,
					videoView.getMediaInfo().mMediaInfo
					);
			initDanmakuPlayer();
		}
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		// Removing first keeps one pending create across repeated prepares; posting with no delay
		// runs it after this onPrepared, super included, has returned.
		removeCallbacks(mCreateRunnable);
		postDelay(mCreateRunnable, 0);
		super.onPrepared(mp);
	}

	@Override
	protected void onPlayingResume() {
		resumeDanmakuPlaying();
		super.onPlayingResume();
	}

	@Override
	protected void onPlayingPause() {
		pauseDanmakuPlaying();
		super.onPlayingPause();
	}

	@Override
	public int getType() {
		// This adapter reports type 0.
		return 0;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// member

	IDanmakuPlayer mDanmakuPlayer;
	/**
	 * True when the user has hidden the danmaku; survives resetDanmakuPlayer.
	 */
	private boolean mIsInHideState;

	private ViewGroup mDanmakuViewGroup;
	private Button mDanmakuToggleButton;
	private View mDanmaSenderButton;
	private ViewStub mDanmakuSenderStub;
	/**
	 * Null until the first send click inflates the stub.
	 */
	private View mDanmakuSender;
	private PlayerDanmakuInputViewHolder mDanmakuInputViewHolder = new PlayerDanmakuInputViewHolder();

	private Runnable mCreateRunnable = new Runnable() {
		@Override
		public void run() {
			createDanmakuViewAndStart();
		}
	};

	private class MediaTicker implements DanmakuAnimationTicker {

		@Override
		public void startTicker() {
		}

		@Override
		public long currentOffsetTickMillis() {
			// Returns -1 when there is no video view or it reports a negative position.
			long startTimeMS = -1;
			SimplePlayerVideoView videoView = getVideoView();
			if (videoView != null) {
				int pos = videoView.getCurrentPosition();
				if (pos >= 0) {
					startTimeMS = pos;
				}
			}
			return startTimeMS;
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case PlayerMessages.DANMAKU_INPUT_FINISHED:
			// Playback is resumed only if it is neither live nor already playing, undoing the
			// pause from the send click.
			if (isLivePlaying() || isPlaying()) {
				// do nothing here...
			} else {
				resume();
			}
			hidePlayerControllers();
			return true;

		case PlayerMessages.DANMAKU_APPEND_NEW:
			PlayerContext paramsHolder = getPlayerContext();
			if (paramsHolder.mDanmakuDocument != null) {
				// The comment is added to both the document and the running player so it shows
				// without reloading.
				paramsHolder.mDanmakuDocument.appendDanmaku((CommentItem) msg.obj);
				mDanmakuPlayer.onDanmakuAppended((CommentItem) msg.obj);
			}
			return false;
		case PlayerMessages.DANMAKU_APPEND_NEW_DMID_FROM_ME:
			if (mDanmakuPlayer != null) {
				// The id of a comment sent by this user is passed on as a string.
				mDanmakuPlayer.appendMyDmId(msg.obj.toString());
			}
			return false;
		default:
			return false;
		}

	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		// Danmaku stop moving when the video ends.
		pauseDanmakuPlaying();
		super.onCompletion(mp);
	}

	@Override
	public void onReceiveEvent(IEventMonitor.EventType eventType, Object... datas) {
		// Leaving focused controller mode also closes an open input.
		if (eventType.equals(IEventMonitor.EventType.ExitControllerFocusedMode)) {
			if (mDanmakuInputViewHolder != null && mDanmakuInputViewHolder.isShowing()) {
				mDanmakuInputViewHolder.finishInput();
			}
		}
		super.onReceiveEvent(eventType, datas);
	}

}
