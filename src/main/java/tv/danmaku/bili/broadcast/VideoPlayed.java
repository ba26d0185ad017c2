/*
 * Announces that a video was played. The BiliVideoData travels as a Parcelable extra under one
 * private key, and receivers register for ACTION and read the data back with obtainData.
 */
package tv.danmaku.bili.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import tv.danmaku.bili.api.BiliVideoData;

public class VideoPlayed {
	public static final String ACTION = "tv.danmaku.bili.broadcast.VideoPlayed";

	private static final String BUNDLE_VIDEO_DATA = "video_data";

	public static void sendBroadcast(Context context, BiliVideoData videoData) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_VIDEO_DATA, videoData);

		Intent intent = new Intent(ACTION);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	public static Intent registerReceiver(Context context,
			BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(ACTION);
		return context.registerReceiver(receiver, filter);
	}

	public static BiliVideoData obtainData(Intent intent) {
		Parcelable parcel = intent.getParcelableExtra(BUNDLE_VIDEO_DATA);
		// The instanceof test also handles a missing extra, which comes back null, so obtainData
		// returns null instead of throwing.
		if (parcel instanceof BiliVideoData)
			return (BiliVideoData) parcel;
		return null;
	}
}
