/*
 * Holds mutable state for one playback, shared by PlayerActivity, PlayerAdapter and the resolver.
 * mParams sits with values the resolver writes, such as resolve time and the restart position,
 * which defaults to -1.
 */
package tv.danmaku.bili.activities.player;

import tv.danmaku.bili.view.danmaku.DanmakuDocument;

public class PlayerContext {

    public PlayerParams mParams;

    public String mCurrentPlayUrl;

    public long mTotalBytes;

    public long mStartTimeMS;

    public DanmakuDocument mDanmakuDocument;

    public long mUsedTimeForVideoUrlResolve;

    public long mResetStartTimeMS = -1;

    public boolean mPlayer3rdUseVod;

    public int mPagePosition = -1;

    public boolean mIsDownloaded;

    public final String getMediaInfoLine() {
        return mParams == null ? "null params" : mParams.getMediaInfoLine();
    }
}
