/*
 * Turns a clicked promo into navigation. It first records the click, then switches on the promo's
 * type to start the matching activity, and returns whether that type is one it acts on.
 */
package tv.danmaku.bili.fragments.promo;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.MWebActivity;
import tv.danmaku.bili.activities.gameroom.GameRoomActivity;
import tv.danmaku.bili.activities.live.LiveRoomActivity;
import tv.danmaku.bili.activities.topic.TopicActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.umeng.UMeng;

public class PromoIntentHelper {
	private final static String TAG = "PromoIntentHelper";
	
	public static final String FROM_BANGUMI = "bangumi";
	public static final String FROM_BANNER = "banner";
	public static final String FROM_GAME = "game";
	
	/**
	 * Returns true for every handled type, even when an empty or invalid target field means no
	 * activity was started. Only DroidAction and the default branch clear the flag.
	 */
	public static boolean intentToPromo(final Context context, final String from, final BiliPromo promo) {
		boolean intented = true;
		// The click is recorded before the type is examined, so it is logged even for ignored or
		// unknown types.
		UMeng.feedEvent_PromoClick(context, from, promo.mType, promo.mTitle);
		
		switch (promo.getType()) {
		case Bangumi: {
			// A missing special name only logs a warning; the method still reports the promo as
			// handled.
			if (TextUtils.isEmpty(promo.mSpName)) {
				DebugLog.wfmt(TAG, "intent to null title");
			} else {
				Intent intent = TopicActivity.createIntent(context, promo.mSpName, promo.mSpId);
				context.startActivity(intent);
			}
		}
		break;
		
		case WebLink: {
			if (TextUtils.isEmpty(promo.mWebUrl)) {
				DebugLog.w(TAG, "intent to empty weblink");
			} else {
				Intent intent = MWebActivity.createIntent(context, promo.mWebUrl);
				context.startActivity(intent);
			}
		}
		break;
		
		case BiliVideo: {
			// An avid of zero or below, e.g. 0, is treated as unset and skips the launch.
			if (promo.mAvid <= 0) {
				DebugLog.wfmt(TAG, "intent to invalid avid %d", promo.mAvid);
			} else {
				Intent intent = VideoPageListActivity.createIntent(context, promo.mAvid);
				context.startActivity(intent);
			}
		}
		break;
		
		// DroidAction is ignored
		case DroidAction:
		{
			// Returning false tells the caller that no navigation happened for this promo.
			intented = false;
		}
		break;
		
		// GameRoom
		case Apk: {
			// The whole promo is passed rather than a single field, so the intent is built from
			// all of it.
			Intent intent = GameRoomActivity.createIntent(context, promo);
			context.startActivity(intent);
		}
		break;
		
		// Live
		case Live: {
			context.startActivity(LiveRoomActivity.createIntent(context, promo.mRoomId));
		}
		break;
		
		// unknown
		default: {
			// The raw mType number is logged because getType() matched none of the cases above.
			DebugLog.wfmt(TAG, "intent to unknown promo type %d", promo.mType);
			intented = false;
		}
		}
		
		return intented;
	}
}
