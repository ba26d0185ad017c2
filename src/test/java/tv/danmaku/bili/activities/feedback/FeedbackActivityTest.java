/*
 * Tests the comments screen of a video against the comments the store holds for each video id. The
 * row helper lays the list out tall enough to hold every loaded row and returns the row showing a
 * message. The send helper appends text to the comment bar, clears toasts and clicks send. The
 * tests cover posting and replying through a row's menu, the checks made before sending, the
 * fragment and back stack surviving recreation, and an unsent draft kept for its own video.
 */
package tv.danmaku.bili.activities.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.danmaku.bili.BrowseTestSupport.settleUntil;
import static tv.danmaku.bili.BrowseTestSupport.toastShown;

import android.content.Context;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.fragments.feedback.FeedbackListFragment;
import tv.danmaku.bili.widget.CommentBar;

/** J18: comments of a video: post, reply through a row's menu, and the send checks. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshClient() {
        // Drops the BLAClient cached by an earlier test, so only this test's login (or none)
        // applies.
        ReflectionHelpers.setStaticField(BLAClient.class, "sInstance", null);
    }

    /** the list row showing message, once loaded */
    private View row(final ListView list, final String message) throws Exception {
        final View[] found = new View[1];
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                // A ListView only makes child views for rows that fit, so a 1080 by 100000 layout
                // gives every loaded row a child to search.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 100000);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView m = (TextView) list.getChildAt(i).findViewById(R.id.message);
                    // Rows without a message view are skipped.
                    if (m != null && message.contentEquals(m.getText())) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        }));
        return found[0];
    }

    private void send(FeedbackActivity a, CharSequence text) {
        CommentBar bar = (CommentBar) a.findViewById(R.id.comment_bar);
        // The text is appended, so anything already in the bar, such as the reply prefix the menu
        // puts there, stays in front of it.
        bar.getText().append(text);
        // Cleared so the latest toast belongs to this send.
        ShadowToast.reset();
        a.findViewById(R.id.send).performClick();
    }

    private List<JSONObject> comments(int aid) {
        // Null when the store has no comments for that video, which sendChecks allows for.
        return stub.store().comments.get(aid);
    }

    @Test
    public void postAndReply() throws Exception {
        stub.logIn(1002);
        BLAClient.defaultClient(context).callMyInfo();
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(context, 10001)).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.pull_list)).getRefreshableView();
        // Carol's row is found first because its menu info is needed later for the reply.
        View carols = row(list, "Which song is this?");

        send(a, "Great colours in this one");
        assertTrue(settleUntil(60, toastShown(context.getString(R.string.BiliApi_Feedback_Success))));
        // The store appends comments, so the last entry is the one just posted.
        JSONObject posted = comments(10001).get(comments(10001).size() - 1);
        assertEquals("Great colours in this one", posted.getString("msg"));
        assertEquals(1002, posted.getInt("mid"));

        // reply to carol through her row's menu
        final ContextMenu.ContextMenuInfo info = ReflectionHelpers.callInstanceMethod(carols, "getContextMenuInfo");
        FeedbackListFragment normal = (FeedbackListFragment) a.getSupportFragmentManager().findFragmentByTag("normal");
        // The menu item android.R.id.button1 with carol's row info starts a reply to her.
        normal.onContextItemSelected(new RoboMenuItem(android.R.id.button1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Runs the main looper so the menu's change to the comment bar is done before the reply is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        send(a, "It is Night train");
        assertTrue(settleUntil(60, toastShown(context.getString(R.string.BiliApi_Feedback_Success))));
        JSONObject carolsComment = null;
        for (JSONObject c : comments(10001)) {
            if ("Which song is this?".equals(c.getString("msg"))) {
                carolsComment = c;
            }
        }
        // The reply is stored in carol's comment's replies, and the newest is the last entry.
        JSONArray replies = carolsComment.getJSONArray("replies");
        // the reply carries the "reply to" prefix the menu put in the bar
        assertEquals(context.getString(R.string.reply_to, "carol") + "It is Night train",
                replies.getJSONObject(replies.length() - 1).getString("msg"));
    }

    @Test
    public void sendChecks() throws Exception {
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(context, 10002)).setup().get();
        // A video without stored comments counts as having 0 before the checks.
        int before = comments(10002) == null ? 0 : comments(10002).size();
        send(a, "");
        assertEquals(context.getString(R.string.comment_nothing), ShadowToast.getTextOfLatestToast());
        // A text this short is refused as too short.
        send(a, "hey");
        assertEquals(context.getString(R.string.comment_lack), ShadowToast.getTextOfLatestToast());
        // 1000 copies of 'a' are over the limit; the bar is cleared first because send appends.
        char[] tooLong = new char[1000];
        Arrays.fill(tooLong, 'a');
        ((CommentBar) a.findViewById(R.id.comment_bar)).setText("");
        send(a, new String(tooLong));
        assertEquals(context.getString(R.string.comment_upper_limit), ShadowToast.getTextOfLatestToast());
        ((CommentBar) a.findViewById(R.id.comment_bar)).setText("");
        // Nobody is logged in during this test, so a text of valid length reaches the login check.
        send(a, "Nobody is logged in here");
        assertEquals(context.getString(R.string.BiliApi_Error_NeedLogin), ShadowToast.getTextOfLatestToast());
        // No check may have posted a comment.
        assertEquals(before, comments(10002) == null ? 0 : comments(10002).size());
    }

    @Test
    public void rotationKeepsTheList() throws Exception {
        ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(context, 10002)).setup();
        // recreate stands for a configuration change such as rotation.
        c.recreate();
        FeedbackListFragment normal = (FeedbackListFragment) c.get().getSupportFragmentManager()
                .findFragmentByTag("normal");
        assertTrue(normal.isVisible());

        // with the ordered list shown, a rotation keeps a single Back step to the normal list
        c.get().onMoreViewClicked(new FeedbackListFragment.EventMoreViewClicked());
        shadowOf(Looper.getMainLooper()).idle();
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, c.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void unsentTextIsKeptAsADraftOfThatVideo() throws Exception {
        ActivityController<FeedbackActivity> first = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(context, 10003)).setup();
        ((CommentBar) first.get().findViewById(R.id.comment_bar)).setText("half a thought");
        // Running the first screen through pause, stop and destroy gives it the chance to keep the
        // unsent text.
        first.pause().stop().destroy();

        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(context, 10003)).setup().get();
        assertEquals("half a thought",
                ((CommentBar) again.findViewById(R.id.comment_bar)).getText().toString());
        // The draft of 10003 must not appear for video 10004, whose bar opens empty.
        FeedbackActivity other = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(context, 10004)).setup().get();
        assertEquals("", ((CommentBar) other.findViewById(R.id.comment_bar)).getText().toString());
    }
}
