package tv.danmaku.bili.view.danmaku;

/**
 * Clock that can be started and reports its current offset in milliseconds.
 */
public interface DanmakuAnimationTicker {

    public void startTicker();

    public long currentOffsetTickMillis();
}
