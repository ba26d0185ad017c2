/*
 * Wraps the system AudioManager so that callers get a volume of 0, or a silent no-op on set, when
 * the audio service is unavailable. The percentage method combines the current and maximum
 * readings into a fraction.
 */
package tv.danmaku.android;

import android.content.Context;
import android.media.AudioManager;

public class AudioManagerHelper {

	public static AudioManager getAudioManager(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static int getStreamMaxVolume(Context context, int streamType) {
		AudioManager audioManager = getAudioManager(context);
		return audioManager == null ? 0 : audioManager
				.getStreamMaxVolume(streamType);
	}

	public static int getStreamVolume(Context context, int streamType) {
		AudioManager audioManager = getAudioManager(context);
		return audioManager == null ? 0 : audioManager
				.getStreamVolume(streamType);
	}

	public static void setStreamVolume(Context context, int streamType, int index, int flags) {
		AudioManager audioManager = getAudioManager(context);
		if (audioManager != null) {
			audioManager.setStreamVolume(streamType, index, flags);
		}
	}

	/**
	 * Divides the current volume by the maximum volume and clamps the quotient into 0 to 1; for
	 * example, volume 7 of a maximum of 15 gives about 0.467.
	 */
	public static float getPercentageStreamVolumeValue(Context context, int streamType) {
		return Math.min(
				Math.max(
						(float)getStreamVolume(context, streamType) / (float)getStreamMaxVolume(context, streamType),
						0.0f),
				1.0f);
	}
}
