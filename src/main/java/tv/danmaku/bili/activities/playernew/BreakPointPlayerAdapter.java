/*
 * Adds resume-from-break-point to the basic player adapter. onActivityCreate sets up a
 * VideoBreakPoint keyed by the video's cid and its storage, but only when player params exist. The
 * first onPrepared picks a start position (the context's start time, or a later one from a seek
 * script in the danmaku document), offers a resume button when that position is usable and
 * otherwise deletes the stored point. Each onPrepared then schedules SAVE_BREAK_POINT, which
 * handleMessage turns into a periodic saveBreakPoint. release() saves once more before tearing
 * down.
 */
package tv.danmaku.bili.activities.playernew;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerMessages;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.saver.VideoBreakPoint;
import tv.danmaku.bili.activities.player.saver.VideoBreakPointStorage;
import tv.danmaku.bili.activities.player.view.PlayerBreakPointViewHolder;
import tv.danmaku.bili.activities.player.view.TimeFormater;
import tv.danmaku.bili.view.danmaku.DanmakuDocument;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class BreakPointPlayerAdapter extends BasicPlayerAdapter {
	private static final String TAG = BreakPointPlayerAdapter.class.getSimpleName();

	// ///////////////////////////////////////////////////////////////////////////
	// adapter

	private static final long BREAK_POINT_SAVE_PERIOD_MS = 30 * 1000;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);

		PlayerParams params = getPlayerParams();
		if (params != null) {
			// The break point and storage exist only here; when params are missing both stay null
			// and mIsBreakPointSupported keeps saveBreakPoint from touching them.
			mBreakPoint = new VideoBreakPoint(params.mResolveParams.mCid);
			mBreakPointStorage = new VideoBreakPointStorage(getActivity());
			mIsBreakPointSupported = true;
		} else {
			mIsBreakPointSupported = false;
		}

	}

	// ///////////////////////////////////////////////////////////////////////////
	// member

	private boolean mIsBreakPointSupported;

	private VideoBreakPoint mBreakPoint;
	private VideoBreakPointStorage mBreakPointStorage;
	/**
	 * Counts onPrepared calls so the resume offer is made only on the first preparation, not after
	 * later re-prepares.
	 */
	private int mOnPreparedCount = 0;
	/**
	 * Duration cached at each onPrepared and read by saveBreakPoint.
	 */
	private int mDuration;

	private PlayerBreakPointViewHolder mPlayerBreakPointViewHolder =
	new PlayerBreakPointViewHolder();

	@Override
	public boolean handleMessage(Message msg) {
		// Other messages go to the base adapter.
		if (msg.what == PlayerMessages.SAVE_BREAK_POINT) {
			saveBreakPoint();
			mHandler.removeMessages(PlayerMessages.SAVE_BREAK_POINT);
			// Removing the message first keeps a single one pending. The 31 s cycle keeps running
			// while paused so saving goes on after resume; release() cancels it.
			mHandler.sendEmptyMessageDelayed(PlayerMessages.SAVE_BREAK_POINT,
					BREAK_POINT_SAVE_PERIOD_MS + 1000);
			return true;
		} else {
			return super.handleMessage(msg);
		}
	}

	private void saveBreakPoint() {
		// no break point object without player params
		if (!mIsBreakPointSupported)
			return;

		// Uses the duration cached at prepare time rather than asking the player again.
		long duration = mDuration;
		long position = getCurrentPosition();
		if (!VideoBreakPoint.isReasonableBreakPoint(position, duration))
			return;

		// Writes only when the position has moved at least 30 s from the last saved one, in either
		// direction. Example: saved 60000 ms, now 85000 ms gives 25000, skipped; at 95000 ms it is
		// written.
		if (Math.abs(position - mBreakPoint.mPosition) < BREAK_POINT_SAVE_PERIOD_MS)
			return;

		DebugLog.dfmt(TAG, "bp: %s", TimeFormater.formatTime(position));
		mBreakPoint.mPosition = position;
		mBreakPoint.mDuration = duration;
		// The same object is updated and written asynchronously each time.
		mBreakPointStorage.asyncWrite(mBreakPoint);
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		super.onPrepared(mp);

		// Read after super.onPrepared, once the player knows the media's length.
		mDuration = getDuration();
		PlayerContext paramsHolder = getPlayerContext();

		// ///////////////////////////////////////////////////////////////////////////
		// seek & show break point

		if (mIsBreakPointSupported
				&& (mOnPreparedCount == 0) // not seek again
				&& paramsHolder != null
		) {
			long seekPosition = paramsHolder.mStartTimeMS;
			boolean useScriptSeekPosition = false;
			if (paramsHolder.mDanmakuDocument != null // has danmaku document
					&& paramsHolder.mDanmakuDocument.hasPlayerSeekScript()) {
				// Only the first script item is parsed; its time is used only when it is later
				// than the context start time, and then the fmt3 message is shown.
				long spos = DanmakuDocument.getTimeMSFromPlayerSeekScript(
						paramsHolder.mDanmakuDocument.mPlayerScriptItems.get(0).getText());
				if (seekPosition < spos) {
					// Move to later position
					seekPosition = spos;
					useScriptSeekPosition = true;
				}
			}

			// Milliseconds, narrowed to int for the seek and the time string.
			final int startTime = (int) seekPosition;
			int duration = mDuration;

			// A start of 0 or less, or one the break point rules reject, goes to the delete branch
			// instead of offering a resume.
			if ((startTime > 0)
					&& (VideoBreakPoint.isReasonableBreakPoint(startTime, duration))
			) {
				final String startTimeString = TimeFormater.formatTime(startTime);

				// The break point view is built inside controller_root only when there is
				// something to offer.
				mPlayerBreakPointViewHolder.initView(getActivity(),
						(ViewGroup) findViewById(R.id.controller_root));
				mPlayerBreakPointViewHolder.setResumePlayClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Seeking happens only when the user taps resume.
						seek(startTime);
					}
				});
				mPlayerBreakPointViewHolder.show(getActivity().
						getString(useScriptSeekPosition ?
								R.string.PlayerBreakPoint_resume_break_poing_fmt3 :
								R.string.PlayerBreakPoint_resume_break_poing_fmt2,
								startTimeString));
			} else {
				// no usable start position, drop the stored break point
				mBreakPointStorage.asyncDelete(paramsHolder.mParams.obtainResolveParams().mCid);
			}
		}

		// First save comes 30 s after preparing. A re-prepare posts another message, but the first
		// one delivered removes any others.
		mHandler.sendEmptyMessageDelayed(PlayerMessages.SAVE_BREAK_POINT, BREAK_POINT_SAVE_PERIOD_MS);
		mOnPreparedCount++;
	}

	@Override
	protected void release() {
		// Final save so the latest position is stored even between periodic saves.
		saveBreakPoint();
		mPlayerBreakPointViewHolder.release();
		super.release();
	}

}
