/*
 * Plays a list of video segments as one continuous stream: it loads a play index in the
 * background, then runs one segment player at a time and passes that player's callbacks on as
 * list-level events. prepareAsync starts PrepareIndexTask, which stores the index and total
 * duration and then hands segment 0 to PrepareSegmentTask. That task resolves the segment URL,
 * swaps in a new segment player under this object's lock and prepares it. onCompletion queues the
 * next order, and seekTo turns a list time into an order and offset. One static slot holds the
 * newest segment task across all instances, and starting a new task cancels the previous one.
 */
package tv.danmaku.media.android.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.MediaInfo;
import tv.danmaku.ijk.media.player.SimpleMediaPlayer;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;
import tv.danmaku.media.resource.VideoSegmentListLoader;

public class AndroidMediaListPlayer extends SimpleMediaPlayer implements
		IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener,
		IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener,
		IMediaPlayer.OnVideoSizeChangedListener {
	public static final String TAG = AndroidMediaListPlayer.class.getName();

	/**
	 * Set only by PrepareIndexTask after a non-empty index loads. seekTo returns early while it is
	 * null, and start() expects it to be set whenever no segment player exists yet.
	 */
	private PlayIndex mPlayIndex;
	private VideoSegmentListLoader mIndexResolver;
	/**
	 * The one segment player in use. PrepareSegmentTask replaces it under this object's monitor,
	 * and release() and the final onCompletion release it and set it to null.
	 */
	private AndroidMediaSegmentPlayer mSegmentPlayer;
	/**
	 * List-wide duration taken from the index; onBufferingUpdate divides by it to turn a segment's
	 * buffering into a list percentage.
	 */
	private long mTotalDuration;
	private SurfaceHolder mSurfaceHolder;
	private boolean mKeepInBackground;
	/**
	 * Set false while moving to the next segment and true once any segment prepares; isPlayable
	 * reports it.
	 */
	private boolean mIsMediaSwitchEnd;
	private String mMetaListUrl;
	/**
	 * Last known list position. It is returned whenever the segment player is missing, reports -1
	 * or throws, and PrepareSegmentTask presets it to the target time.
	 */
	private long mLastPosition;
	/**
	 * Separates the first prepare, which is reported to listeners, from later segment switches,
	 * which start playback by themselves.
	 */
	private boolean mListPlayerPrepared;
	private boolean mPaused;
	public static AndroidMediaListPlayer create(Context context, PlayIndex.Resolver resolver) {
		return new AndroidMediaListPlayer(context, resolver);
	}

	/**
	 * The pending-task slot is static, so creating any player cancels a segment task left by
	 * another instance.
	 */
	protected AndroidMediaListPlayer(Context context, PlayIndex.Resolver resolver) {
		mIndexResolver = new VideoSegmentListLoader(context, resolver);
		if(sLastPrepareSegmentTask != null){
			sLastPrepareSegmentTask.cancel(true);
			sLastPrepareSegmentTask = null;
		}
	}

	/**
	 * Every callback of the new segment is routed back to this list player. It also copies the
	 * current display, log and keep-in-background settings, because setters on the list only reach
	 * the segment player that exists when they are called.
	 */
	private AndroidMediaSegmentPlayer createItemPlayer() {
		AndroidMediaSegmentPlayer itemPlayer = new AndroidMediaSegmentPlayer();
		itemPlayer.setOnBufferingUpdateListener(this);
		itemPlayer.setOnCompletionListener(this);
		itemPlayer.setOnErrorListener(this);
		itemPlayer.setOnInfoListener(this);
		itemPlayer.setOnPreparedListener(this);
		itemPlayer.setOnSeekCompleteListener(this);
		itemPlayer.setOnVideoSizeChangedListener(this);
		itemPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		itemPlayer.setSegmentSourceName(mIndexResolver.getAccsesSource());
		itemPlayer.setLogEnabled(super.isLogEnabled());
		itemPlayer.setKeepInBackground(mKeepInBackground);

		if (mSurfaceHolder != null) {
			itemPlayer.setDisplay(mSurfaceHolder);
		}

		itemPlayer.setScreenOnWhilePlaying(true);
		return itemPlayer;
	}

	// -------------------------------------------------------------------------
	//
	// IMediaPlayer Implements
	//
	// -------------------------------------------------------------------------

	@Override
	public synchronized long getCurrentPosition() {
		// Caches every valid reading, so a segment swap or a -1 reading keeps reporting the last
		// position instead of jumping to zero.
		if (mSegmentPlayer == null) {
			return mLastPosition;
		} else {
			try {
				long curPos = mSegmentPlayer.getCurrentPosition();
				if (curPos == -1) {
					return mLastPosition;
				} else {
					mLastPosition = curPos;
					return mLastPosition;
				}
			} catch (IllegalStateException e) {
				return mLastPosition;
			}

		}
	}

	@Override
	public long getDuration() {
		return (int) mTotalDuration;
	}

	@Override
	public int getVideoHeight() {
		return mSegmentPlayer == null ? 0 : mSegmentPlayer.getVideoHeight();
	}

	@Override
	public int getVideoWidth() {
		return mSegmentPlayer == null ? 0 : mSegmentPlayer.getVideoWidth();
	}

	@Override
	public int getVideoSarNum() {
		return 1;
	}

	@Override
	public int getVideoSarDen() {
		return 1;
	}

	@Override
	public boolean isPlaying() {
		if (mSegmentPlayer == null)
			return false;
		try {
			return mSegmentPlayer.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	@Override
	public synchronized void start() throws IllegalStateException {
		mPaused = false;
		// With no segment player, segment 0 is built and prepared here. onPrepared then decides
		// whether playback starts automatically.
		if (mSegmentPlayer == null) {
			mSegmentPlayer = createItemPlayer();
			int startTime = mPlayIndex.getStartTime(0);
			Segment firstSegment = mPlayIndex.mSegmentList.get(0);
			// Setup failures are rethrown as IllegalStateException, the only exception this method
			// declares.
			try {
				mSegmentPlayer.setSegment(0, startTime, firstSegment);
			} catch (IllegalArgumentException e) {
				DebugLog.printStackTrace(e);
				throw new IllegalStateException(e);
			} catch (IOException e) {
				DebugLog.printStackTrace(e);
				throw new IllegalStateException(e);
			}
			mSegmentPlayer.prepareAsync();
		}else{
			mSegmentPlayer.start();
		}
	}

	@Override
	public void stop() throws IllegalStateException {
		if (mSegmentPlayer != null) {
			mSegmentPlayer.stop();
		}
	}

	@Override
	public void pause() throws IllegalStateException {
		mPaused = true;
		if (mSegmentPlayer != null) {
			mSegmentPlayer.pause();
		}
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
			// Returns at once; the outcome arrives later through notifyOnPrepared or
			// notifyOnError(1, 1).
			PrepareIndexTask loader = new PrepareIndexTask(AndroidMediaListPlayer.this);
			loader.execute();
	}
	/**
	 * Shared by all instances and holds only the newest segment task.
	 */
	private static PrepareSegmentTask sLastPrepareSegmentTask;
	/**
	 * cancel(true) interrupts the old task's worker, which is why loadSegment may end with
	 * InterruptedException and a null segment.
	 */
	private static void executePrepareSegmentTask(PrepareSegmentTask prepareSegmentTask){
		if (sLastPrepareSegmentTask != null && !sLastPrepareSegmentTask.isCancelled()) {
			sLastPrepareSegmentTask.cancel(true);
			sLastPrepareSegmentTask = null;
		}
		prepareSegmentTask.execute();
		sLastPrepareSegmentTask = prepareSegmentTask;
	}
	/**
	 * Holds the player weakly so a pending load does not keep it alive. Each step returns quietly
	 * once the player is collected.
	 */
	private static class PrepareIndexTask extends AsyncTask<Void, Void, PlayIndex> {
		private WeakReference<AndroidMediaListPlayer> mWeakPlayer;

		public PrepareIndexTask(AndroidMediaListPlayer player) {
			mWeakPlayer = new WeakReference<AndroidMediaListPlayer>(player);
		}

		@Override
		protected PlayIndex doInBackground(Void... params) {
			AndroidMediaListPlayer player = mWeakPlayer.get();
			if (player == null)
				return null;

			// Load failures are only logged. Whatever getPlayIndex returns is judged in
			// onPostExecute, where a null or empty index becomes error (1, 1).
			try {
				player.mIndexResolver.loadIndexWithRetry();
			} catch (InterruptedException e) {
				DebugLog.printStackTrace(e);
			} catch (ResolveException e) {
				DebugLog.printStackTrace(e);
			}

			return player.mIndexResolver.getPlayIndex();
		}

		@Override
		protected void onPostExecute(PlayIndex result) {
			AndroidMediaListPlayer player = mWeakPlayer.get();
			if (player == null)
				return;

			if (result == null) {
				player.notifyOnError(1, 1);
				return;
			}

			if (result.mSegmentList == null || result.mSegmentList.isEmpty()) {
				player.notifyOnError(1, 1);
				return;
			}

			try {
				player.mPlayIndex = result;
				player.mTotalDuration = result.getTotalDuration();
				// First segment at list time 0, with no index reload and no seek offset.
				AndroidMediaListPlayer.executePrepareSegmentTask(new PrepareSegmentTask(player, 0,0,
						false,0));
			} catch (IllegalArgumentException e) {
				DebugLog.printStackTrace(e);
				player.notifyOnError(1, 1);
			} catch (IllegalStateException e) {
				DebugLog.printStackTrace(e);
				player.notifyOnError(1, 1);
			}
		}
	}

	/**
	 * doInBackground returns null on success or cancellation and the pair {1, 1} on failure. Only
	 * a non-null pair is reported, as an error, on the main thread.
	 */
	private static class PrepareSegmentTask extends
			AsyncTask<Void, Void, Integer[]> {
		private WeakReference<AndroidMediaListPlayer> mWeakPlayer;

		/**
		 * order: the playlist segment order. startTime: this segment start time.
		 * reloadIndex: TRUE is reload index and then load segment url. FALSE is
		 * load current segment url.
		 */
		private final int mOrder;
		private final long mStartTime;
		private final boolean mReloadIndex;
		private long mSeekOffset = 0;

		public PrepareSegmentTask(AndroidMediaListPlayer player, int order,
				long startTime, boolean reloadIndex, long seekOffset) {
			// Runs on the caller's thread, so the position reads as the target at once. Example: a
			// seek to 95000 in a segment starting at 90000 passes startTime 90000 and seekOffset
			// 5000, giving 95000.
			player.mLastPosition = startTime + seekOffset;
			mWeakPlayer = new WeakReference<AndroidMediaListPlayer>(player);
			mOrder = order;
			mStartTime = startTime;
			mReloadIndex = reloadIndex;
			mSeekOffset = seekOffset;
		}

		@Override
		protected Integer[] doInBackground(Void... params) {
			AndroidMediaListPlayer player = mWeakPlayer.get();
			if (player == null)
				return null;

			Segment result = null;
			try {
				result = player.mIndexResolver.loadSegment(mReloadIndex, mOrder);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (result == null) {
				return new Integer[] { 1, 1 };
			}

			try {
				// The old segment player is released as the new one is installed, so only one
				// segment player is installed at a time.
				AndroidMediaSegmentPlayer segmentPlayer = player.createItemPlayer();
				segmentPlayer.setSegment(mOrder, mStartTime, result);
				// release() cancels the task under this same monitor, so a cancelled task never
				// installs its player. It releases that player instead of leaking it, and the old
				// player is released before the swap.
				synchronized (player) {
					if (isCancelled()) {
						segmentPlayer.release();
						return null;
					}
					if (player.mSegmentPlayer != null) {
						player.mSegmentPlayer.release();
					}
					player.mSegmentPlayer = segmentPlayer;
				}
				segmentPlayer.prepareAsync();
				// A seek offset needs a prepared player. The loop polls every 100 ms for up to
				// 60000 ms and then seeks. If the player is still unprepared, the task is
				// cancelled or the offset is longer than the segment, it returns null and no error
				// is reported.
				if (mSeekOffset > 0) {
					long timeOutMsec = 60000;
					long stime = System.currentTimeMillis();
					while (!isCancelled() && !segmentPlayer.isPrepared()) {
						if (System.currentTimeMillis() - stime > timeOutMsec) {
							break;
						}
						SystemClock.sleep(100);
					}
					if (!segmentPlayer.isPrepared() || isCancelled() || mSeekOffset > segmentPlayer.getDuration()) {
						DebugLog.e(TAG, "=======task canceled:" + mSeekOffset);
						return null;
					}
					segmentPlayer.seekTo(mSeekOffset);
				}
			} catch (IllegalArgumentException e) {
				DebugLog.printStackTrace(e);
				return new Integer[] { 1, 1 };
			} catch (IllegalStateException e) {
				DebugLog.printStackTrace(e);
				return new Integer[] { 1, 1 };
			} catch (IOException e) {
				DebugLog.printStackTrace(e);
				return new Integer[] { 1, 1 };
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer[] result) {
			AndroidMediaListPlayer player = mWeakPlayer.get();
			if (player == null)
				return;
			if (result != null) {
				player.notifyOnError(result[0], result[1]);
			}
		}
	}

	/**
	 * Cancels the pending segment task only when it belongs to this instance, so releasing one
	 * player leaves another player's load running.
	 */
	public synchronized void release() {
		if (sLastPrepareSegmentTask != null && sLastPrepareSegmentTask.mWeakPlayer.get() == this) {
			sLastPrepareSegmentTask.cancel(true);
			sLastPrepareSegmentTask = null;
		}
		if (mSegmentPlayer != null) {
			mSegmentPlayer.release();
			mSegmentPlayer = null;
		}
	}

	public void reset() {
		if (mSegmentPlayer != null) {
			mSegmentPlayer.reset();
		}
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {

	}

	/**
	 * Example: a seek to 95000 whose order starts at 90000 gives offset 5000. If that order is
	 * already prepared, the segment player seeks in place. Otherwise the current player is
	 * released and a new task reloads the index and seeks after it prepares.
	 */
	public synchronized void seekTo(long mesc) throws IllegalStateException {
		DebugLog.e(TAG, "seek to " + mesc);
		if (mPlayIndex == null)
			return;

		int order = mPlayIndex.getOrderByTime(mesc);
		if (order < 0) {
			DebugLog.e(TAG, "seek to invalid segment " + order);
			return;
		}
		Segment segment = mPlayIndex.mSegmentList.get(order);
		if (segment == null) {
			DebugLog.e(TAG, "seek to null segment " + order);
			return;
		}
		long startTime = mPlayIndex.getStartTime(order);
		long msecOffset = mesc - startTime;
		DebugLog.e(TAG, String.format("seek to segment[%d:%d] %d", order,
				startTime, msecOffset));
		if (mSegmentPlayer != null && mSegmentPlayer.isPrepared()) {
			int playerIndex = mSegmentPlayer.getOrder();
			if (order == playerIndex) {
				String source = mIndexResolver.getAccsesSource();
				// For the named source, a seek within the same segment past the first one is
				// dropped entirely.
				if(order > 0){
					if (source!= null && "iqiyi".equals(source)) {// iqiyi: no seek inside segments after the first
						return;
					}
				}
				DebugLog.e(TAG, String.format("1seek to segment[%d:%d] %d",
						order, startTime, msecOffset));
				mSegmentPlayer.seekTo(msecOffset);
				return;
			} else {
				// Also cancels this instance's pending task before the new one is queued.
				release();
			}
		}

		PrepareSegmentTask prepareSegmentTask = new PrepareSegmentTask(this, order,
				startTime, true, msecOffset);
		AndroidMediaListPlayer.executePrepareSegmentTask(prepareSegmentTask);
	}

	@Override
	public void setDataSource(String mrl) throws IOException,
			IllegalArgumentException, IllegalStateException {
		DebugLog.v(TAG, "def play list " + mrl);
		// The loader must accept the mrl; the index itself is not fetched until prepareAsync.
		if (!mIndexResolver.parseIndexMrl(mrl))
			throw new IllegalArgumentException("unsupport mrl");
		mMetaListUrl = mrl;
		mLastPosition = 0;
	}

	public void setDisplay(SurfaceHolder sh) {
		if (mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(mSurfaceCallback);
		}
		mSurfaceHolder = sh;
		if (sh != null) {
			sh.addCallback(mSurfaceCallback);
		}
		if (mSegmentPlayer != null) {
			mSegmentPlayer.setDisplay(sh);
		}
	}

	/**
	 * Losing the surface releases the segment player unless keep-in-background is set. A later
	 * start() then rebuilds from segment 0.
	 */
	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		}

		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mSegmentPlayer != null && !mKeepInBackground) {
				release();
			}
		}
	};

	@Override
	public void setAudioStreamType(int streamtype) {
		if (mSegmentPlayer != null) {
			mSegmentPlayer.setAudioStreamType(streamtype);
		}
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		if (mSegmentPlayer != null) {
			mSegmentPlayer.setScreenOnWhilePlaying(screenOn);
		}
	}
	@Override
	public void setLogEnabled(boolean enable) {
		super.setLogEnabled(enable);
		if (mSegmentPlayer != null) {
			mSegmentPlayer.setLogEnabled(enable);
		}
	}

	@Override
	public void setKeepInBackground(boolean keepInBackground) {
		mKeepInBackground = keepInBackground;
		if (mSegmentPlayer != null) {
			mSegmentPlayer.setKeepInBackground(keepInBackground);
		}
	}

	public boolean isPlayable() {
		return mIsMediaSwitchEnd;
	}

	@Override
	public MediaInfo getMediaInfo() {
		// Built once and shared by every instance, since its fields are fixed.
		if (sMediaInfo == null) {
			MediaInfo mi = new MediaInfo();
			mi.mMediaPlayerName = "V1: android list";
			mi.mVideoDecoder = "android";
			mi.mVideoDecoderImpl = "SYS-HW";
			mi.mAudioDecoder = "android";
			mi.mAudioDecoderImpl = "SYS-HW";
			sMediaInfo = mi;
		}
		return sMediaInfo;

	}
	@Override
	public String getDataSource() {
		return mMetaListUrl;
	}

	private static MediaInfo sMediaInfo;

	// -------------------------------------------------------------------------
	//
	// Listener
	//
	// -------------------------------------------------------------------------

	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		// A local copy is used because a background task may replace the field during this
		// callback.
		AndroidMediaSegmentPlayer segmentPlayer = mSegmentPlayer;
		if (segmentPlayer == null)
			return;

		long totalDuration = getDuration();
		if (totalDuration <= 0)
			return;

		Segment segment = segmentPlayer.getSegment();
		if (segment == null || segment.mDuration <= 0)
			return;

		// Example: a 10000 ms segment at 50% buffers 5000 ms. If it starts at 60000 in a 120000 ms
		// list, (60000 + 5000) * 100 / 120000 = 54 percent.
		long bufferedTime = segment.mDuration * percent / 100;
		long totalPercent = (segmentPlayer.getStartTime() + bufferedTime) * 100
				/ totalDuration;

		notifyOnBufferingUpdate((int) totalPercent);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCompletion(IMediaPlayer mp) {
		DebugLog.v(TAG, "onCompletion");

		try {
			if (mPlayIndex != null && mSegmentPlayer != null) {
				int count = mPlayIndex.mSegmentList.size();
				int nextOrder = mSegmentPlayer.getOrder() + 1;
				// Buffering start is signalled before the switch. onPrepared later ends it and
				// resumes playback unless paused.
				if (nextOrder < count) {
					mIsMediaSwitchEnd = false;
					notifyOnInfo(IMediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
					int startTime = mPlayIndex.getStartTime(nextOrder);
					AndroidMediaListPlayer.executePrepareSegmentTask(new PrepareSegmentTask(this, nextOrder,
							startTime, true, 0));
					return;
				}
			}
			// last segment finished: release the segment player
			if (mSegmentPlayer != null) {
				mSegmentPlayer.release();
				mSegmentPlayer = null;
			}
			notifyOnCompletion();
			return;
		} catch (IllegalArgumentException e) {
			DebugLog.printStackTrace(e);
		} catch (IllegalStateException e) {
			DebugLog.printStackTrace(e);
		}
		// Reached only when an exception interrupted the switch or the final release.
		notifyOnError(1, 1);
	}

	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		DebugLog.v(TAG, "onError");
		notifyOnError(what, extra);
		return false;
	}

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		notifyOnInfo(what, extra);
		// Returning true tells the segment player the info event was handled.
		return true;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onPrepared(IMediaPlayer mp) {
		mIsMediaSwitchEnd = true;
		// The first prepare reports list-level prepared and leaves starting to the caller. Later
		// prepares are segment switches or seeks, so buffering ends and playback starts
		// automatically, unless the list is paused.
		if (mListPlayerPrepared) {
			notifyOnInfo(IMediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
			if (!mPaused)
				mp.start();
		} else {
			notifyOnPrepared();
			mListPlayerPrepared = true;
		}
		final Timer mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mTimer.cancel();
			}
		}, 1000);
	}

	@Override
	public void onSeekComplete(IMediaPlayer mp) {
		notifyOnSeekComplete();
	}

	@Override
	public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
			int sar_num, int sar_den) {
		notifyOnVideoSizeChanged(width, height, sar_num, sar_den);

	}
}
