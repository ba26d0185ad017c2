/*
 * Exercises LuaHelper in three ways. An unknown API function name raises LuaException naming it. A
 * function in hello.lua receives the Java arguments in the order given. An interpreter interrupted
 * before it runs an endless loop returns an error value instead of hanging.
 */
package tv.danmaku.bili.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class LuaHelperTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void badScriptCallRaisesLuaException() {
        try {
            LuaHelper.runUserLuaApi(mContext, "no_such_function", "{}");
            fail();
        } catch (LuaHelper.LuaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no_such_function"));
        }
    }

    @Test
    public void scriptGetsTheArgumentsInOrder() throws Exception {
        LuaHelper.LuaValue value = LuaHelper.runUserScript(mContext, "hello.lua", "testCall", 123, "45678");
        assertEquals("123:45678", value.toString());
    }

    @Test
    public void interruptedScriptStops() {
        LuaHelper lua = new LuaHelper(mContext);
        lua.init();
        // interrupt comes after init and before the script runs, so the loop is cut off at once;
        // free runs before the checks.
        lua.interrupt();
        LuaHelper.LuaValue value = lua.loadString("while true do end");
        lua.free();
        assertTrue(value.error);
        assertTrue(value.toString(), value.toString().contains("interrupted"));
    }
}
