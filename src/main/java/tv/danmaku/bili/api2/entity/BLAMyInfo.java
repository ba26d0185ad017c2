/*
 * Holds the profile filled by BLACallMyInfo; each annotation names the bundle key for
 * BLBundleObject, and some keys differ from the JSON names, such as "score" for the JSON field
 * scores.
 */
package tv.danmaku.bili.api2.entity;

import android.text.TextUtils;

import java.util.ArrayList;

import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntegerArrayListField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringField;
import tv.danmaku.org.apache.commons.lang3.StringUtils;

public class BLAMyInfo extends BLBundleObject {

	@BLBundleStringField(name = "mid")
	public String mMid;
	@BLBundleStringField(name = "uname")
	public String mUName;
	@BLBundleStringField(name = "face")
	public String mFace;
	@BLBundleStringField(name = "s_face")
	public String mSmallFace;
	@BLBundleStringField(name = "rank")
	public String mRank;
	@BLBundleStringField(name = "score")
	public String mScores;
	@BLBundleStringField(name = "coins")
	public String mCoins;

	@BLBundleIntField(name = "sp_num")
	public int mSpNum;

	@BLBundleIntegerArrayListField(name = "attentions")
	public ArrayList<Integer> mAttentions = new ArrayList<Integer>();

	/**
	 * isLogin and isValidResult both just test that mid is non-empty.
	 */
	public boolean isLogin() {
		return !TextUtils.isEmpty(mMid);
	}

	public boolean isValidResult() {
		return !TextUtils.isEmpty(mMid);
	}

	/**
	 * Compares only by mid; two nulls are equal, and a null with a non-null is not.
	 */
	public static boolean equal(BLAMyInfo left, BLAMyInfo right) {
		if (null != left && null != right) {
			return StringUtils.equals(left.mMid, right.mMid);
		}

		return left == right;
	}

}
