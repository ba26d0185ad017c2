/*
 * Resolves one chosen quality entry of the current media resource and writes it back into the
 * shared PlayerContext, reporting the outcome to a weakly held Handler. run() calls
 * resolveMediaResource, which reuses the cached PlayIndex or fetches a fresh one through
 * MediaResourcesResolver, then stores it along with the restart position. The volatile
 * mIsCancelled flag, set by cancel(), suppresses every outgoing message and event once set.
 * checkCancellation runs before any shared state changes, so a cancelled run leaves the params
 * untouched.
 */
package tv.danmaku.bili.activities.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.event.StageEventEcho;
import tv.danmaku.bili.api.mediaresource.MediaResourcesResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.reporter.VideoResolveErrorReporter;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;

/**
 * Resolves the play index at mSelectedIndex and reports the result to the handler: PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE on
 * success, PLAYER_PARAMS_FAILED_TO_RESOLVE on failure. No message is sent once cancel() has been called.
 */
public final class MediaQualityPlayerParamsResolver implements Runnable {

	public StageEventEcho mEventSender;
	public WeakReference<Handler> mWeakHandler;
	public PlayerContext mPlayerParamsHolder;

	private static final int MAX_TRY = 3;

	private Context mAppContext;
	/**
	 * Volatile so that a cancel() made on another thread is seen by the thread executing run().
	 */
	private volatile boolean mIsCancelled;
	private int mSelectedIndex;
	private long mBreakPointPosition;

	public MediaQualityPlayerParamsResolver(Context context, Handler weakHandler, StageEventEcho eventSender, PlayerContext paramsHolder, int selectedIndex, long breakPointPosition) {
		Assure.checkNotNull(context);
		Assure.checkNotNull(weakHandler);
		Assure.checkNotNull(paramsHolder);

		mAppContext = context.getApplicationContext();
		// Held weakly so the resolver does not keep the handler alive; if it has been collected,
		// run() resolves nothing and sends nothing.
		mWeakHandler = new WeakReference<Handler>(weakHandler);
		mEventSender = eventSender;
		mPlayerParamsHolder = paramsHolder;
		mIsCancelled = false;
		mSelectedIndex = selectedIndex;
        mBreakPointPosition = breakPointPosition;
	}

	public void cancel() {
		mIsCancelled = true;
	}
	
	/**
	 * The thrown ResolveException is caught in resolveMediaResource and, because mIsCancelled is
	 * set, rethrown with no failure event or report.
	 */
	public void checkCancellation() throws ResolveException {
		if (mIsCancelled)
			throw new ResolveException("cancelled");
	}

	@Override
	public void run() {
		final Handler handler = mWeakHandler.get();
		if (handler != null) {
			try {
				resolveMediaResource(mAppContext, handler);
				if (!mIsCancelled)
					handler.sendEmptyMessage(PlayerMessages.PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE);
			} catch (ResolveException e) {
				DebugLog.printCause(e);
				if (!mIsCancelled)
					handler.sendEmptyMessage(PlayerMessages.PLAYER_PARAMS_FAILED_TO_RESOLVE);
			}
		}
	}

	/**
	 * 解析所选清晰度的视频。
	 * 
	 * @param context
	 * @param handler
	 * @throws ResolveException
	 */
	private final void resolveMediaResource(Context context, Handler handler) throws ResolveException {
		PlayerParams params = mPlayerParamsHolder.mParams;
		ResolveParams resolveParams = params.obtainResolveParams();

		if (mEventSender != null) mEventSender.notify_ResolveMediaResource_Started();

		try {
			MediaResource originalMediaResource = params.mMediaResource;
			if (null == originalMediaResource || !originalMediaResource.isPlayable()) {
				throw new ResolveException("empty MediaResource");
			}

			// A null entry at mSelectedIndex is treated as a resolve failure, the same as an
			// unplayable resource.
			PlayIndex playIndex = originalMediaResource.mVodIndex.mVodList.get(mSelectedIndex);
			if (playIndex == null){
				throw new ResolveException("selected play_index null");
			}

			// Only an expired or unresolved entry is fetched again; a valid cached entry skips the
			// network and leaves mUsedTimeForVideoUrlResolve unchanged.
			if (playIndex.isExpired() || !playIndex.mIsResolved) {
				long startResolveMills = System.currentTimeMillis();

				// Local-only playback cannot fetch a new address, so a stale entry is a failure
				// here.
				if (params.mLocalOnly) {
					throw new ResolveException("invalid download");
				}

                // The chosen entry's type tag is passed so the resolver targets that quality;
                // MAX_TRY (3) is handed to it as the try count.
                resolveParams.mExpectedTypeTag = playIndex.mTypeTag;
				MediaResource resolvedMediaResource = MediaResourcesResolver.resolve(context, resolveParams, MAX_TRY);
				if (null == resolvedMediaResource || !resolvedMediaResource.isPlayable()) {
					throw new ResolveException("empty newMediaResource");
				}

				long endResolveMills = System.currentTimeMillis();
				mPlayerParamsHolder.mUsedTimeForVideoUrlResolve = endResolveMills - startResolveMills;
				// The fresh resource's play index replaces the stale entry; the rest of the fresh
				// resource is dropped.
				playIndex = resolvedMediaResource.mPlayIndex;
			}

			// Checked after the slow fetch and before the shared params are mutated, so a
			// cancellation during the fetch changes nothing.
			checkCancellation();

            originalMediaResource.mPlayIndex = playIndex;
            originalMediaResource.mVodIndex.mVodList.set(mSelectedIndex,playIndex);

			// 解析完成后，重新设置断点时间
			params.mMediaResource = originalMediaResource;
			// The break point becomes the reset start time, so playback restarts at the position
			// held before switching quality.
			mPlayerParamsHolder.mResetStartTimeMS = mBreakPointPosition;
	
			if (mEventSender != null) mEventSender.notify_ResolveMediaResource_Succeeded();

			if (!params.mLocalOnly) {
				UMeng.feedEvent_VideoResolveSucc(context, true);
			}

		} catch (ResolveException e) {
			// A cancelled run rethrows silently: no failure event, no error report, and run() then
			// sends no message.
			if (mIsCancelled)
				throw e;
			if (mEventSender != null) mEventSender.notify_ResolveMediaResource_Failed(e);

			// Sends PLAYER_PARAMS_SEND_RESOLVE_REPORT with the error details. Any exception while building them is swallowed,
			// so the original ResolveException is still rethrown and run() still sends PLAYER_PARAMS_FAILED_TO_RESOLVE.
			if (params != null && !params.mLocalOnly) {
				try {
					VideoResolveErrorReporter.VideoResolveErrorInfo info = new VideoResolveErrorReporter.VideoResolveErrorInfo();
					info.avid = resolveParams.mAvid + "";
					info.page = resolveParams.mPage + "";
					info.expectedQuality = resolveParams.mExpectedQuality + "";
					info.log = e.toString();
					info.addr_video_raw = resolveParams.mCid + "";
					info.errorCode = "-1";
					info.params = resolveParams;
					Message msg = handler.obtainMessage(PlayerMessages.PLAYER_PARAMS_SEND_RESOLVE_REPORT);
					msg.obj = info;
					msg.sendToTarget();
				} catch (Exception ex) {
				}
				UMeng.feedEvent_VideoResolveSucc(context, false);
			}
			// Rethrown so that run() sends PLAYER_PARAMS_FAILED_TO_RESOLVE.
			throw e;
		}
	}

    public boolean isCanceld() {
        return mIsCancelled;
    }
}
