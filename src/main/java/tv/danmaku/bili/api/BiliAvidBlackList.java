/*
 * Answers whether a video id is on a blacklist taken from online config. All access goes through
 * static synchronized methods. The first check starts an online config update and registers a
 * listener, and the cached set is reloaded whenever it is empty or has been marked dirty.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.umeng.UMengListener;
import tv.danmaku.bili.umeng.UMengVar;

public class BiliAvidBlackList {
	private static final boolean ENABLE_VERBOSE = false;

	private static final String TAG = "BiliAvidBlackList";

	public static HashSet<Integer> mAvidBlackList = new HashSet<Integer>();
	public static AtomicInteger mEmptyCount = new AtomicInteger(0);
	public static AtomicBoolean mUmengVarLaunched = new AtomicBoolean(false);
	public static AtomicBoolean mUmengVarIsDirty = new AtomicBoolean(false);
	
	/**
	 * Only sets the flag; the reload happens on the next isAvidBlackedOut call.
	 */
	public static synchronized void setAvidBlackListDirty() {
		mUmengVarIsDirty.set(true);
	}

	public static synchronized boolean isAvidBlackedOut(Context context, int avid) {
		if (!mUmengVarLaunched.get()) {
			mUmengVarLaunched.set(true);

			MobclickAgent.updateOnlineConfig(context);
			MobclickAgent.setOnlineConfigureListener(UMengListener.sUmengOnlineConfigureListener);
			if (ENABLE_VERBOSE) {
				DebugLog.e(TAG, "updateOnlineConfig");
			}
		}

		// While the online list stays empty the set stays empty too, so every call queries it
		// again.
		if (mAvidBlackList.isEmpty() || mUmengVarIsDirty.get()) {
			mUmengVarIsDirty.set(false);

			ArrayList<Integer> newBlackList = UMengVar.getVar_BlackListAid(context);
			// keep the previous list when the online config has no entries
			if (!newBlackList.isEmpty()) {
				mAvidBlackList.clear();
			}
			mAvidBlackList.addAll(newBlackList);

			if (ENABLE_VERBOSE) {
				DebugLog.v(TAG, "D got blacklist count: " + String.valueOf(mAvidBlackList.size()));
			}
		}

		return mAvidBlackList.contains(avid);
	}
}
