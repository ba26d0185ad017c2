/*
 * Opens a topic's season pager against a stub store that holds one topic with one season and two
 * episode videos. It checks that the activity title, the season name, the description and both
 * episode titles all appear. Text is gathered from the whole decor view, so the checks do not
 * depend on which page or list holds each string.
 */
package tv.danmaku.bili.activities.topic;

import android.app.Application;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.topic.pager.TopicSeasonPagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TopicSeasonPagerActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void topicShowsItsSeasonAndEpisodes() throws Exception {
        // Both videos carry spid 84001 and season_id 84011, tying them to the only topic and
        // season; the episode numbers are given as strings.
        stub.store().load("{\"specials\":[{\"spid\":84001,\"title\":\"Test Topic\",\"description\":\"About the topic\","
                + "\"view\":77,\"seasons\":[{\"season_id\":84011,\"season_name\":\"Part one\"}]}],"
                + "\"videos\":[{\"aid\":84101,\"typeid\":33,\"title\":\"Topic ep 1\",\"mid\":1001,\"spid\":84001,"
                + "\"season_id\":84011,\"episode\":\"1\"},{\"aid\":84102,\"typeid\":33,\"title\":\"Topic ep 2\","
                + "\"mid\":1001,\"spid\":84001,\"season_id\":84011,\"episode\":\"2\"}]}");

        TopicSeasonPagerActivity activity = Robolectric.buildActivity(TopicSeasonPagerActivity.class,
                TopicSeasonPagerActivity.createIntent(app, null, 84001)).setup().visible().get();
        // Uses more settle rounds than a single load needs, so that the topic and its episodes
        // have arrived before any text is read.
        BrowseTestSupport.settle(6);

        // The activity title is set from the topic's title in the store.
        assertEquals("Test Topic", activity.getTitle().toString());
        View decor = activity.getWindow().getDecorView();
        List<String> texts = BrowseTestSupport.texts(decor);
        assertTrue(texts.toString(), texts.contains("Part one"));
        assertTrue(texts.toString(), texts.contains("About the topic"));
        assertTrue(texts.toString(), texts.contains("Topic ep 1"));
        assertTrue(texts.toString(), texts.contains("Topic ep 2"));
    }
}
