/*
 * Summary of BP support for one video: totals, percentages, participant count and the current
 * user's own rank when the server supplies it.
 */
package tv.danmaku.bili.api.bp;

import android.support.annotation.Nullable;

import java.util.List;

import org.json.JSONObject;

public class BPRankListInfo {
    /** 总BP数量 */
    public long mTotalBp;
    public long mEpBp;
    public float mPercent;
    public float mEpPercent;
    /** 总参与人数 */
    public int mUsers;
    /** 当前用户的排名, 如果没有此信息则为null */
    @Nullable
    public BPRank mMyRank;

    /**
     * Not filled by setDataFromApi; BPRankListApi.getRankListInfo sets it afterwards and leaves it
     * null when the server sends no list.
     */
    public List<BPRank> mRankList;

    public void setDataFromApi(JSONObject json) {
        mTotalBp = json.optLong("bp");
        mEpBp = json.optLong("ep_bp");
        // optDouble returns NaN for a missing key, so an absent "percent" or "ep_percent" becomes
        // NaN, not 0.
        mPercent = (float) json.optDouble("percent");
        mEpPercent = (float) json.optDouble("ep_percent");
        mUsers = json.optInt("users");
        // Only a JSON object under "mine" produces a rank; a missing key, JSON null or any other
        // type gives null. The BPRank built here gets only count and rank, so its mUser stays null
        // and mHidden stays false.
        Object obj = json.opt("mine");
        if (obj instanceof JSONObject) {
            mMyRank = new BPRank();
            mMyRank.mCount = ((JSONObject) obj).optInt("count");
            mMyRank.mRank = ((JSONObject) obj).optInt("rank");
        } else {
            mMyRank = null;
        }
    }
}
