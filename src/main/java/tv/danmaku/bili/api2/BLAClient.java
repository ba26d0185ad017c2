/*
 * Manages the stored login token and cached user profile, and wraps the login and profile network
 * calls so that their results are persisted. A single instance is created from the first non-null
 * context and keeps the application context. Reads go through loadToken, which discards tokens
 * lacking an access key or mid. Profiles are stored and looked up by the token's mid, so a saved
 * token is needed before any profile can be found. Auto-login keeps the last fetched profile in
 * memory and refetches it only when the token's mid changes.
 */
package tv.danmaku.bili.api2;

import android.content.Context;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.call.BLACallLogin;
import tv.danmaku.bili.api2.call.BLACallMyInfo;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.api2.storage.BLAMyInfoStorage;
import tv.danmaku.bili.api2.storage.BLATokenStorage;
import tv.danmaku.bili.api2.utility.DeviceUtils;
import tv.danmaku.org.apache.commons.lang3.StringUtils;
import tv.danmaku.org.apache.http.util.TextUtils;

public class BLAClient {

    private static volatile BLAClient sInstance;

    /**
     * Returns null only when no instance exists yet and context is null; once an instance exists
     * the argument is ignored.
     */
    public static synchronized BLAClient defaultClient(Context context) {
        if (sInstance == null) {
            if (context == null) {
                return null;
            } else {
                sInstance = new BLAClient(context);
            }
        }
        return sInstance;
    }

    private Context             mAppContext;
    private BLATokenStorage     mTokenStorage;
    private BLAMyInfoStorage    mMyInfoStorage;

    private String              mDeviceId16;

    /**
     * Profile from the last successful auto-login, reused while its mid matches the current
     * token's mid.
     */
    private BLAMyInfo           mAutoLoginMyInfo;

    private BLAClient(Context context) {
        mAppContext = context.getApplicationContext();
        mTokenStorage = new BLATokenStorage(mAppContext);
        mMyInfoStorage = new BLAMyInfoStorage(mAppContext);
        mDeviceId16 = DeviceUtils.getDeviceId16(context);
    }

    public static boolean validate(BLAToken blaToken) {
        return blaToken != null && !TextUtils.isEmpty(blaToken.mAccessKey) && !TextUtils.isEmpty(blaToken.mMid);
    }

    public BLAToken loadToken() {
        BLAToken ret = mTokenStorage.loadCurrentTokenOnce();

        if (!validate(ret)) {
            ret = null;
        }
        return ret;
    }

    public BLAMyInfo loadMyInfo() {
        BLAToken blaToken = loadToken();
        BLAMyInfo ret = validate(blaToken) ? mMyInfoStorage.loadOnce(blaToken.mMid) : null;
        return ret;
    }

    public String loadUserRank() {
        BLAMyInfo myInfo = loadMyInfo();
        // Falls back to "0" when there is no valid token, no stored profile for its mid, or an
        // empty rank.
        String ret = myInfo != null && !TextUtils.isEmpty(myInfo.mRank) ? myInfo.mRank : "0";
        return ret;
    }

    public String getDeviceId16() {
        return mDeviceId16;
    }

    // Calls

    public BLAMyInfo executeAutoLogin() throws BiliApiException {
        // Throws -101 when there is no valid token or the fetched profile has an empty mid.
        BLAToken blaToken = loadToken();
        if (!validate(blaToken)) {
            throw new BiliApiException(-101);
        }

        BLAMyInfo blaMyInfo = mAutoLoginMyInfo;

        // For example, after switching accounts the new token's mid differs from the cached one,
        // so a fresh profile is fetched and saved.
        if (blaMyInfo == null || !StringUtils.equals(blaToken.mMid, blaMyInfo.mMid)) {
            blaMyInfo = callMyInfo();

            if (blaMyInfo != null && !TextUtils.isEmpty(blaMyInfo.mMid)) {
                mAutoLoginMyInfo = blaMyInfo;
            } else {
                throw new BiliApiException(-101);
            }
        }

        return blaMyInfo;
    }

    public BLAToken callLogin(final String username, final String password) throws BiliApiException {
        BLAToken ret = BLACallLogin.call(mAppContext, username, password, null, 0, null);
        // The token is stored as returned; later reads through loadToken drop it if it lacks a key
        // or mid.
        mTokenStorage.saveCurrentToken(ret);
        return ret;
    }

    public void callLogout() throws BiliApiException {
        BLAToken blaToken = loadToken();
        // Storage is cleared only when a valid token is present; mAutoLoginMyInfo is not touched.
        if (blaToken != null) {
            mTokenStorage.saveCurrentToken(null);
        }
    }

    public BLAMyInfo callMyInfo() throws BiliApiException {
        BLAToken blaToken = loadToken();
        return callMyInfo(blaToken);
    }

    public BLAMyInfo callMyInfo(final BLAToken blaToken) throws BiliApiException {
        if (!validate(blaToken)) {
            throw new BiliApiException(-101);
        }
        BLAMyInfo ret = BLACallMyInfo.call(mAppContext, blaToken.mAccessKey);
        // Persisting here is what lets loadMyInfo and forceLoadMyInfo read the profile back by
        // mid.
        mMyInfoStorage.save(ret);
        return ret;
    }

    public void saveToken(BLAToken token) {
        mTokenStorage.saveCurrentToken(token);
    }

    public BLAMyInfo forceLoadMyInfo() {
        // Same lookup as loadMyInfo, but through loadCurrentToken and load instead of the Once
        // variants.
        BLAToken blaToken = mTokenStorage.loadCurrentToken();
        BLAMyInfo ret = validate(blaToken) ? mMyInfoStorage.load(blaToken.mMid) : null;
        return ret;
    }
}
