/*
 * Lets playback continue from where it was after the activity is paused, recreated or refocused,
 * but only when the player params ask to keep the player in background; otherwise stopping the
 * activity finishes it. State flows through a private BundleData holder, which is gathered on
 * pause, written on save-instance-state and read on create. When the prepared player finds a
 * positive saved position, a posted runnable restores orientation, position and pause state, then
 * clears the holder. Regaining window focus schedules a check that rebinds a new video view and
 * either reports the params as resolved or resolves them again.
 */
package tv.danmaku.bili.activities.playernew;

import android.os.Bundle;

import java.util.Locale;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerMessages;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ResumeablePlayerAdapter extends BasePlayerAdapter implements
		Resumeable {
	private static final String TAG = ResumeablePlayerAdapter.class
			.getSimpleName();

	private final BundleData mBundleData = new BundleData();
	/**
	 * Posted from onResume once the player is prepared. Orientation is restored only when one was
	 * recorded and it differs from the current request, so an unchanged orientation triggers no
	 * new request.
	 */
	private Runnable mSeekRunnable = new Runnable() {

		@Override
		public void run() {
			// 先恢复屏幕方向
			if (getActivity() != null
					&& mBundleData.mOrientation != BundleData.UNKNOW_ORIENTATION
					&& getActivity().getRequestedOrientation() != mBundleData.mOrientation) {
				getActivity().setRequestedOrientation(mBundleData.mOrientation);
			}
			seek(mBundleData.mLastVideoPosition);
			updateCurrentPosition(mBundleData.mLastVideoPosition,
					mBundleData.mTotalVideoDuration);
			if (mBundleData.mIsPaused) {
				// 延迟恢复暂停状态
				postDelay(new Runnable() {
					@Override
					public void run() {
						pause();
					}
				}, 300);
			}
			// Reset sets the position to 0, so isResumeable is false on later onPrepared calls
			// until state is gathered or read again. mIsDownloaded is not cleared by reset.
			mBundleData.reset();
		}

	};

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		// Reading comes before super, so any PlayerParams restored from the bundle are already in
		// the player context when the base onActivityCreate runs. A null bundle leaves the holder
		// at its defaults.
		onReadBundle(mBundleData, savedInstanceState);
		DebugLog.i(TAG, "onCreate" + mBundleData.mLastVideoPosition + ","
				+ mBundleData.mTotalVideoDuration);
		super.onActivityCreate(savedInstanceState);
	}

	@Override
	public void onActivityStop() {

		// Without keep-in-background the activity is finished when it stops, and onActivityPause
		// gathers no state for it.
		if (!isKeepInbackground()) {
			getActivity().finish();
		}

		super.onActivityStop();
	}

	private boolean isKeepInbackground() {
		PlayerParams mPlayerParams = getPlayerParams();
		return mPlayerParams != null ? mPlayerParams.mKeepPlayerInBackground
				: false;
	}

	@Override
	public void onActivityPause() {
		if (getActivity() != null && isKeepInbackground()) {
			onGatherState(mBundleData);
		}

		super.onActivityPause();
	}

	@Override
	public void onActivitySaveInstanceState(Bundle outState) {
		if (isKeepInbackground()) {
			onSaveState(mBundleData, outState);
		}
		super.onActivitySaveInstanceState(outState);
	}

	/**
	 * Runs 500 ms after focus returns. It only acts when the video view instance differs from the
	 * bound one. A downloaded item, or an unexpired play index, goes straight to handler message
	 * PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE. Anything else is resolved again.
	 */
	Runnable mCheckResumeRunnable = new Runnable() {
		@Override
		public void run() {
			if (getActivity() == null || !getActivity().hasWindowFocus()) {
				return;
			}

			SimplePlayerVideoView videoView = getVideoViewInstance();
			if (videoView != getVideoView()) {
				DebugLog.i(TAG, "resume from background"
						+ mBundleData.toString());
				showBufferingView();
				setVideoView(videoView);
				PlayerContext paramsHolder = getPlayerContext();
				// A null link anywhere from context to play index is treated the same as an
				// expired index and leads to a fresh resolve.
				if (paramsHolder != null && paramsHolder.mIsDownloaded) {
					getHandler().sendEmptyMessage(PlayerMessages.PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE);
				} else {
					if (paramsHolder == null || paramsHolder.mParams == null
							|| paramsHolder.mParams.mMediaResource == null
							|| paramsHolder.mParams.mMediaResource.mPlayIndex == null
							|| paramsHolder.mParams.mMediaResource.mPlayIndex
									.isExpired()) {
						executeResolverTask(getActivity(), null);
					} else {
						getHandler().sendEmptyMessage(PlayerMessages.PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE);
					}
				}
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && getActivity().hasWindowFocus()) {
			// Removing the callback first keeps only one check pending, so several focus gains
			// within 500 ms run it once.
			removeCallbacks(mCheckResumeRunnable);
			postDelay(mCheckResumeRunnable, 500);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		// 如果是可以恢复的播放状态，此处是需要等ready后调用
		if (isResumeable(mBundleData)) {
			onResume(mBundleData);
		}
		DebugLog.i(TAG, "isPaused" + mBundleData.mIsPaused);
		super.onPrepared(mp);
	}

	@Override
	public void onReadBundle(IBundleDataAccssor holder, Bundle inBundle) {
		holder.read(inBundle);
	}

	@Override
	public void onGatherState(IBundleDataAccssor holder) {
		BundleData dataHolder = ((BundleData) holder);
		final int duration = getDuration();
		final int lastVideoPosition = getCurrentPosition();
		// Position and duration are recorded only when both are positive, so a player reporting
		// non-positive values keeps the previously gathered ones.
		if (duration > 0 && lastVideoPosition > 0) {
			dataHolder.mTotalVideoDuration = duration;
			dataHolder.mLastVideoPosition = lastVideoPosition;
		}
		// 记录横竖屏状态
		if (getActivity() != null) {
			dataHolder.mOrientation = getActivity().getRequestedOrientation();
		}
		dataHolder.mIsPaused = isPaused();
		PlayerContext paramsHolder = getPlayerContext();
		if (paramsHolder != null) {
			dataHolder.mIsDownloaded = paramsHolder.mIsDownloaded;
		}
	}

	@Override
	public void onSaveState(IBundleDataAccssor holder, Bundle outState) {
		holder.save(outState);
	}

	@Override
	public void onResume(IBundleDataAccssor holder) {
		PlayerContext paramsHolder = getPlayerContext();
		// The downloaded flag is copied back only when it was read or gathered; null leaves the
		// context's flag unchanged.
		if (paramsHolder != null && mBundleData.mIsDownloaded != null) {
			paramsHolder.mIsDownloaded = mBundleData.mIsDownloaded;
		}
		// 恢复到之前位置
		removeCallbacks(mSeekRunnable);
		postDelay(mSeekRunnable, 0);
	}

	@Override
	public boolean isResumeable(IBundleDataAccssor holder) {
		BundleData dataHolder = ((BundleData) holder);
		// Zero is both the default and the reset value, so only a positive saved position counts
		// as resumable.
		return dataHolder.mLastVideoPosition > 0;
	}

	private class BundleData implements IBundleDataAccssor {
		public final static String BUNDLE_KEY_LAST_VIDEO_POSITION = "BUNDLE_KEY_LAST_VIDEO_POSITION";
		public final static String BUNDLE_KEY_TOTAL_VIDEO_POSITION = "BUNDLE_KEY_TOTAL_VIDEO_POSITION";
		public final static String BUNDLE_KEY_PLAYBACK_STATE = "BUNDLE_KEY_PLAYBACK_STATE";
		private final static String BUNDLE_KEY_ACTIVITY_ORIENTATION = "BUNDLE_KEY_ACTIVITY_ORIENTATION";
		private final static String BUNDLE_KEY_IS_DOWNLOADED = "BUNDLE_KEY_IS_DOWNLOADED";
		/**
		 * Marks that no orientation is recorded; the seek runnable skips restoring orientation
		 * when it sees this value.
		 */
		public final static int UNKNOW_ORIENTATION = -56655;

		public int mLastVideoPosition;
		public int mTotalVideoDuration;
		public boolean mIsPaused = false;
		public int mOrientation = UNKNOW_ORIENTATION;
		/**
		 * Null means the flag was never read or gathered; save writes the key only when it is set.
		 */
		public Boolean mIsDownloaded = null;

		@Override
		public void save(Bundle outBundle) {
			if (outBundle != null) {
				outBundle.putInt(BUNDLE_KEY_LAST_VIDEO_POSITION,
						mLastVideoPosition);
				outBundle.putInt(BUNDLE_KEY_TOTAL_VIDEO_POSITION,
						mTotalVideoDuration);
				outBundle.putBoolean(BUNDLE_KEY_PLAYBACK_STATE, mIsPaused);
				outBundle.putInt(BUNDLE_KEY_ACTIVITY_ORIENTATION, mOrientation);
				if (mIsDownloaded != null) {
					outBundle.putBoolean(BUNDLE_KEY_IS_DOWNLOADED, mIsDownloaded);
				}
				PlayerParams mPlayerParams = getPlayerParams();
				PlayerBundleHelper.writeBundleData(getActivity(), outBundle,
						mPlayerParams);
			}
		}

		@Override
		public void read(Bundle inBundle) {
			if (inBundle != null) {
				mLastVideoPosition = inBundle
						.getInt(BUNDLE_KEY_LAST_VIDEO_POSITION);
				mTotalVideoDuration = inBundle
						.getInt(BUNDLE_KEY_TOTAL_VIDEO_POSITION);
				mIsPaused = inBundle.getBoolean(BUNDLE_KEY_PLAYBACK_STATE);
				mOrientation = inBundle
						.getInt(BUNDLE_KEY_ACTIVITY_ORIENTATION);
				// Bundle.getBoolean returns false for a missing key, so after reading a bundle the
				// flag is non-null even if save never wrote it.
				mIsDownloaded = inBundle.getBoolean(BUNDLE_KEY_IS_DOWNLOADED);
				PlayerContext paramsHolder = getPlayerContext();
				if (paramsHolder != null) {
					DebugLog.i(TAG, "resume PlayerParams");
					PlayerParams mPlayerParams = PlayerBundleHelper
							.readPlayerParams(getContext(), inBundle);
					if (mPlayerParams != null) {
						paramsHolder.mParams = mPlayerParams;
					}
				}
			}
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "[%d/%d]", mLastVideoPosition,
					mTotalVideoDuration);
		}

		@Override
		public void reset() {
			mLastVideoPosition = 0;
			mTotalVideoDuration = 0;
			mIsPaused = false;
			mOrientation = UNKNOW_ORIENTATION;
		}
	}

	@Override
	public int getType() {
		return 0;
	}

}
