/*
 * Translates player parameters and codec config into native player settings before playback: the
 * hardware decoding and OpenSL ES switches, an optional overlay pixel format, decoder
 * frame-skipping levels, and network format options such as user agent, timeout, ICY metadata and
 * reconnect. Everything is a one-shot write through setter calls. playerContextHolder, its params
 * and the media resource's play index must be non-null, because they are dereferenced without
 * checks.
 */
package tv.danmaku.media.ijk;

import android.text.TextUtils;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.bili.activities.player.PlayerCodecConfig;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.widget.CpuIdHelper;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.option.AvFourCC;
import tv.danmaku.media.resource.PlayIndex;

public class IjkOptionsHelper {
	// region command

	private static final String k_skip_loop_filter    = "skip_loop_filter";
	private static final String k_skip_frame          = "skip_frame";

	private static final String k_user_agent          = "user_agent";
	private static final String k_timeout             = "timeout";
	private static final String k_icy                 = "icy";
	private static final String k_reconnect           = "reconnect";

	/**
	 * AVDiscard levels as strings, where a higher value discards more, from none at -16 through
	 * all at 48.
	 */
	private static final String v_avdiscard_all        = "48";
	private static final String v_avdiscard_nonkey     = "32";
	private static final String v_avdiscard_bidir      = "16";
	private static final String v_avdiscard_nonref     = "8";
	private static final String v_avdiscard_default    = "0";
	private static final String v_avdiscard_none       = "-16";

	// endregion command

	public static void applyOptions(IjkMediaPlayer ijkPlayer, PlayerContext playerContextHolder, PlayerCodecConfig codecConfig) {
		PlayerParams playerParams = playerContextHolder.mParams;

		PlayIndex playIndex = playerParams.mMediaResource.mPlayIndex;

		boolean isLowProfileHardware = CpuIdHelper.isLowProfileHardware();

		if (codecConfig.mUseIJKMediaCodec)
			ijkPlayer.setMediaCodecEnabled(playerParams.mCodecIJKMediaCodec);

		// OpenSL ES is only explicitly turned off on API 16 and later; below that the player's
		// setting is left untouched.
		if (PlayerStrategy.isEnableOpenSLES(playerParams)) {
			ijkPlayer.setOpenSLESEnabled(true);
		} else if (BuildHelper.isApi16_JellyBeanOrLater()) {
			ijkPlayer.setOpenSLESEnabled(false);
		}

		// apply custom-options
		switch (playerParams.mVlcSurfaceFormat) {
		// Values other than 1 to 3 set no overlay format at all.
		case 1:
			ijkPlayer.setOverlayFormat(AvFourCC.SDL_FCC_RV16);
			break;
		case 2:
			ijkPlayer.setOverlayFormat(AvFourCC.SDL_FCC_RV32);
			break;
		case 3:
			ijkPlayer.setOverlayFormat(AvFourCC.SDL_FCC_YV12);
			break;
		default:
			break;
		}

		// Low-profile hardware ignores the user's skip setting. High-quality sources skip the loop
		// filter only for non-key frames, and anything else skips it on all frames; both cases
		// skip non-reference frames.
		if (isLowProfileHardware) {
			if (PlayerStrategy.isMediaSourceHighQuality(playerParams)) {
				ijkPlayer.setAvCodecOption(k_skip_loop_filter, v_avdiscard_nonkey);
				ijkPlayer.setAvCodecOption(k_skip_frame, v_avdiscard_nonref);
			} else {
				ijkPlayer.setAvCodecOption(k_skip_loop_filter, v_avdiscard_all);
				ijkPlayer.setAvCodecOption(k_skip_frame, v_avdiscard_nonref);
			}
		} else {
			// Larger setting values skip more loop filtering. -1 disables all skipping, while 4, 0
			// and any other unlisted value fall to the strongest level.
			switch (playerParams.mCodecSkipLoopFilter) {
			case -1:
				ijkPlayer.setAvCodecOption(k_skip_loop_filter, v_avdiscard_none);
				ijkPlayer.setAvCodecOption(k_skip_frame, v_avdiscard_none);
				break;
			case 1:
				ijkPlayer.setAvCodecOption(k_skip_loop_filter, v_avdiscard_nonref);
				ijkPlayer.setAvCodecOption(k_skip_frame, v_avdiscard_nonref);
				break;
			case 2:
				ijkPlayer.setAvCodecOption(k_skip_loop_filter, v_avdiscard_bidir);
				ijkPlayer.setAvCodecOption(k_skip_frame, v_avdiscard_nonref);
				break;
			case 3:
				ijkPlayer.setAvCodecOption(k_skip_loop_filter, v_avdiscard_nonkey);
				ijkPlayer.setAvCodecOption(k_skip_frame, v_avdiscard_nonref);
				break;
			case 4:
			default:
				ijkPlayer.setAvCodecOption(k_skip_loop_filter, v_avdiscard_all);
				ijkPlayer.setAvCodecOption(k_skip_frame, v_avdiscard_nonref);
				break;
			}
		}

		// apply biliplayer default options
		if (TextUtils.isEmpty(playIndex.mUserAgent))
			ijkPlayer.setAvFormatOption(k_user_agent, "Mozilla/5.0 BiliDroid/3.3.0");
		else
			ijkPlayer.setAvFormatOption(k_user_agent, playIndex.mUserAgent);
		ijkPlayer.setAvFormatOption(k_timeout, "15000000");//15s
		// icy is set to 0 so no ICY metadata is requested, and reconnect is set to 1 so dropped
		// HTTP streams are reopened.
		ijkPlayer.setAvFormatOption(k_icy, "0");
		ijkPlayer.setAvFormatOption(k_reconnect, "1");
	}
}
