/*
 * Turns player startup events into a running text log shown in a TextView. Each notify_ method
 * adds a line to, or finishes a line in, a StageMessageBuilderQueue, and most then call postNotify
 * to schedule one redraw through the handler. When MSG_NOTIFY is handled, finished lines at the
 * head of the queue move into a persistent builder. The view is then rebuilt as that finished
 * text, plus every line still queued, plus a trailing '>'. Methods that do not post, such as
 * notify_PlayerMode, notify_EnvInfo, notify_PlayerInit and notify_HlsBitRate_Found, only show up
 * at the next redraw another call triggers.
 */
package tv.danmaku.bili.activities.player.event;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import tv.danmaku.android.PackageManagerHelper;
import tv.danmaku.android.util.WeakHandler;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerCodecConfig;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;

/**
 * 通过接口来标记当前阶段
 */
public class StageEventEcho implements Handler.Callback {

    /**
     * Rewritten in full on every MSG_NOTIFY and emptied by clearStage.
     */
    private TextView mEchoView;
    // 缓存有序的已完成的阶段信息
    private StringBuilder mFinishedStageMessageBuilder = new StringBuilder();
    // 当前的阶段事件列表队列（最末尾的事件阶段为当前事件阶段）
    private StageMessageBuilderQueue mStageQueue;
    // 异步回调
    public static final int MSG_NOTIFY = 1;
    /**
     * Messages sent here come back to handleMessage, because this object is passed in as the
     * callback.
     */
    private WeakHandler mWeakHandler = new WeakHandler(this);

    /**
     * The queue resolves string resources through the application context of the view's context.
     */
    public StageEventEcho(TextView echoView) {
        mEchoView = echoView;
        mStageQueue = new StageMessageBuilderQueue(echoView.getContext());
    }

