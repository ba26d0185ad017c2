/*
 * Defines what any danmaku engine must offer: setting up inside a container view and starting with
 * a document and a ticker. It also covers playback control (pause, resume, seek), visibility,
 * inspection of the items now on screen, and tuning through named options. A few members serve
 * live streams, namely appending one's own ids and removing live items.
 */
package tv.danmaku.bili.view.danmaku;

import android.view.ViewGroup;

import java.util.ArrayList;

import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;

/**
 * A danmaku engine drawing into a container view, timed by a DanmakuAnimationTicker.
 */
public interface IDanmakuPlayer {

    /**
     * Option keys for setDanmakuOption; which value type each one expects is decided by the
     * implementation.
     */
    public static enum DanmakuOptionName {
        BLOCK_TOP,
        BLOCK_SCROLL,
        BLOCK_BOTTOM,
        BLOCK_GUEST,
        BLOCK_USER,
        BLOCK_COLORFUL,
        DUPLICATE_MERGING,
        MAX_ON_SCREEN,
        SCROLL_SPPED_FACTOR,
        TRANSPARENCY,
        TEXTSIZE_SCALE,
        STROKEWIDTH_SCALING,
    }

    /**
     * @param renderType 0 plain views, 1 TextureView, 2 hardware layer
     */
    public void initView(ViewGroup rootView, int renderType);

    /**
     * Receives the document to play and the ticker that drives its timing.
     */
    public void start(PlayerParams params, DanmakuDocument document, DanmakuAnimationTicker ticker, int mid);

    public void stop();

    public void release();

    public void show();

    public void hide();

    public boolean isShowing();

    public boolean isPaused();

    public void pause();

    public void resume();

    /**
     * Both positions are in milliseconds.
     */
    public void seek(long fromMills, long toMills);

    public void clear();

    public ArrayList<CommentItem> getCurrentActivedItems();

    public void setViewPortSize(int width, int height);

    public void onDanmakuAppended(CommentItem item);

    public DanmakuPlayerInfo getInfo();

    /**
     * Values come as varargs of any type T, so the compiler cannot check them against the option.
     * A mismatch only shows up inside the implementation.
     */
    public <T> void setDanmakuOption(DanmakuOptionName optionName, T... optionValues);

    public boolean isLive();

    public void appendMyDmId(String id);

    public void removeAllLiveDanamkus();
}
