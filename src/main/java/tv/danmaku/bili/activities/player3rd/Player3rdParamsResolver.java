/*
 * Fills the shared PlayerContext on a worker thread. An already resolved media resource is reused;
 * otherwise a downloaded copy is tried before resolving over the network. The play URL is the
 * normal MRL when present, else the current segment URL with mPlayer3rdUseVod set. The URL then
 * follows redirects. The StageEventEcho receives started, succeeded or failed events. cancel()
 * only suppresses the success message, and a failure message is still sent after cancelling.
 */
package tv.danmaku.bili.activities.player3rd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerMessages;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.event.StageEventEcho;
import tv.danmaku.bili.api.UrlRedirector;
import tv.danmaku.bili.api.mediaresource.MediaResourcesResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;

/**
 * A background thread resolves the media resource, chooses the play URL, follows redirects, and
 * posts the filled PlayerContext to the handler as message PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE. The handler is held weakly; if
 * it is gone when run starts, nothing is done.
 */
public class Player3rdParamsResolver extends Thread {
    private static final int MAX_TRY = 3;
    /**
     * The application context is kept instead of the caller's, so the thread does not hold an
     * activity.
     */
    public final Context mAppContext;
    
    /**
     * Held weakly so the running thread does not keep the handler or its owner alive.
     */
    public WeakReference<Handler> mWeakHandler;
    public StageEventEcho mEventSender;
    public PlayerContext mPlayerParamsHolder;
    
    /**
     * Volatile because cancel is called from another thread while run reads the flag on this one.
     */
    private volatile boolean mIsCancelled;
    
    protected Player3rdParamsResolver(Context context, Handler handler, StageEventEcho stageEventEcho, PlayerContext playerContext) {
        Assure.checkNotNull(context);
        Assure.checkNotNull(handler);
        Assure.checkNotNull(stageEventEcho);
        Assure.checkNotNull(playerContext);
        
        mAppContext = context.getApplicationContext();
        mWeakHandler = new WeakReference<Handler>(handler);
        mEventSender = stageEventEcho;
        mPlayerParamsHolder = playerContext;
        mIsCancelled = false;
    }
    
    public void cancel() {
        mIsCancelled = true;
    }
    
    public boolean isCancelled(){
        return mIsCancelled;
    }
    
    @Override
    public void run() {
        // Taking a strong reference here keeps the handler reachable for the whole run.
        Handler handler = mWeakHandler.get();
        if (handler == null) return;
        
        // On failure the failed event has already been sent; PLAYER_PARAMS_FAILED_TO_RESOLVE shows the retry tips.
        if (!resolveMediaSource(mAppContext, handler)) {
            handler.sendEmptyMessage(PlayerMessages.PLAYER_PARAMS_FAILED_TO_RESOLVE);
            return;
        }
        
        PlayerParams playerParams = mPlayerParamsHolder.mParams;
        PlayIndex playIndex = playerParams.mMediaResource.mPlayIndex; 
        Assure.checkNotNull(playIndex);
        // A non-empty normal MRL means one URL for the whole video. Otherwise the player is given
        // the current segment and mPlayer3rdUseVod marks segmented playback.
        if (!TextUtils.isEmpty(playIndex.mNormalMrl)) {
            mPlayerParamsHolder.mPlayer3rdUseVod = false;
            mPlayerParamsHolder.mCurrentPlayUrl = playIndex.mNormalMrl;
        } else {
            mPlayerParamsHolder.mPlayer3rdUseVod = true;
            mPlayerParamsHolder.mCurrentPlayUrl = playerParams.getCurrentSegmentUrl();
        }
        
        // redirect the url if need.
        UrlRedirector.RedirectedUrl redirectedUrl = new UrlRedirector().
                forwardUrlIfNeed(mAppContext, mPlayerParamsHolder.mCurrentPlayUrl);
        // mLastUrl is the URL reached after following redirects, and it replaces the original.
        mPlayerParamsHolder.mCurrentPlayUrl = redirectedUrl.mLastUrl;
        
        // Cancellation is checked only after all network work has finished, so a cancel during
        // resolving still lets that work complete.
        if (!isCancelled()) {
            Message message = handler.obtainMessage(PlayerMessages.PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE, mPlayerParamsHolder);            
            handler.sendMessage(message);
        }
    }

    private final boolean resolveMediaSource(Context ctx, Handler handler) {
        PlayerParams params = mPlayerParamsHolder.mParams;
        // An already resolved resource returns true without sending any stage events.
        if (params.mMediaResource != null) return true;
         
        ResolveParams resolveparams = params.obtainResolveParams();
        Exception exp = null;
        try {
            mEventSender.notify_ResolveMediaResource_Started();
            params.mMediaResource = MediaResourcesResolver.resolveDownloaded(ctx, params);
            if (null == params.mMediaResource) {
                // The network resolver is given MAX_TRY, which is 3, and runs only when no
                // downloaded copy was found.
                params.mMediaResource =  MediaResourcesResolver.resolve(ctx, resolveparams, MAX_TRY);
            }
        } catch (ResolveException e) {
            // Only ResolveException is caught here. exp stays null when a resolver returns null
            // without throwing, and the failed event then gets null.
            exp = e;
            DebugLog.printStackTrace(e); 
        }
        
        boolean ret = (params.mMediaResource != null);
        if (ret) {
             mEventSender.notify_ResolveMediaResource_Succeeded();
        } else {
            mEventSender.notify_ResolveMediaResource_Failed(exp);
        }
        return ret;
    }
    
}
