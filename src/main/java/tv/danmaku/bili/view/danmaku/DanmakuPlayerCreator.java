/*
 * Chooses and builds a danmaku renderer. Option 1 gives a DanmakuPlayer and option 2 a
 * DanmakuPlayerDFM. Any other value picks one of these from the video player type, the hardware
 * and the decoder in mediaInfo, by calling itself with 1 or 2.
 */
package tv.danmaku.bili.view.danmaku;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.PlayerCodecConfig;
import tv.danmaku.bili.widget.CpuIdHelper;
import tv.danmaku.ijk.media.player.MediaInfo;

public class DanmakuPlayerCreator {

	private static final String TAG = "DanmakuPlayerCreator"; 
	
    public static boolean isMediaCodec(MediaInfo mediaInfo) {
    	return mediaInfo != null && mediaInfo.mVideoDecoder != null && mediaInfo.mVideoDecoder.equalsIgnoreCase("mediacodec");
    }
	
	public static IDanmakuPlayer create(int danmkauEngineOption, PlayerCodecConfig currentPlayerConfig, MediaInfo mediaInfo) {
		IDanmakuPlayer player;
		switch (danmkauEngineOption) {
		case 1:
			player = new DanmakuPlayer();
			break;
		case 2:
			player = new DanmakuPlayerDFM();
			break;
		default:
			// Auto mode reads currentPlayerConfig here, so it must be non-null; options 1 and 2
			// never touch it.
			switch (currentPlayerConfig.mPlayer) {
			case ANDROID_PLAYER:
				// 低端机用dv1，其他用dfm. 
				boolean isLowProfile = CpuIdHelper.isLowProfileHardware();
				player = create(isLowProfile ? 1 : 2, currentPlayerConfig, mediaInfo);
				break;
			case IJK_PLAYER:
			case VLC_PLAYER:
				// The break sits inside the if, so IJK or VLC without MediaCodec falls through to
				// the default branch and gets option 1.
				if (isMediaCodec(mediaInfo)) {
					DebugLog.d(TAG, "create DanmakuFlameMaster");
					player = create(2, currentPlayerConfig, mediaInfo);
					break;
				}
			default:
				DebugLog.d(TAG, "create DanmakuPlayerV1");
				player = create(1, currentPlayerConfig, mediaInfo);
			}
		}
		return player;
	}

}
