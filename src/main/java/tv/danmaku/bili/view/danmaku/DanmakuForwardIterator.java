/*
 * Holds a millisecond position over a DanmakuDocument's timeline; reset and seekTo set it
 * directly, while seekForwardUntil only ever moves it forward.
 */
package tv.danmaku.bili.view.danmaku;

public class DanmakuForwardIterator {
    public final static String TAG = DanmakuForwardIterator.class.getName();

    DanmakuDocument mLoader = null;
    long mPosition = 0;

    public DanmakuForwardIterator(DanmakuDocument loader) {
        mLoader = loader;
    }

    public void reset() {
        mPosition = 0;
    }

    public void seekTo(long ms) {
        mPosition = ms;
    }

    public void seekForwardUntil(long ms) {
        if (mPosition < ms) {
            mPosition = ms;
        }
    }
}