    /**
     * Any value that matches no listed strategy constant is reported as the auto-selected player.
     */
    public final void notify_PlayerMode(int playerMode) {
        switch (playerMode) {
            case PlayerStrategy.USE_3RD_PLAYER:
                mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerMode_use_3rd_player);
                break;
            case PlayerStrategy.USE_ANDROID_PLAYER:
                mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerMode_use_android_player_only);
                break;
            case PlayerStrategy.USE_VLC_PLAYER:
                mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerMode_use_vlc_player_only);
                break;
            case PlayerStrategy.USE_IJK_PLAYER:
                mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerMode_use_ijk_player_only);
                break;
            default:
                mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerMode_use_auto_selected_player);
                break;
        }
    }

    /**
     * Appends four finished lines: a header, then app version with the Android release and build,
     * then device model, hardware and maker, then the video ids. One builder is reset with
     * setLength(0) before each line. For example, avid 123, page 2, cid 456 and an alias give "  -
     * av123-p2-c456-al1".
     */
    public final void notify_EnvInfo(Context context, PlayerParams livePlayerParams) {
        ResolveParams resolveParams = livePlayerParams.obtainResolveParams();
        StringBuilder stageMsgBuilder = new StringBuilder();

        mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerInitialization);

        // app_info
        stageMsgBuilder.setLength(0);
        stageMsgBuilder.append("  - v");
        stageMsgBuilder.append(PackageManagerHelper.getVersion(context));
        stageMsgBuilder.append(" on ");
        stageMsgBuilder.append(Build.VERSION.RELEASE);
        stageMsgBuilder.append(" (");
        stageMsgBuilder.append(Build.DISPLAY);
        stageMsgBuilder.append(")");
        mStageQueue.appendStage(Stage.SimpleEvent, true, stageMsgBuilder.toString());

        // model desp
        stageMsgBuilder.setLength(0);
        stageMsgBuilder.append("  - ");
        stageMsgBuilder.append(Build.MODEL);
        stageMsgBuilder.append(" (");
        stageMsgBuilder.append(String.valueOf(Build.HARDWARE));
        stageMsgBuilder.append(") by ");
        stageMsgBuilder.append(Build.MANUFACTURER);
        mStageQueue.appendStage(Stage.SimpleEvent, true, stageMsgBuilder.toString());

        // avid, cid
        stageMsgBuilder.setLength(0);
        stageMsgBuilder.append("  - av");
        stageMsgBuilder.append(String.valueOf(resolveParams.mAvid));
        stageMsgBuilder.append("-p");
        stageMsgBuilder.append(String.valueOf(resolveParams.mPage));
        stageMsgBuilder.append("-c");
        stageMsgBuilder.append(String.valueOf(resolveParams.mCid));
        stageMsgBuilder.append("-al");
        // The alias flag is printed as 1 or 0, not as true or false.
        stageMsgBuilder.append(String.valueOf(resolveParams.mHasAlias ? 1 : 0));
        mStageQueue.appendStage(Stage.SimpleEvent, true, stageMsgBuilder.toString());
    }

    /**
     * The danmaku TTF line is added as a finished line whose result is "disabled" when
     * mDanmakuDisableDanmakuTtf is true and "enabled" otherwise.
     */
    public final void notify_PlayerParams(PlayerParams livePlayerParams) {
        mStageQueue.appendStageFinished(Stage.SimpleEvent,
                R.string.PlayerDanmaku_danmaku_ttf,
                livePlayerParams.mDanmakuDisableDanmakuTtf? R.string.PlayerStageStatus_disabled: R.string.PlayerStageStatus_enabled);
        postNotify();
    }

    /**
     * The line depends on the player and its decode option: list player for Android, IOMX for VLC,
     * MediaCodec for IJK.
     */
    public final void notify_PlayerInit(PlayerCodecConfig playerCodecConfig) {
        switch (playerCodecConfig.mPlayer) {
            case ANDROID_PLAYER:
                if (playerCodecConfig.mUseListPlayer) {
                    mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerInit_android_list_player);
                } else {
                    mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerInit_android_player);
                }
                break;
            case VLC_PLAYER:
                if (playerCodecConfig.couldUseVLCHW()) {
                    mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerInit_vlc_player_with_iomx);
                } else {
                    mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerInit_vlc_player);
                }
                break;
            case IJK_PLAYER:
                if (playerCodecConfig.mUseIJKMediaCodec) {
                    mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerInit_ijk_player_with_mediacodec);
                } else {
                    mStageQueue.appendStage(Stage.SimpleEvent, true, R.string.PlayerInit_ijk_player);
                }
                break;
            default:
                // No line is added before this throw, so the queue is left unchanged.
                throw new IllegalArgumentException("invalid play mode");
        }
    }


    /**
     * Adds an unfinished line that is shown with an ellipsis. Any earlier unfinished LoadDanmaku
     * line is removed, and one of the Succeeded, Live or Failed calls later finishes it.
     */
    public final void notify_LoadDanmaku_Started() {
        mStageQueue.appendStage(Stage.LoadDanmaku, false, R.string.PlayerStage_load_danmaku);
        postNotify();
    }

    public final void notify_LoadDanmaku_Succeeded() {
        // Finishes the first unfinished LoadDanmaku line; if no such line exists, only the redraw
        // happens.
        mStageQueue.setStageFinished(Stage.LoadDanmaku, R.string.PlayerStageStatus_succeeded);
        postNotify();
    }


    public final void notify_LoadDanmaku_Live() {
        mStageQueue.setStageFinished(Stage.LoadDanmaku, R.string.PlayerStageStatus_live);
        postNotify();
    }


    /**
     * Only the failed status is written; no detail from the exception reaches the log.
     */
    public final void notify_LoadDanmaku_Failed(Exception e) {
        mStageQueue.setStageFinished(Stage.LoadDanmaku, R.string.PlayerStageStatus_failed);
        postNotify();
    }


    public final void notify_DanmakuHideByDefault() {
        mStageQueue.appendStageFinished(Stage.SimpleEvent,
                R.string.PlayerStage_check_danmaku_visibility,
                R.string.PlayerStageStatus_hide);
        postNotify();
    }

    /**
     * Style values that match no listed constant fall back to the "none" text.
     */
    public final void notify_DanmakuTextStyle(PlayerParams livePlayerParams) {
        int danmakuESRes = R.string.PlayerDanmakuTextStyle_none;
        switch (livePlayerParams.mDanmakuTextStyle) {
            case PlayerStrategy.DANMAKU_TEXT_STYLE_SHADOW:
                danmakuESRes = R.string.PlayerDanmakuTextStyle_shadow;
                break;
            case PlayerStrategy.DANMAKU_TEXT_STYLE_THICK_STROKE:
                danmakuESRes = R.string.PlayerDanmakuTextStyle_thick_stroke;
                break;
            case PlayerStrategy.DANMAKU_TEXT_STYLE_PROJECTION:
                danmakuESRes = R.string.PlayerDanmakuTextStyle_projection;
                break;
            default:
                danmakuESRes = R.string.PlayerDanmakuTextStyle_none;
                break;
        }
        mStageQueue.appendStageFinished(Stage.SimpleEvent,
                R.string.PlayerStage_check_danmaku_text_style,
                danmakuESRes);
        postNotify();
    }

    /**
     * Starts the ResolveMediaResource line; the Succeeded or Failed call below finishes the
     * earliest unfinished one.
     */
    public final void notify_ResolveMediaResource_Started() {
        mStageQueue.appendStage(Stage.ResolveMediaResource, false, R.string.PlayerStage_resolve_media_resolve);
        postNotify();
    }

    public final void notify_ResolveMediaResource_Succeeded() {
        mStageQueue.setStageFinished(Stage.ResolveMediaResource, R.string.PlayerStageStatus_succeeded);
        postNotify();
    }

    public final void notify_ResolveMediaResource_Failed(Exception e) {
        mStageQueue.setStageFinished(Stage.ResolveMediaResource, R.string.PlayerStageStatus_failed);
        postNotify();
    }

    public final void notify_HlsBitRate_Found(long bps) {
        // Integer division gives kilobits per second, truncated: 1,500,999 bps shows as 1500.
        mStageQueue.appendStageFmt(Stage.SimpleEvent, true, R.string.PlayerStage_fmt1_bitrate_found, (bps / 1000));
    }

    public final void notify_HlsBitRate_Selected(long bps) {
        mStageQueue.appendStageFmt(Stage.SimpleEvent, true, R.string.PlayerStage_fmt1_bitrate_selected, (bps / 1000));
        postNotify();
    }

    public final void notify_PrepareMedia_Started() {
        mStageQueue.appendStage(Stage.PrepareMedia, false, R.string.PlayerStage_prepare_media);
        postNotify();
    }

    public final void notify_PrepareMedia_Succeeded() {
        mStageQueue.setStageFinished(Stage.PrepareMedia, R.string.PlayerStageStatus_succeeded);
        postNotify();
    }

    /**
     * The error line carries the raw what and extra codes through a two-argument format string.
     */
    public final void notify_PlayerError(PlayerCodecConfig res, int errorWhat, int errorExtra) {
        mStageQueue.appendStageFmt(Stage.SimpleEvent,
                true,
                R.string.PlayerError_fmt2,
                errorWhat, errorExtra);
        postNotify();
    }

    public final void notify_PlayerRetryPlaying(PlayerCodecConfig res) {
        mStageQueue.appendStageFmt(Stage.SimpleEvent,
                true,
                R.string.PlayerRetryCount_fmt1,
                res.mRetryCount, res.mTotalRetryCount);
        postNotify();
    }

    public final void notify_PlayerRetryInit(PlayerCodecConfig res) {
        // Formatted with no arguments, so the resource is used as a plain string.
        mStageQueue.appendStageFmt(Stage.SimpleEvent, true, R.string.PlayerInit_failed_retry);
        postNotify();
    }

    /**
     * Negative segment indexes add nothing and cause no redraw. The zero-based index is shown
     * one-based, so segment 0 prints as 1.
     */
    public final void notify_ResolveSegment_Started(int segment) {
        if (segment >= 0) {
            mStageQueue.appendStageFmt(Stage.SimpleEvent, true, R.string.PlayerStage_fmt1_resolve_segment_started, (segment + 1));
            postNotify();
        }
    }

    /**
     * Resets view, finished text and queue together, so the next redraw starts from an empty log.
     * A MSG_NOTIFY that is already pending is not removed, so it can still redraw a bare '>'.
     */
    public final void clearStage() {
        mEchoView.setText("");
        mFinishedStageMessageBuilder.setLength(0);
        mStageQueue.clear();
    }

    /**
     * Any pending MSG_NOTIFY is dropped before a new one is sent, so a burst of events is drawn
     * once.
     */
    private final void postNotify() {
        mWeakHandler.removeMessages(MSG_NOTIFY);
        mWeakHandler.sendEmptyMessage(MSG_NOTIFY);
    }


    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case MSG_NOTIFY:
                // Moves finished lines from the head into the persistent builder, stopping at the
                // first unfinished line so the order is kept. With queue [A done, B pending, C
                // done], only A moves; B and C are rebuilt from the queue on every redraw until B
                // finishes.
                mStageQueue.popBuildFinishedEventMessages(mFinishedStageMessageBuilder);
                mEchoView.setText(mFinishedStageMessageBuilder.toString());

                // Renders every line still queued, finished or not, after the persistent text.
                String msgExt = mStageQueue.buildQueuedEventMessages();
                if (!TextUtils.isEmpty(msgExt)) {
                    mEchoView.append(msgExt);
                }

                // Marks the end of the log as a prompt.
                mEchoView.append(">");
                break;
            default:
                handled = false;
        }

        return handled;
    }

}
