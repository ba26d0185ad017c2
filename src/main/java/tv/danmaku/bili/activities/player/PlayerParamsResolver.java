/*
 * Prepares everything the player needs before playback: the playable media resource, the saved
 * start position and the danmaku document. It reports progress as messages to a weakly held
 * Handler and as calls on a StageEventEcho. run works through the steps in order. It first starts
 * a DanmakuLoadTask on the supplied Executor, so danmaku loading overlaps media resolution, and
 * then resolves the media resource, reads the break point and finally waits on the danmaku task.
 * Both run and the task write into the shared PlayerContext, and the task leaves a non-null
 * danmaku document when it finishes. cancel may be called from another thread; it sets a volatile
 * flag that run checks between stages, and it interrupts the pending danmaku task.
 */
package tv.danmaku.bili.activities.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.FutureHelper;
import tv.danmaku.bili.activities.danmakufilter.BlockListStorageUtils;
import tv.danmaku.bili.activities.player.event.StageEventEcho;
import tv.danmaku.bili.activities.player.saver.VideoBreakPoint;
import tv.danmaku.bili.activities.player.saver.VideoBreakPointStorage;
import tv.danmaku.bili.api.mediaresource.MediaResourcesResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.reporter.VideoResolveErrorReporter;
import tv.danmaku.bili.view.danmaku.DanmakuDocument;
import tv.danmaku.bili.view.danmaku.DanmakuLoadException;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.ResolveException;

