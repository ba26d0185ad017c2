/*
 * Shows the subcategories under one root category tid as a list, backed by CategoryNavListAdapter.
 * The root tid travels in the fragment arguments, set by newInstance, and is read back in
 * onActivityCreated to configure the adapter. Item clicks are passed on to the host activity
 * through OnNavigateToCategoryListener with the clicked item's tid. The nested factory lets a
 * pager build one page per root tid under a distinct tag.
 */
package tv.danmaku.bili.fragments.categorynavlist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;

import java.util.Locale;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.fragments.callbacks.OnNavigateToCategoryListener;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.widget.fragments.AppListFragment;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class CategoryNavListFragment extends AppListFragment {
    private static final String TAG = "CategorySimpleListFragment";

    private static final String BUNDLE_ROOT_TID = "root_tid";
    private int mRootTid;
    private CategoryNavListAdapter mAdapter;

    @Override
    protected void onBuildListView(AbsListViewBuilder builder) {
        super.onBuildListView(builder);
        builder.inflateView(R.layout.bili_app_category_nav_list_fragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = getArguments();
        // Arguments are required here; newInstance is the path that always supplies them.
        Assure.checkNotNull(arguments);
        // A missing root tid falls back to 0.
        mRootTid = arguments.getInt(BUNDLE_ROOT_TID, 0);

        setListAdapter(null);
        mAdapter = new CategoryNavListAdapter(getActivity());
        mAdapter.setRootTid(mRootTid);
        setListAdapter(mAdapter);

        removeFooterView();
    }

    @Override
    public void onAbsListItemClick(AbsListView l, View v, int position, long id) {
        super.onAbsListItemClick(l, v, position, id);

        Activity activity = getActivity();
        // Clicks are ignored unless the host activity implements the listener, which performs the
        // actual navigation.
        if (activity != null && activity instanceof OnNavigateToCategoryListener) {
            OnNavigateToCategoryListener callbacks = (OnNavigateToCategoryListener) activity;
            // The adapter's items are CategoryNavListItem objects, so the cast yields the tid of
            // the clicked row.
            CategoryNavListItem item = (CategoryNavListItem) getListView().getItemAtPosition(position);
            if (item != null) {
                callbacks.onNavigateToCategory(item.mTid);
            }
        }
    }

    private static Bundle obtainArgs(int category) {
        final Bundle a = new Bundle();
        a.putInt(BUNDLE_ROOT_TID, category);
        return a;
    }

    public static CategoryNavListFragment newInstance(int category) {
        CategoryNavListFragment f = new CategoryNavListFragment();
        f.setArguments(obtainArgs(category));
        return f;
    }


    public static AppPagerFragmentFactory getPagerFragmentFactory(int category) {
        return new MyAppPagerFragmentFactory(category);
    }

    /**
     * The tag includes the root tid, for example "CategorySimpleListFragment.13" for tid 13, so
     * pages for different roots get different tags.
     */
    private static class MyAppPagerFragmentFactory implements AppPagerFragmentFactory {
        private final int mRootTid;
        private final String mFragmentTag;

        public MyAppPagerFragmentFactory(int rootTid) {
            mRootTid = rootTid;
            mFragmentTag = String.format(Locale.US, "%s.%d", TAG, rootTid);
        }

        @Override
        public String getTag(Context context) {
            return mFragmentTag;
        }

        @Override
        public String getPageTitle(Context context) {
            return context.getString(R.string.category);
        }

        @Override
        public Fragment newInstance(Context context, Bundle arguments) {
            // The passed arguments are ignored; the fragment always receives the root tid this
            // factory was built with.
            return CategoryNavListFragment.newInstance(mRootTid);
        }
    }
}
