/*
 * Hosts a two-tab pager: one tab lists favorite videos through FavoriteListFragment, the other
 * lists special lists through SpListFragment. Each tab is described by an anonymous
 * AppPagerFragmentFactory passed to addTab inside onCreate, after the superclass has run. end()
 * follows both addTab calls.
 */
package tv.danmaku.bili.activities.favoritelist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.danmaku.bili.AppPagerTabActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.splist.SpListFragment;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;

public class FavoriteListActivity extends AppPagerTabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory supplies a new fragment, a tag taken from the fragment class's simple name,
        // and a localized page title read through the outer activity.
        addTab(new AppPagerFragmentFactory() {

            @Override
            public Fragment newInstance(Context context, Bundle parameter) {
                return FavoriteListFragment.newInstance();
            }

            @Override
            public String getTag(Context context) {
                return FavoriteListFragment.class.getSimpleName();
            }

            @Override
            public String getPageTitle(Context context) {
                return FavoriteListActivity.this.getString(R.string.tname_favorites);
            }

        });
        addTab(new AppPagerFragmentFactory() {

            @Override
            public Fragment newInstance(Context context, Bundle parameter) {
                return SpListFragment.newInstance_2();
            }

            @Override
            public String getTag(Context context) {
                return SpListFragment.class.getSimpleName();
            }

            @Override
            public String getPageTitle(Context context) {
                return FavoriteListActivity.this.getString(R.string.tname_favorite_sp);
            }

        });

        // Runs only after both addTab calls, so the full set of tabs has been registered by the
        // time end() runs.
        end();
    }

    /**
     * Builds an explicit intent with no extras, and onCreate reads nothing from it.
     */
    public static Intent createIntent(Context context) {
       final Intent intent = new Intent(context, FavoriteListActivity.class);
       return intent;
    }

}