//=================================================================================
public final class PlayerParamsResolver
    implements Runnable
{
    private static final String TAG = PlayerParamsResolver.class.getSimpleName();
    
    /**
     * Attempt count handed to MediaResourcesResolver.resolve for online videos; the downloaded and
     * local-only paths never use it.
     */
    private static final int MAX_TRY = 3;

    
    /**
     * Held weakly so this resolver does not keep the Handler alive; once the Handler has been
     * collected, run and the danmaku task return without sending anything.
     */
    public WeakReference<Handler> mWeakHandler;
    public PlayerContext mPlayerParamsHolder;
    public StageEventEcho mEventSender;
    
    
    private Context mAppContext;
    /**
     * The danmaku load started by run, replaced by a new task when a finished load is retried;
     * cancel interrupts it and clears the reference.
     */
    private FutureTask<Boolean> mLastDanmakuTask;
    
    private Executor mExecutor;
    /**
     * Volatile because cancel and run may execute on different threads; the shown code only ever
     * moves it from false to true, so a cancelled resolver stays cancelled.
     */
    private volatile boolean mIsCancelled;
    

    public PlayerParamsResolver(Executor executor, Context context, Handler handler, StageEventEcho eventEcho, PlayerContext params) {
        Assure.checkNotNull(context);
        Assure.checkNotNull(handler);
        Assure.checkNotNull(params);
        Assure.checkNotNull(eventEcho);
        
        mExecutor = executor;
        mAppContext = context.getApplicationContext(); // 避免引用到Activity对象 
        mWeakHandler = new WeakReference<Handler>(handler);
        mEventSender = eventEcho;
        
        mPlayerParamsHolder = params;
        mIsCancelled = false;
    }
    
    /**
     * run notices the flag only at its checkCancellation points, so a media resolution already in
     * progress still runs to its end before the run stops.
     */
    public void cancel() {
        mIsCancelled = true;
        
        if (mLastDanmakuTask != null && !mLastDanmakuTask.isCancelled()) {
            mLastDanmakuTask.cancel(true);
            mLastDanmakuTask = null;
        }
    }
    
    /**
     * The thrown ResolveException takes the same catch as a resolve failure, so a cancelled run
     * ends with PLAYER_PARAMS_FAILED_TO_RESOLVE rather than a separate message.
     */
    public void checkCancellation() throws ResolveException {
        if (mIsCancelled)
            throw new ResolveException("cancelled");
    }
    

    @Override
    public void run() {
        // If the Handler is already gone, no danmaku task is started and no message is sent.
        Handler handler = mWeakHandler.get();
        if (handler == null)
            return;
        
        try {
            //------------------------------------------------
            // 先小试牛刀, 优先加载弹幕 
            //------------------------------------------------
            DanmakuLoadTask danmakuLoader = new DanmakuLoadTask();
            // Built with Boolean.TRUE, the future yields TRUE whenever DanmakuLoadTask.run returns
            // normally, including after it has caught a DanmakuLoadException or returned early for
            // a live stream.
            mLastDanmakuTask = new FutureTask<Boolean>(danmakuLoader, Boolean.TRUE);
            mExecutor.execute(mLastDanmakuTask);
            
            //------------------------------------------------
            // 解析视频地址
            //------------------------------------------------
            handler.sendEmptyMessage(PlayerMessages.MEDIA_RESOURCE_RESOLVE_BEGIN);
            // Throws on failure. The catch at the bottom then sends PLAYER_PARAMS_FAILED_TO_RESOLVE, and the later stages
            // are skipped.
            resolveMediaResource(mAppContext, handler);
            handler.sendEmptyMessage(PlayerMessages.MEDIA_RESOURCE_RESOLVE_END);
            // Checked only after media resolution, so a cancelled run skips the break point read
            // and the danmaku wait.
            checkCancellation();
            
            //------------------------------------------------
            // 解析读取播放断点
            //------------------------------------------------
            resolveStartTime(mAppContext);
            
            //------------------------------------------------
            // 等待弹幕加载完成
            //------------------------------------------------
            Boolean isLocalDanmaku = Boolean.FALSE;
            
            // Stays null unless the wait yields a result; any value other than TRUE, such as a
            // wait that ended before the task did, leads to the single retry below.
            Boolean isSucc = null;
            
            // 手机网络下只加载本地弹幕, 避免占用网络资源
            final boolean isNetConnecMeter = ConnectivityManagerHelper.isActiveNetworkMetered(mAppContext);
            
            // mIsDownloaded is set by resolveMediaResource above, so this choice depends on media
            // resolution having run first. A downloaded video on a metered network sets
            // mLoadLocalDanmakuOnly and waits without limit. On an unmetered network the flag is
            // cleared and the wait is bounded at 3000. For example, a downloaded video on an
            // unmetered network whose danmaku load is still running after that bound goes on to
            // the retry block.
            if (mPlayerParamsHolder.mIsDownloaded) {
                if (isNetConnecMeter) {
                    mPlayerParamsHolder.mParams.mLoadLocalDanmakuOnly = true;
                    isSucc = FutureHelper.getQuietly(mLastDanmakuTask);
                } else {
                    mPlayerParamsHolder.mParams.mLoadLocalDanmakuOnly = false;
                    isSucc = FutureHelper.getQuietly(mLastDanmakuTask, 3000);
                }
                isLocalDanmaku = Boolean.TRUE;
            } else {
                isSucc = FutureHelper.getQuietly(mLastDanmakuTask);
            }
            checkCancellation();
            
            // Live streams are excluded because their task always stores an empty document without
            // loading anything.
            if (Boolean.TRUE != isSucc
                    && mPlayerParamsHolder.mParams != null 
                    && !mPlayerParamsHolder.mParams.isLive()) {
                DebugLog.e(TAG, "retry loading danmaku");
                // A FutureTask runs only once: a finished task is replaced by a new one, a task
                // still running after a timed-out wait is waited on again.
                if (mLastDanmakuTask.isDone()) {
                    // isLocalDanmaku is TRUE for every downloaded video, so a downloaded video
                    // retries with mLoadLocalDanmakuOnly true even on an unmetered network.
                    mPlayerParamsHolder.mParams.mLoadLocalDanmakuOnly = isLocalDanmaku;
                    mLastDanmakuTask = new FutureTask<Boolean>(new DanmakuLoadTask(), Boolean.TRUE);
                    mExecutor.execute(mLastDanmakuTask);
                }
                // Same wait rule as the first attempt: bounded only for a downloaded video on an
                // unmetered network. The result is ignored because the document check below covers
                // every outcome.
                if (mPlayerParamsHolder.mIsDownloaded && !isNetConnecMeter) {
                    FutureHelper.getQuietly(mLastDanmakuTask, 3000);
                } else {
                    FutureHelper.getQuietly(mLastDanmakuTask);
                }
                // A load still running after the bounded wait has not set the document yet.
                if (mPlayerParamsHolder.mDanmakuDocument == null) {
                    mPlayerParamsHolder.mDanmakuDocument = new DanmakuDocument();
                }
            }
            
            //------------------------------------------------
            // 所有环节都已准备就绪, 可以开始播放了
            //------------------------------------------------
            handler.sendEmptyMessage(PlayerMessages.DANMAKU_RESOLVED);
            // Reached even when danmaku failed. The task's finally block, or the fallback above
            // after a timed-out wait, guarantees mDanmakuDocument is non-null by then.
            mEventSender.notify_LoadDanmaku_Succeeded();
            handler.sendEmptyMessage(PlayerMessages.PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE);
        } catch (ResolveException e) {
            // Reached for resolve failures and for cancellation alike; the danmaku task is not
            // cancelled here and may still be writing into the PlayerContext.
            DebugLog.printCause(e);
            handler.sendEmptyMessage(PlayerMessages.PLAYER_PARAMS_FAILED_TO_RESOLVE);
        }
    }
    

    //-----------------------------------
    // 解析视频地址
    //-----------------------------------
    private final void resolveMediaResource(Context context, Handler handler)
        throws ResolveException
    {
        // Returns at once when the PlayerContext already holds a resource, so no start or failure
        // events and no timing are recorded, and mIsDownloaded keeps whatever value it had.
        PlayerParams params = mPlayerParamsHolder.mParams;
        if (params.mMediaResource != null) {
            return;
        }
        
        final ResolveParams resolveParams = params.obtainResolveParams();
        // Holds the exception already passed to notify_ResolveMediaResource_Failed, so the catch
        // below does not report it twice; exceptions thrown by the resolvers themselves are never
        // stored here.
        ResolveException lastRE = null;
        
        mEventSender.notify_ResolveMediaResource_Started();
        
        MediaResource resource = null;
        try {
            // 已下载视频
            resource = MediaResourcesResolver.resolveDownloaded(context, params);
            // A downloaded copy is tried before online resolution. A hit sets mIsDownloaded, which
            // run later uses to choose how long to wait for danmaku.
            if (resource != null) {
                mPlayerParamsHolder.mIsDownloaded = true;
            } else {
                // Only the online resolve is timed; mUsedTimeForVideoUrlResolve is left untouched
                // for downloaded or local-only requests.
                final long startTime = System.currentTimeMillis();
                if (params.mLocalOnly) {
                    ResolveException re = new ResolveException("invalid download");
                    mEventSender.notify_ResolveMediaResource_Failed(re);
                    lastRE = re;
                    throw re;
                } else {
                    // 在线视频
                    resource = MediaResourcesResolver.resolve(context, resolveParams, MAX_TRY);
                    final long endTime = System.currentTimeMillis();
                    mPlayerParamsHolder.mUsedTimeForVideoUrlResolve = endTime - startTime;
                }
            }
            
            // A resource that is not playable is treated exactly like a null result from the
            // resolver.
            if (resource == null || !resource.isPlayable()) {
                ResolveException re = new ResolveException("empty MediaResource");
                mEventSender.notify_ResolveMediaResource_Failed(re);
                lastRE = re;
                throw re;
            } else {
                params.mMediaResource = resource;
                mEventSender.notify_ResolveMediaResource_Succeeded();
                
                // UM 调用通过解析
                if (!params.mLocalOnly) {
                    // Success is fed to UMeng only for requests not restricted to local files,
                    // matching the failure path below.
                    UMeng.feedEvent_VideoResolveSucc(context, true);
                }
            }
        } catch (ResolveException e) {
            // Failures not already notified above are notified here.
            if (e != lastRE) {
                mEventSender.notify_ResolveMediaResource_Failed(e);
            }
            
            // UM 调用未通过解析
            if (params != null && !params.mLocalOnly) {
                // resolve error report
                try {
                    // The report is handed to the Handler as PLAYER_PARAMS_SEND_RESOLVE_REPORT
                    // rather than sent from here. Any exception while building or posting it is
                    // swallowed, so it cannot replace the ResolveException that is rethrown below.
                    VideoResolveErrorReporter.VideoResolveErrorInfo info = new VideoResolveErrorReporter.VideoResolveErrorInfo();
                    info.avid = resolveParams.mAvid + "";
                    info.page = resolveParams.mPage + "";
                    info.expectedQuality = resolveParams.mExpectedQuality + "";
                    info.log = e.toString();
                    info.errorCode = "-2";
                    info.addr_video_raw = resolveParams.mCid + "";
                    info.params = resolveParams;
                    
                    Message msg = handler.obtainMessage(PlayerMessages.PLAYER_PARAMS_SEND_RESOLVE_REPORT);
                    msg.obj = info;
                    handler.sendMessage(msg);
                } catch (Exception e2) {
                }
                
                UMeng.feedEvent_VideoResolveSucc(context, false);
            }
            throw e;
        }
    }
    
    //------------------------------------------
    // 解析读取播放断点时间信息
    //------------------------------------------
    public final void resolveStartTime(Context context) {
        // The break point is looked up by the cid. mStartTimeMS is overwritten only when fetchData
        // returns true, so with no saved position the value already in the PlayerContext stays.
        VideoBreakPointStorage storage = new VideoBreakPointStorage(context);
        VideoBreakPoint point = new VideoBreakPoint(mPlayerParamsHolder.mParams.obtainResolveParams().mCid);
        
        if (storage.fetchData(point)) {
            mPlayerParamsHolder.mStartTimeMS = point.mPosition;
        }
    }
    
    //------------------------------------------
    // async load danmaku record
    //------------------------------------------
    private class DanmakuLoadTask implements Runnable {
        /**
         * Runs on the executor while run resolves media. It posts DANMAKU_RESOLVE_BEGIN itself but
         * leaves DANMAKU_RESOLVED to run.
         */
        @Override
        public void run() {
            Handler handler = mWeakHandler.get();
            if (handler == null)
                return;
            
            handler.sendEmptyMessage(PlayerMessages.DANMAKU_RESOLVE_BEGIN);
            mEventSender.notify_LoadDanmaku_Started();
            
            PlayerParams params = mPlayerParamsHolder.mParams;
            
            // 加载黑名单
            params.mDanmakuBlockUserIds = BlockListStorageUtils.readUserIds(mAppContext);
            
            //------------------------------------------
            // 根据cid id 加载弹幕资源
            //------------------------------------------
            try {
                // The user block list above is stored in params before this check, so it is set
                // even when loading fails. An empty cid fails before the live check, so a live
                // stream without a cid also takes the failure path.
                if (TextUtils.isEmpty(params.obtainResolveParams().mCid)) {
                    throw new DanmakuLoadException("invalid cid");
                }
                
                // 直播 -> 无弹幕, 但必须有默认值
                if (params.isLive()) {
                    // The return still runs the finally block, which leaves this empty document in
                    // place.
                    mPlayerParamsHolder.mDanmakuDocument = new DanmakuDocument();
                    mEventSender.notify_LoadDanmaku_Live();
                    return;
                }
                
                // 点播
                DanmakuDocument danmakuDoc = DanmakuDocument.loadDanmaku(mAppContext, params);
                if (danmakuDoc == null) {
                    throw new DanmakuLoadException("null danmaku document");
                }
                
                mPlayerParamsHolder.mDanmakuDocument = danmakuDoc;
            } catch (DanmakuLoadException e) {
                DebugLog.printCause(e);
                // The failure goes only to the event sender; the Handler gets no message from
                // here.
                mEventSender.notify_LoadDanmaku_Failed(e);
            }finally {
                // MAKE SURE mPlayerParamsHolder.mDanmakuDocument is not null
                if (mPlayerParamsHolder.mDanmakuDocument == null) {
                    mPlayerParamsHolder.mDanmakuDocument = new DanmakuDocument();
                }
            }
        }
    }
}
