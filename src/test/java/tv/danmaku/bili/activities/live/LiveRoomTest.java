package tv.danmaku.bili.activities.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.api.BiliLiveVideoData;
import tv.danmaku.bili.view.danmaku.socket.DanmakuSocketClient;

/** J26: the live list shows the seeded rooms; a LIVE room plays, and its comment server pushes comments. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private static void settle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void listShowsTheSeededRoomsAndARoomPlays() throws Exception {
        LiveListActivity list = Robolectric.buildActivity(LiveListActivity.class,
                LiveListActivity.createIntent(app)).setup().get();
        final GridView grid = (GridView) list.findViewById(android.R.id.list);
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() >= 2;
            }
        });
        // ordered by people online
        BiliLiveVideoData first = (BiliLiveVideoData) grid.getAdapter().getItem(0);
        assertEquals("Carol cooks live", first.mTitle);
        assertEquals("Bob plays", ((BiliLiveVideoData) grid.getAdapter().getItem(1)).mTitle);

        grid.performItemClick(null, 0, first.mRoomId);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(LiveRoomActivity.class.getName(), open.getComponent().getClassName());

        final LiveRoomActivity room = Robolectric.buildActivity(LiveRoomActivity.class, open).setup().get();
        final TextView desc = (TextView) room.findViewById(R.id.description);
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return "Cooking every weekend.".equals(desc.getText().toString());
            }
        });
        assertEquals("food,  live", ((TextView) room.findViewById(R.id.tags)).getText().toString());

        room.findViewById(R.id.play).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertNotNull(play);
        assertTrue(play.toString(), play.getComponent().getClassName().contains("Player"));
    }

    @Test
    public void commentServerPushesOnlineCountAndComments() throws Exception {
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        DanmakuSocketClient client = new DanmakuSocketClient(40301, 1002);
        client.setOnDanmakuArriveListener(new DanmakuSocketClient.OnPacketDataArriveListener() {
            public void onDanmakuData(String danmaku) {
                got.add("dm:" + danmaku);
            }

            public void onCommandData(String playerCommand) {
                got.add("cmd:" + playerCommand);
            }

            public void onOnlineStateUpdate(int state) {
                got.add("online:" + state);
            }
        });
        client.start();
        try {
            assertEquals("online:1", got.poll(10, TimeUnit.SECONDS));
            JSONObject cmd = new JSONObject().put("cmd", "DANMU_MSG").put("info",
                    new JSONArray().put(new JSONArray().put(0).put(1).put(25).put(16777215)).put("hello room"));
            stub.server().live().sendCommand(40301, cmd.toString());
            String pushed = got.poll(10, TimeUnit.SECONDS);
            assertNotNull(pushed);
            assertTrue(pushed, pushed.contains("hello room"));
        } finally {
            client.close();
        }
    }
}
