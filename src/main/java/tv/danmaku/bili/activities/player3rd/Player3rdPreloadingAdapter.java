/*
 * Shows a preloading screen while the current segment's play URL is resolved, then hands that URL
 * to an external player activity for a result. initAdapter must run first: it binds the activity
 * weakly, sets up the preloading view and creates the Handler that delivers messages to
 * handleMessage. start() clears two readiness flags, launches a Player3rdParamsResolver with that
 * handler and schedules a notify message 3 s later. notifyToPlay launches the player only after
 * both the resolve-finished message and the delayed notify have arrived. stop() makes
 * handleMessage drop every message, and resume() or startNextSegment() run start() again.
 */
package tv.danmaku.bili.activities.player3rd;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerSelector;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.player.view.PlayerPreloadingViewHolder;
import tv.danmaku.media.MediaResource;

public class Player3rdPreloadingAdapter implements Handler.Callback {

	// ///////////////////////////////////////////////////////////////////////////
	// adapter

	public static final int REQ_CODE__START_3RD_PLAYER_VOD = 0x1;
	/**
	 * Request codes for the external player launch; notifyToPlay picks VOD or SIMPLE from
	 * mPlayer3rdUseVod, so the result handler can tell which mode was used.
	 */
	public static final int REQ_CODE__START_3RD_PLAYER_SIMPLE = 0x2;

	/**
	 * False after stop(): handleMessage then ignores all messages, and resume() checks it to
	 * decide whether to restart resolution.
	 */
	private boolean mIsAdapaterValid;

	/**
	 * Precondition for start(), stop() and resume(), which use mHandler and mParamsHolder set
	 * here.
	 */
	public final void initAdapter(Activity activity, PlayerContext paramsHolder) {
		mWeakActivity = new WeakReference<Activity>(activity);
		mParamsHolder = paramsHolder;

		// The preloading view is looked up in the activity's layout, so the activity's content
		// view must already be set.
		mPreloadingViewHolder.initView((ViewGroup) activity
				.findViewById(R.id.preloading_view));

		// The adapter itself is the callback; the Handler uses the looper of the thread calling
		// initAdapter.
		mHandler = new Handler(this);
		mIsAdapaterValid = true;

		mPreloadingViewHolder.setOnBackClickedListener(mOnBackClicked);

		mPreloadingViewHolder.getView().setKeepScreenOn(true);
		mPreloadingViewHolder.getStageEventEcho().notify_PlayerMode(PlayerStrategy.USE_3RD_PLAYER);
	}

	public final void stop() {
		mIsAdapaterValid = false;
		// Only the delayed notify is removed; other messages may still arrive but are dropped
		// because the flag is now false.
		mHandler.removeMessages(WHAT__NOTIFY_TO_APLAY);
	}

	/**
	 * A screen stopped before its player was launched resolves its segment again.
	 */
	public final void resume() {
		// A still-valid adapter is left alone, so resuming during resolution does not start a
		// second resolver.
		if (!mIsAdapaterValid) {
			start();
		}
	}

	public final void start() {
		// valid again after stop(): the third-party player returned for the next segment
		mIsAdapaterValid = true;
		// Both gates are reset so the launch waits for this segment's resolve and a fresh delay.
		// Example: resolve done at 1 s, launch at 3 s; resolve done at 5 s, launch at 5 s.
		mReadyForNextSegment = false;
		mSegmentUrlResolved = false;
		mPreloadingViewHolder.getStageEventEcho().notify_ResolveSegment_Started(
				mParamsHolder.mParams.mVodSegmentToPlay);

		new Player3rdParamsResolver(getContext(), mHandler, mPreloadingViewHolder.getStageEventEcho(), mParamsHolder)
				.start();

		// Clearing first leaves only one delayed notify pending when start() is called again.
		mHandler.removeMessages(WHAT__NOTIFY_TO_APLAY);
		mHandler.sendEmptyMessageDelayed(WHAT__NOTIFY_TO_APLAY, 3 * 1000);
	}

	public final boolean startNextSegment() {
		// On the last segment nothing changes and false is returned.
		if (!mParamsHolder.mParams.hasNextSegment()) {
			return false;
		} else {
			mParamsHolder.mParams.moveToNextSegment();
			// Blank lines separate this segment's progress text from the previous one's.
			mPreloadingViewHolder.appendText("\n\n");
			mPreloadingViewHolder.showPressBackToExit();
			start();
			return true;
		}
	}

	public final void startTvChanAnimation() {
		mPreloadingViewHolder.startTvChanAnimation();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// member

	private WeakReference<Activity> mWeakActivity;
	private PlayerContext mParamsHolder;
	private PlayerPreloadingViewHolder mPreloadingViewHolder = new PlayerPreloadingViewHolder();

	private Handler mHandler;
	private boolean mReadyForNextSegment;
	private boolean mSegmentUrlResolved;

	private final Activity getActivity() {
		// Null before initAdapter or once the activity has been collected; getContext then returns
		// null too.
		return (mWeakActivity == null) ? null : mWeakActivity.get();
	}

	private final Context getContext() {
		return getActivity();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// event I

	private View.OnClickListener mOnBackClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		}
	};

	private static final int WHAT__RESOLVE_PARAMS_FINISHED = 10201;
	private static final int WHAT__RESOLVE_PARAMS_FAILED = 10202;
	private static final int WHAT__NOTIFY_TO_APLAY = 20201;

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false makes Handler fall back to its own handleMessage, which does nothing for
		// a plain Handler.
		if (!mIsAdapaterValid)
			return false;

		switch (msg.what) {
		case WHAT__RESOLVE_PARAMS_FINISHED:
			mSegmentUrlResolved = true;
			// The resolved PlayerContext replaces the held one, so notifyToPlay and later segments
			// read its URL.
			mParamsHolder = (PlayerContext) msg.obj;
			mPreloadingViewHolder.hideRefresh();
			notifyToPlay();
			break;

		case WHAT__RESOLVE_PARAMS_FAILED:
			// mSegmentUrlResolved stays false, so the pending notify will not launch; the refresh
			// control lets the user retry.
			mPreloadingViewHolder.showRefresh();
			mPreloadingViewHolder.stopTvChanAnimation();
			break;

		case WHAT__NOTIFY_TO_APLAY:
			mReadyForNextSegment = true;
			notifyToPlay();
			break;

		default:
			break;
		}

		return true;
	}

	private void notifyToPlay() {
		// Whichever of the two messages arrives second triggers the launch.
		if (mReadyForNextSegment && mSegmentUrlResolved) {
			Assure.checkNotNull(mParamsHolder);
			PlayerParams params = mParamsHolder.mParams;
			Assure.checkNotNull(params);
			MediaResource mediaResource = params.mMediaResource;
			Assure.checkNotNull(mediaResource);

			// The same resolved URL is sent in both branches; only the request code differs.
			if (mParamsHolder.mPlayer3rdUseVod) {
				PlayerSelector.intentTo3rdPlayer_DirectUrl_forResult(getActivity(), mParamsHolder.mCurrentPlayUrl,
						REQ_CODE__START_3RD_PLAYER_VOD);
			} else {
				PlayerSelector.intentTo3rdPlayer_DirectUrl_forResult(getActivity(), mParamsHolder.mCurrentPlayUrl,
						REQ_CODE__START_3RD_PLAYER_SIMPLE);
			}
		}
	}

}
