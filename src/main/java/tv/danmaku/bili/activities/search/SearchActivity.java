/*
 * Hosts the search screen: a search bar moved into the action bar as its custom view, a
 * suggestions fragment, and a result list fragment pushed onto the back stack under the "result"
 * tag. Queries come from launch intents, either a view URI with the abilisearch scheme or a search
 * action, and are submitted through the suggestions fragment. doSearch records the query in recent
 * suggestions, then either opens the video page list for an av-style id or replaces the content
 * with a result list while hiding the suggestions. Back presses and new intents pop that result
 * entry and return focus to the search view. mSearchView is set in onCreate and
 * mSuggestionsFragment in onPostCreate, so intent handling has to wait for the latter.
 */
package tv.danmaku.bili.activities.search;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Method;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.PatternHelper;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.SearchView;

public class SearchActivity extends AppActionBarActivity {
    private static final String TAG_RESULT = "result";

    @NonNull
    private SearchView mSearchView;

    @NonNull
    private SearchSuggestionsFragment mSuggestionsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_app_search);
        setupViews();
    }

    /**
     * Takes the query from one of two kinds of intent. A view intent whose URI scheme matches
     * abilisearch in any case supplies its s parameter. A search intent supplies the QUERY extra,
     * falling back to USER_QUERY. A non-empty query is submitted through the suggestions fragment,
     * so mSuggestionsFragment must already be set, and the return value tells callers whether
     * anything was submitted.
     */
    boolean handleIntent(Intent intent) {
        String query = null;
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            String scheme = data == null ? null : data.getScheme();
            if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase("abilisearch")) {
                // The analytics event is recorded only for launches through the custom URI scheme.
                UMeng.feedEvent_OpenFromH5(this.getApplicationContext(), this.getClass().getName());
                query = data.getQueryParameter("s");
            }
        } else if (Intent.ACTION_SEARCH.equals(action)) {
            query = intent.getStringExtra(SearchManager.QUERY);

            if (query == null) {
                query = intent.getStringExtra(SearchManager.USER_QUERY);
            }
        }
        final boolean isQuery = !TextUtils.isEmpty(query);
        if (isQuery) {
            mSuggestionsFragment.onQueryTextSubmit(query);
        }
        return isQuery;
    }

    /**
     * Words removed from queries in doSearch, and only for two specific package channels.
     */
    private static final String[] BLACKWORDS_GFAN = {
        "喜洋洋",
        "喜羊羊",
        "灰太狼"
    };

    private void setupViews() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        // The bar is detached from the inflated layout so it can be handed to the action bar,
        // because a view that still has a parent cannot be added to another one.
        final View bar = findViewById(R.id.search_bar);
        ((ViewGroup) bar.getParent()).removeView(bar);

        // show custom view
        getSupportActionBar().setDisplayOptions(16);
        getSupportActionBar().setCustomView(bar);
        // Posted so it runs after the action bar has attached the bar. If the bar is not the first
        // child of its new container, every child is removed and the bar is re-added alone.
        bar.post(new Runnable() {
            @Override
            public void run() {
                ViewParent vp = bar.getParent();
                if (vp instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) vp;
                    int viewIndex = vg.indexOfChild(bar);
                    if (viewIndex > 0) {
                        vg.removeAllViewsInLayout();
                        vg.addView(bar);
                    }
                }
                // clear the primary background of every container up to the decor view
                while (vp instanceof View && vp != getWindow().getDecorView()) {
                    // getMethod finds only public methods, and containers without
                    // setPrimaryBackground(Drawable) throw here and are skipped. The walk upward
                    // continues either way.
                    try {
                        Method m = vp.getClass()
                                .getMethod("setPrimaryBackground", Drawable.class);
                        m.setAccessible(true);
                        m.invoke(vp, new Object[]{null});
                    } catch (Exception e) {
                    }
                    vp = vp.getParent();
                }
            }
        });

        mSearchView = (SearchView) bar.findViewById(R.id.search_view);
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setSearchableInfo(searchableInfo);
        bar.findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the search view has focus, a press only drops that focus; a press without
                // focus acts as back.
                if (mSearchView.hasFocus()) {
                    mSearchView.clearFocus();
                } else {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        mSuggestionsFragment = (SearchSuggestionsFragment) fm
                .findFragmentById(R.id.search_suggestions);
        // With no query to submit, focus goes to the search view after a 200 ms delay instead.
        if (!handleIntent(getIntent())) {
            mSearchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSearchView.requestFocus();
                }
            }, 200);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the most recent delivery.
        setIntent(intent);
        if (!handleIntent(intent)) {
            // A hidden suggestions fragment means a result list is showing. Popping it brings the
            // suggestions back and the field regains focus.
            if (mSuggestionsFragment.isHidden()) {
                removeResultList();
                mSearchView.requestFocus();
            }
        }
    }

    SearchView getSearchView() {
        return mSearchView;
    }

    @Override
    public void onBackPressed() {
        // doSearch makes the search view non-focusable while results show, so focusability is
        // restored after a successful pop, before focus is requested.
        if (removeResultList()) {
            if (!mSearchView.isFocusable()) {
                mSearchView.setFocusable(true);
            }
            mSearchView.requestFocus();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Pops the entry named result and everything above it at once. Reversing that transaction also
     * re-shows the suggestions fragment it hid. Returns false when no such entry exists.
     */
    private boolean removeResultList() {
        FragmentManager fm = getSupportFragmentManager();
        return fm.popBackStackImmediate(TAG_RESULT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Leaves result mode for a new suggestion query: the result list is dropped and the search
     * view becomes focusable again.
     */
    void onSuggestionQuery() {
        removeResultList();
        if (!mSearchView.isFocusable()) {
            mSearchView.setFocusable(true);
        }
    }

    void doSearch(String query) {
        // An empty query only shows a toast.
        if (TextUtils.isEmpty(query)) {
            ToastHelper.showToastShort(this, R.string.Search_what_do_you_wang_to_search);
        } else {
            String channel = UMeng.getPackageChannel(this);
            if (!TextUtils.isEmpty(channel)) {
                // For those two channels each listed word is stripped. A query made only of them
                // ends up empty, and then nothing further happens, not even the toast.
                if (channel.equals("gfan") || channel.equals("hiapk")) {
                    for (String s : BLACKWORDS_GFAN) {
                        if (query.contains(s)) {
                            query = query.replace(s, "");
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(query)) {
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        "tv.danmaku.bili.providers.BiliSearchSuggestionProvider", 1);
                suggestions.saveRecentQuery(query, null);
                UMeng.feedEvent_DoSearch(this);

                // A query such as av123 matches this pattern. A positive id from it opens the
                // video page list directly, without a result list; any other value goes to the
                // result list.
                PatternHelper pattern_avid = new PatternHelper(
                        "^(?:av)(\\d+)$",
                        2);
                int query_avid = pattern_avid.getFirstMatchInt(query, 0);
                if (query_avid > 0) {
                    intentToVideoPageList(query_avid);
                } else {
                    FragmentManager fm = getSupportFragmentManager();
                    // Replaces the content with a result list and hides the suggestions in one
                    // transaction recorded under the result tag, which removeResultList later
                    // pops.
                    fm.beginTransaction()
                            .replace(R.id.content,
                                    SearchListFragment.newInstance(query, BiliApi.SearchOrder.DEFAULT), TAG_RESULT)
                            .addToBackStack(TAG_RESULT)
                            .hide(mSuggestionsFragment).commit();
                    mSearchView.setQuery(query);
                    mSearchView.clearFocus();
                    // The view stays non-focusable until back or a new suggestion query, so the
                    // field cannot take focus back over the results.
                    mSearchView.setFocusable(false);
                    // A digits-only query both shows the result list and opens the video page
                    // list. A number beyond int range, such as 3000000000, throws in parseInt, and
                    // then only the list remains.
                    if (TextUtils.isDigitsOnly(query)) {
                        try {
                            int avid = Integer.parseInt(query);
                            intentToVideoPageList(avid);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * The av id search event is recorded after each start of the video page list.
     */
    private void intentToVideoPageList(int avid) {
        Intent intent = VideoPageListActivity.createIntent(SearchActivity.this, avid);
        startActivity(intent);
        UMeng.feedEvent_SearchAvid(SearchActivity.this);
    }

    public static void intentTo(Activity activity) {
        Intent intent = createIntent(activity);
        activity.startActivity(intent);
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        // CLEAR_TOP finishes any activities above an existing instance of this screen in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
