/*
 * Saves a string through the BiliActStorage singleton and checks that load returns the same string
 * for the same context.
 */
package tv.danmaku.bili.api.storage;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BiliActStorageTest {
    @Test
    public void theSavedActivityPageDataLoadsBack() {
        Context app = RuntimeEnvironment.getApplication();
        BiliActStorage.getInstance().save(app, "{\"act\":1}");
        assertEquals("{\"act\":1}", BiliActStorage.getInstance().load(app));
    }
}
