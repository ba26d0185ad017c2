/*
 * Implements the danmaku engine contract by handing nearly every call straight to the
 * DanmakuPlayer it holds. That covers the playback, visibility, option and live-socket methods,
 * including traffic stats. Only two methods add logic of their own. getInfo builds one
 * DanmakuPlayerInfo the first time it is asked and returns that same object on every call,
 * refreshing its name each time. setOnLiveServerCommandListener stores the listener both in the
 * superclass and in the wrapped player. initView must run before getInfo can read a real name,
 * because the root view is only known from that point on.
 */
package tv.danmaku.bili.view.danmaku;

import android.view.ViewGroup;

import java.util.ArrayList;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;

/**
 * Engine 2. It runs the comments through the view engine (DanmakuPlayer) it holds, and hands the
 * live socket state and listeners over to it.
 */
public class DanmakuPlayerDFM extends AbsLiveDanmakuPlayer implements IDanmakuPlayer {

    /**
     * Created with this object and never replaced, so every call goes to the same engine for the
     * wrapper's whole life.
     */
    private final DanmakuPlayer mPlayer = new DanmakuPlayer();
    /**
     * Kept only so that getInfo can reach the resources for the engine's display name.
     */
    private ViewGroup mRootView;
    /**
     * Built lazily by getInfo and then reused, so callers holding an earlier result see later name
     * updates.
     */
    private DanmakuPlayerInfo mInfo;

    public DanmakuPlayerDFM() {
    }

    @Override
    public void initView(ViewGroup rootView, int renderType) {
        // Stored before the engine's own setup, so getInfo can already resolve the name even while
        // that setup is running.
        mRootView = rootView;
        mPlayer.initView(rootView, renderType);
    }

    @Override
    public void start(PlayerParams params, DanmakuDocument document, DanmakuAnimationTicker ticker, int mid) {
        mPlayer.start(params, document, ticker, mid);
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public void show() {
        mPlayer.show();
    }

    @Override
    public void hide() {
        mPlayer.hide();
    }

    @Override
    public boolean isShowing() {
        return mPlayer.isShowing();
    }

    @Override
    public boolean isPaused() {
        return mPlayer.isPaused();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void resume() {
        mPlayer.resume();
    }

    @Override
    public void seek(long fromMills, long toMills) {
        mPlayer.seek(fromMills, toMills);
    }

    @Override
    public void clear() {
        mPlayer.clear();
    }

    @Override
    public ArrayList<CommentItem> getCurrentActivedItems() {
        return mPlayer.getCurrentActivedItems();
    }

    @Override
    public void setViewPortSize(int width, int height) {
        mPlayer.setViewPortSize(width, height);
    }

    @Override
    public void onDanmakuAppended(CommentItem item) {
        mPlayer.onDanmakuAppended(item);
    }

    @Override
    public DanmakuPlayerInfo getInfo() {
        if (mInfo == null) {
            mInfo = new DanmakuPlayerInfo();
            // Points back at the wrapper rather than at mPlayer, so whoever reads the info sees
            // the engine that was exposed.
            mInfo.mDanmakuPlayer = this;
        }
        // Re-read on every call rather than set once. Before initView there is no view to get
        // resources from, so the name is "N/A".
        mInfo.mName = mRootView == null ? "N/A" : mRootView.getResources().getString(R.string.pref_summary_danmaku_engine_dfm);
        return mInfo;
    }

    @Override
    public <T> void setDanmakuOption(DanmakuOptionName optionName, T... optionValues) {
        // The varargs array is passed on as it is, so mPlayer receives the same values, not an
        // array nested inside another array.
        mPlayer.setDanmakuOption(optionName, optionValues);
    }

    @Override
    public boolean isLive() {
        return mPlayer.isLive();
    }

    @Override
    public void appendMyDmId(String id) {
        mPlayer.appendMyDmId(id);
    }

    @Override
    public void removeAllLiveDanamkus() {
        mPlayer.removeAllLiveDanamkus();
    }

    @Override
    public void onDanmakuData(String data) {
        mPlayer.onDanmakuData(data);
    }

    @Override
    public void setOnLiveServerCommandListener(OnLiveServerCommandListener listener) {
        super.setOnLiveServerCommandListener(listener);
        // Also kept by the superclass above, so both the base class and the engine hold the same
        // listener.
        mPlayer.setOnLiveServerCommandListener(listener);
    }

    @Override
    public void connectSocket(String ccidString, String midString) {
        mPlayer.connectSocket(ccidString, midString);
    }

    @Override
    public void disableTrafficStatsUpload() {
        mPlayer.disableTrafficStatsUpload();
    }

    @Override
    public boolean isSocketConnected() {
        return mPlayer.isSocketConnected();
    }

    @Override
    public void feedTrafficStats(String cid, int duration, String realUrl, boolean isEnded) {
        mPlayer.feedTrafficStats(cid, duration, realUrl, isEnded);
    }

    @Override
    public void resetTrafficStats() {
        mPlayer.resetTrafficStats();
    }
}
