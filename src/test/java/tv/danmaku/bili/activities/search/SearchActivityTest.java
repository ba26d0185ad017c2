/*
 * Drives the search screen against a stub server whose store each test loads with videos first. It
 * covers submitting queries, filtering the results by category, jumping straight to a video by an
 * av number, and reading suggestions. The submit helper fills the SearchView and fires the IME
 * search action on its first child EditText. Suggestions are checked in two ways. One reads the
 * suggestion content provider directly. The other reads the on-screen suggestion list, which needs
 * a shadow SearchManager that builds SearchableInfo from the activity's searchable meta-data.
 */
package tv.danmaku.bili.activities.search;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;

import tv.danmaku.bili.BrowseTestSupport;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.providers.BiliSearchSuggestionProvider;
import tv.danmaku.bili.widget.SearchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The rule provides a stub server per test; store() holds the data its answers are built from
     * and is loaded before the activity is built.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the text, then triggers IME_ACTION_SEARCH on child 0, which the cast takes to be the
     * SearchView's EditText. Setting the text alone is used elsewhere only to drive suggestions,
     * so each call of this helper is one submission.
     */
    private static void submit(SearchView searchView, String query) {
        searchView.setQuery(query);
        ((EditText) searchView.getChildAt(0)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchListsMatchingVideosAndAvNumberOpensTheVideoAndEmptyQueryToasts() throws Exception {
        // Two titles contain "Marmalade" (types 28 and 17) and one does not, so the search should
        // list two videos and the category filter should keep only the type-28 one.
        stub.store().load("{\"videos\":["
                + "{\"aid\":86001,\"typeid\":28,\"title\":\"Marmalade waltz\",\"mid\":1001,\"play\":10},"
                + "{\"aid\":86002,\"typeid\":17,\"title\":\"Marmalade tango\",\"mid\":1001,\"play\":20},"
                + "{\"aid\":86003,\"typeid\":28,\"title\":\"Plain polka\",\"mid\":1001,\"play\":30}]}");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent(app))
                .setup().visible().get();
        // Lets startup work run before the first submit, so the toast checked next comes from the
        // empty query.
        BrowseTestSupport.settle(1);
        SearchView searchView = activity.getSearchView();

        // An empty query does not search; the activity shows a toast instead, matched here by its
        // string resource.
        submit(searchView, "");
        assertEquals(activity.getString(R.string.Search_what_do_you_wang_to_search), ShadowToast.getTextOfLatestToast());

        submit(searchView, "marmalade");
        // Looked up once and captured by the polling callbacks below, which is why it is final.
        final View content = activity.findViewById(R.id.content);
        // the search API keeps a pause between searches
        BrowseTestSupport.settleUntil(15, new Callable<Boolean>() {
            public Boolean call() {
                return BrowseTestSupport.texts(content).contains("Marmalade tango");
            }
        });
        // Lowercase "marmalade" matched both capitalised titles, so matching ignores case, and
        // "Plain polka" is left out.
        List<String> texts = BrowseTestSupport.texts(content);
        assertTrue(texts.toString(), texts.contains("Marmalade waltz"));
        assertTrue(texts.toString(), texts.contains("Marmalade tango"));
        assertFalse(texts.toString(), texts.contains("Plain polka"));

        // 音乐 picked: only music videos (its child category 28 included)
        RadioButton music = (RadioButton) content.findViewById(R.id.filter2).findViewById(3);
        // Checks that child id 3 inside filter2 really is the expected category button before
        // clicking it.
        assertEquals("音乐", music.getText().toString());
        music.performClick();
        // Unlike the wait above, this settleUntil result is asserted, so a timeout fails the test
        // instead of falling through to later steps.
        assertTrue(BrowseTestSupport.settleUntil(15, new Callable<Boolean>() {
            public Boolean call() {
                List<String> shown = BrowseTestSupport.texts(content);
                return shown.contains("Marmalade waltz") && !shown.contains("Marmalade tango");
            }
        }));

        // "av" followed by a number opens that video's page list rather than searching. 86003 is
        // the non-matching "Plain polka", so the jump does not depend on the search results.
        submit(searchView, "av86003");
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPageListActivity.class.getName(), video.getComponent().getClassName());

        // a hardware Enter, pressed and released, submits once
        searchView.setQuery("av86001");
        EditText edit = (EditText) searchView.getChildAt(0);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(VideoPageListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so null here shows the down and up
        // Enter pair started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void suggestionsGiveRecentQueriesForEmptyTextAndServerSuggestionsOtherwise() throws Exception {
        // One video only, so "Quokka dance" is the sole server suggestion for "quok".
        stub.store().load("{\"videos\":[{\"aid\":86011,\"typeid\":28,\"title\":\"Quokka dance\",\"mid\":1001}]}");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent(app))
                .setup().get();
        // Submitting records "quokka" as a recent query; the empty-text suggestion below returns
        // it.
        submit(activity.getSearchView(), "quokka");
        BrowseTestSupport.settle(2);

        assertEquals("[quokka]", suggestions(""));
        assertEquals("[Quokka dance]", suggestions("quok"));
        // A numeric text comes back as an "av" suggestion, e.g. "86011" gives "av86011", the form
        // the search treats as a direct jump.
        assertEquals("[av86011]", suggestions("86011"));
    }

    /**
     * Host setup: Robolectric's SearchManager knows no searchables; this one reads the activity's
     * android.app.searchable meta-data as the system does.
     */
    @Implements(SearchManager.class)
    public static class ShadowSearchManagerWithMetaData {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            ActivityInfo info = context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
            XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt("android.app.searchable"));
            Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
                    XmlPullParser.class, ComponentName.class);
            parse.setAccessible(true);
            return (SearchableInfo) parse.invoke(null, context, xml, name);
        }
    }

    @Test
    @Config(shadows = ShadowSearchManagerWithMetaData.class)
    public void suggestionListShowsServerSuggestionsWhileTypingAndRecentsWithAClearRow() throws Exception {
        stub.store().load("{\"videos\":[{\"aid\":86021,\"typeid\":28,\"title\":\"Wombat waltz\",\"mid\":1001}]}");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent(app))
                .setup().visible().get();
        SearchView searchView = activity.getSearchView();
        submit(searchView, "wombat");
        BrowseTestSupport.settle(2);
        // Back is pressed after the search so that the following setQuery calls are observed on
        // the suggestion list.
        activity.onBackPressed();
        BrowseTestSupport.settle(1);

        // Only types text without submitting; this drives the server suggestions for "womb".
        searchView.setQuery("womb");
        BrowseTestSupport.settle(2);
        View suggestions = activity.findViewById(R.id.search_suggestions);
        List<String> texts = BrowseTestSupport.texts(suggestions);
        assertTrue(texts.toString(), texts.contains("Wombat waltz"));

        // Empty text switches the list to recent queries plus a clear row.
        searchView.setQuery("");
        BrowseTestSupport.settle(2);
        texts = BrowseTestSupport.texts(suggestions);
        assertTrue(texts.toString(), texts.contains("wombat"));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.Search_clear)));

        ListView list = (ListView) suggestions.findViewById(android.R.id.list);
        // The clear row is taken to be the last row; e.g. one recent query plus the clear row
        // gives a count of 2 and index 1.
        int clear = list.getCount() - 1;
        list.performItemClick(list.getChildAt(clear), clear, clear);
        BrowseTestSupport.settle(2);
        // After the clear row is tapped, the history is gone and the list shows the no-history
        // text.
        assertTrue(BrowseTestSupport.texts(suggestions).contains(activity.getString(R.string.Search_no_history)));
    }

    /**
     * Queries the provider's standard search-suggest path directly, bypassing the UI. It passes
     * the text as the single selection argument and collects the SUGGEST_COLUMN_QUERY values into
     * a list string such as "[quokka]", so results compare as plain strings.
     */
    private String suggestions(String text) {
        Uri uri = Uri.parse("content://" + BiliSearchSuggestionProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor c = app.getContentResolver().query(uri, null, " ?", new String[] {text}, null);
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        c.close();
        return out.toString();
    }
}
