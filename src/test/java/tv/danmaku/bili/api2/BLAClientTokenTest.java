package tv.danmaku.bili.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.api2.storage.BLATokenStorage;

/** The sign-in token is kept in the KVT database and read back by a fresh storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BLAClientTokenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tokenSurvivesInDatabaseAndLogoutClearsIt() {
        BLAToken token = new BLAToken();
        token.mMid = "1001";
        token.mAccessKey = "key-1001";
        BLAClient.defaultClient(context).saveToken(token);

        BLAToken stored = new BLATokenStorage(context).loadCurrentToken();
        assertEquals("1001", stored.mMid);
        assertEquals("key-1001", stored.mAccessKey);

        // a token without access key is written as "", which reads back as no token
        BLAClient.defaultClient(context).saveToken(new BLAToken());
        assertNull(new BLATokenStorage(context).loadCurrentToken());
    }
}
