/*
 * A single BP rank entry parsed from a flat JSON object, with the sender's user fields folded into
 * a BiliUserInfo.
 */
package tv.danmaku.bili.api.bp;

import org.json.JSONObject;

import tv.danmaku.bili.api.BiliUserInfo;

public class BPRank {
    public int mCount;
    public int mRank;
    public boolean mHidden;
    public String mMessage;
    public BiliUserInfo mUser;

    public void setDataFromApi(JSONObject json) {
        mCount = json.optInt("count");
        mRank = json.optInt("rank");
        // True only when "hidden" is exactly 1, so a missing key (0) or any other value reads as
        // not hidden.
        mHidden = json.optInt("hidden") == 1;
        mMessage = json.optString("message");
        // A fresh BiliUserInfo is made on each call from the flat "face", "uid" and "uname" keys.
        mUser = new BiliUserInfo();
        mUser.setAvatar(json.optString("face"));
        mUser.setMid(json.optInt("uid"));
        mUser.setName(json.optString("uname"));
    }
}
