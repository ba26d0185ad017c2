package tv.danmaku.bili.broadcast;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.bili.LauncherActivity;
import tv.danmaku.bili.activities.live.LiveRoomActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

    private static Intent push(Application app, String content) {
        Intent push = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        push.setPackage(app.getPackageName());
        push.putExtra(PushMessageReceiver.EXTRA_CONTENT, content);
        app.sendBroadcast(push);
        // Broadcast delivery is queued on the main looper and happens only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushedUriOpensTheScreenItNames() {
        Application app = RuntimeEnvironment.getApplication();

        Intent video = push(app, "bili://push?type=bilivideo&avid=10001");
        assertEquals("abiliav://av10001", video.getDataString());

        Intent live = push(app, "bili://push?type=BiliLive&roomid=301");
        assertEquals(LiveRoomActivity.class.getName(), live.getComponent().getClassName());
    }

    @Test
    public void unknownOrBrokenPushOpensTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();

        // An unknown type ("poll") and a live push whose roomid is not numeric both fall back to
        // LauncherActivity.
        assertEquals(LauncherActivity.class.getName(),
                push(app, "bili://push?type=poll").getComponent().getClassName());
        assertEquals(LauncherActivity.class.getName(),
                push(app, "bili://push?type=bililive&roomid=abc").getComponent().getClassName());
    }
}
