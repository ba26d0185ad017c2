/*
 * Checks the live list and live room screens against the stub server, and the player's comments
 * pushed over the room's TCP comment server. The first test goes from the list, ordered by people
 * online, through a room's details to the player, then pushes one comment. The helpers open room
 * 301's player and wait until its connection raises the server's online count, then push comment
 * commands and poll the danmaku view for their text. The other two tests use them to check a
 * reconnect after all clients are dropped, and that a comment in mode 9 never appears.
 */
package tv.danmaku.bili.activities.live;

import static tv.danmaku.bili.BrowseTestSupport.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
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

import java.util.concurrent.Callable;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.player.PlayerHost;
import tv.danmaku.bili.api.BiliLiveVideoData;

/** J26: the live list shows the seeded rooms; a LIVE room plays, and the comments its TCP comment server pushes appear. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listShowsTheSeededRoomsAndALiveRoomPlaysWithPushedComments() throws Exception {
        LiveListActivity list = Robolectric.buildActivity(LiveListActivity.class,
                LiveListActivity.createIntent(app)).setup().get();
        final GridView grid = (GridView) list.findViewById(android.R.id.list);
        // Waits until the adapter holds at least the two seeded rooms.
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() >= 2;
            }
        }));
        // ordered by people online
        BiliLiveVideoData first = (BiliLiveVideoData) grid.getAdapter().getItem(0);
        assertEquals("Carol cooks live", first.mTitle);
        assertEquals("Bob plays", ((BiliLiveVideoData) grid.getAdapter().getItem(1)).mTitle);
        // the loading row (no more) sits below the rooms, not over them
        View decor = list.getWindow().getDecorView();
        // An explicit measure and layout at 1080 by 1920 gives every view a real size and
        // position, so the window locations compared below mean something.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        android.view.ViewGroup frame = (android.view.ViewGroup) grid.getParent();
        // The last child of the grid's parent is taken as the loading row, and finding R.id.text
        // inside it confirms that guess.
        View footer = frame.getChildAt(frame.getChildCount() - 1);
        assertNotNull(footer.findViewById(R.id.text));
        int[] gridAt = new int[2];
        int[] footerAt = new int[2];
        grid.getLocationInWindow(gridAt);
        footer.getLocationInWindow(footerAt);
        // The footer's top must be at or below the grid's bottom edge, so it does not overlap any
        // room.
        assertTrue(footerAt[1] >= gridAt[1] + grid.getHeight());

        // Clicks position 0 and passes the room id as the item id, as a real tap on the first room
        // would.
        grid.performItemClick(null, 0, first.mRoomId);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(LiveRoomActivity.class.getName(), open.getComponent().getClassName());

        final LiveRoomActivity room = Robolectric.buildActivity(LiveRoomActivity.class, open).setup().get();
        final TextView desc = (TextView) room.findViewById(R.id.description);
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return "Cooking every weekend.".equals(desc.getText().toString());
            }
        }));
        // The tags are checked in the exact joined form the room screen produces.
        assertEquals("food,  live", ((TextView) room.findViewById(R.id.tags)).getText().toString());

        room.findViewById(R.id.play).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertNotNull(play);
        assertTrue(play.toString(), play.getComponent().getClassName().contains("Player"));

        PlayerHost.serveClips();
        // The raw Class cast is needed because Class.forName returns Class<?>, which buildActivity
        // will not accept as an Activity class.
        final Activity player = (Activity) Robolectric.buildActivity((Class) Class.forName(play.getComponent().getClassName()), play)
                .setup().visible().get();
        // Polls up to 100 times, 100 ms apiece, so the player has about 10 s to join the count for
        // 40301.
        for (int i = 0; i < 100 && stub.server().live().online(40301) == 0; i++) {
            PlayerHost.settleMillis(100);
        }
        // the player joined the room's comment server (hello with the room's cid)
        assertEquals(1, stub.server().live().online(40301));
        PlayerHost.settleMillis(1000);
        // info holds a nine-number array, whose second entry is the mode (1 here, as in push),
        // followed by the comment text.
        JSONObject cmd = new JSONObject().put("cmd", "DANMU_MSG").put("info",
                new JSONArray().put(new JSONArray().put(0).put(1).put(25).put(16777215).put(0).put(0).put(0).put(1002).put(0)).put("hello room"));
        stub.server().live().sendCommand(40301, cmd.toString());
        // Up to 30 polls of 100 ms, so the comment has about 3 s to reach the danmaku view.
        for (int i = 0; i < 30 && !BrowseTestSupport.texts(player.findViewById(R.id.danmaku_view)).contains("hello room"); i++) {
            PlayerHost.settleMillis(100);
        }
        assertTrue(BrowseTestSupport.texts(player.findViewById(R.id.danmaku_view)).contains("hello room"));
    }

    /** opens room 301's player and waits until it joined the room's comment server */
    private Activity playRoom301() throws Exception {
        final LiveRoomActivity room = Robolectric.buildActivity(LiveRoomActivity.class,
                LiveRoomActivity.createIntent(app, 301)).setup().get();
        final TextView desc = (TextView) room.findViewById(R.id.description);
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return "Cooking every weekend.".equals(desc.getText().toString());
            }
        }));
        room.findViewById(R.id.play).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        PlayerHost.serveClips();
        // the room streams the 6 s clip, which outlasts the 4 s reconnect delay (the seeded 3 s one
        // ends first, and an ended stream pauses the comments)
        synchronized (stub.store()) {
            stub.store().liveRooms.get(301).getJSONArray("segments").getJSONObject(0).put("file", "clip.mp4").put("length", 6000);
        }
        Activity player = (Activity) Robolectric.buildActivity((Class) Class.forName(play.getComponent().getClassName()), play)
                .setup().visible().get();
        // players of earlier tests of this class may still be in the room
        int before = stub.server().live().online(40301);
        // Waits for the count to rise above the earlier value, and not merely to become non-zero,
        // because leftover players may already be counted.
        for (int i = 0; i < 100 && stub.server().live().online(40301) == before; i++) {
            PlayerHost.settleMillis(100);
        }
        // Exactly one more, so the new player opened a single connection.
        assertEquals(before + 1, stub.server().live().online(40301));
        return player;
    }

    /** pushes a live comment of the given mode to room 301 */
    private void push(int mode, String text) throws Exception {
        // Builds the same command shape as the first test, with the mode in the second slot of the
        // nested array.
        JSONObject cmd = new JSONObject().put("cmd", "DANMU_MSG").put("info",
                new JSONArray().put(new JSONArray().put(0).put(mode).put(25).put(16777215).put(0).put(0).put(0).put(1002).put(0)).put(text));
        stub.server().live().sendCommand(40301, cmd.toString());
    }

    /** pushes a live comment of the given mode to room 301 and reports whether it came on screen */
    private boolean pushShows(Activity player, int mode, String text) throws Exception {
        push(mode, text);
        // Polls up to 30 times at 100 ms, stopping early once the text appears.
        for (int i = 0; i < 30 && !BrowseTestSupport.texts(player.findViewById(R.id.danmaku_view)).contains(text); i++) {
            PlayerHost.settleMillis(100);
        }
        return BrowseTestSupport.texts(player.findViewById(R.id.danmaku_view)).contains(text);
    }

    @Test
    public void aDroppedCommentConnectionIsOpenedAgainAfterTheReconnectDelay() throws Exception {
        Activity player = playRoom301();
        int inRoom = stub.server().live().online(40301);
        // Drops every client, and the count reads zero right after, so the rejoin below has to be
        // a new connection.
        stub.server().live().dropClients();
        assertEquals(0, stub.server().live().online(40301));
        // the first retry waits 4 s
        for (int i = 0; i < 50 && stub.server().live().online(40301) < inRoom; i++) {
            PlayerHost.settleMillis(100);
        }
        assertEquals(inRoom, stub.server().live().online(40301));
        // A comment pushed after the rejoin must show, proving the new connection also delivers
        // comments.
        assertTrue(pushShows(player, 1, "back again"));
    }

    @Test
    public void aLiveCommentOfAModeTheEngineCannotDrawIsSkipped() throws Exception {
        Activity player = playRoom301();
        // The mode-9 comment is sent first on the same connection. Once the later mode-1 comment
        // has appeared, the earlier one has already been handled, so its absence means it was
        // skipped.
        push(9, "mode nine");
        assertTrue(pushShows(player, 1, "after it"));
        assertFalse(BrowseTestSupport.texts(player.findViewById(R.id.danmaku_view)).contains("mode nine"));
    }
}
