/*
 * Pairs a danmaku player with its name, which shows as "N/A" while no player is set.
 */
package tv.danmaku.bili.view.danmaku;

public class DanmakuPlayerInfo {
	public IDanmakuPlayer mDanmakuPlayer;
    public String mName;
    
    public String getNameLine() {
    	return mDanmakuPlayer == null ? "N/A" : mName; 
    }
}
