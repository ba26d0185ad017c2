/*
 * Sets or removes a push alias built from the stored token's mMid under alias type "bili", through
 * MiPushClient. Both methods load the token from the default BLAClient and do nothing when no
 * token is stored.
 */
package tv.danmaku.bili.activities.login;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;

public class PushAgentAlias {

    private static final String ALIAS_TYPE = "bili"; // 类型

    public static void register(Context context) {
        BLAClient client = BLAClient.defaultClient(context);
        BLAToken token = client.loadToken();
        if (token != null) {
            MiPushClient.setAlias(context, String.valueOf(token.mMid), ALIAS_TYPE);
        }
    }

    public static void unregister(Context context) {
        BLAClient client = BLAClient.defaultClient(context);
        BLAToken token = client.loadToken();
        if (token != null) {
            MiPushClient.unsetAlias(context, String.valueOf(token.mMid), ALIAS_TYPE);
        }
    }
}
