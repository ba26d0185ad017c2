/*
 * Builds the category navigation home page: the root category's children are laid out two per row,
 * followed by fixed "ranks" and "hot" entries. onViewCreated inflates one row per pair of
 * categories through makeGroupItem, which fills CategoryNavHomeItem views and stores each
 * category's tid as the view tag. One shared click listener, mItemClick, first records an
 * analytics event through CountClick. It then opens the ranks or hot screen by view id, or the
 * category pager for the tid in the tag. getPagerFragmentFactory lets a pager create this page
 * under a fixed tag and title.
 */
package tv.danmaku.bili.fragments.categorynav;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.categorypager2.CategoryPager2Activity;
import tv.danmaku.bili.activities.rank.RanksActivity;
import tv.danmaku.bili.api.category.CategoryManager;
import tv.danmaku.bili.api.category.CategoryMeta;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.fragments.AppFragment;

public class CategoryNavHomeFragment extends AppFragment {
    protected static final String TAG = "CategoryHomeNavFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bili_app_category_nav_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The list comes from the children of the root category meta, so each entry here becomes
        // one tile on the page.
        ArrayList<CategoryMeta> categories = CategoryManager.getRootCategoryMeta(getActivity(), true)
                                                            .getChildrenArray();
        final ViewGroup group = (ViewGroup) view.findViewById(R.id.category_items);
        LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        // Steps by two so each row holds a pair; with 5 categories, i takes 0, 2 and 4, and the
        // last row gets category 4 plus null.
        for (int i = 0; i < categories.size(); i += 2) {
            final LinearLayout layout = makeGroupItem(inflater,
                                                      group,
                                                      categories.get(i),
                                                      (i+1 == categories.size() ? null : categories.get(i + 1)));
            group.addView(layout);
            // A divider follows every row, the last one included.
            group.addView(makeDivider(inflater, group));
        }

        view.findViewById(R.id.ranks).setOnClickListener(mItemClick);
        view.findViewById(R.id.hot).setOnClickListener(mItemClick);

    }

    private View makeDivider(final LayoutInflater inflater, final ViewGroup group) {
        return inflater.inflate(R.layout.bili_view_divider_vertical, group, false);
    }

    /**
     * Shared by all tiles and both fixed entries, so it tells them apart by view id first and then
     * by tag.
     */
    View.OnClickListener mItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CountClick(v);
            if (v.getId() == R.id.ranks) {
                startActivity(RanksActivity.createIntent(getActivity(), RanksActivity.TYPERANKS));
            } else if (v.getId() == R.id.hot) {
                startActivity(RanksActivity.createIntent(getActivity(), RanksActivity.TYPEHOT));
            } else {
                // The tag is the category tid that CategoryNavHomeItem.setCategory stores;
                // placeholder tiles never get this listener.
                final Integer cat = (Integer) v.getTag();
                if (cat != null) {
                    intentToCategory(cat);
                }
            }
        }
    };


    /**
     * Accepts at most two metas and throws on null or more than two; the tiles are taken from
     * child indices 0 and 2 of the row layout.
     */
    LinearLayout makeGroupItem(LayoutInflater inflater,
                               ViewGroup parent,
                               CategoryMeta... categoryMetaArray) {
        LinearLayout groupItem = (LinearLayout) inflater.inflate(R.layout.bili_app_category_nav_home_item_group, parent, false);
        if (categoryMetaArray == null || categoryMetaArray.length > 2) {
            throw new IllegalArgumentException();
        } else {
            CategoryNavHomeItem item1 = (CategoryNavHomeItem) groupItem.getChildAt(0);
            CategoryNavHomeItem item2 = (CategoryNavHomeItem) groupItem.getChildAt(2);
            item1.setCategory(categoryMetaArray[0]);
            item1.setOnClickListener(mItemClick);
            // A missing or null second meta leaves the second tile without a listener or tag,
            // showing a fixed label and placeholder icon.
            if (categoryMetaArray.length >= 2 && categoryMetaArray[1] != null) {
                item2.setCategory(categoryMetaArray[1]);
                item2.setOnClickListener(mItemClick);
            } else {
                item2.setCategoryName("敬请期待");
                item2.setIconDrawable(R.drawable.ic_cate_placehold);
            }
            return groupItem;
        }
    }

    /**
     * Runs before navigation in the click listener, using the same id and tag checks so each click
     * is counted under the matching event.
     */
    void CountClick(View v) {
        final int id = v.getId();
        if (id == R.id.ranks) {
            UMeng.feedEvent_Cat_Rank_Count(getApplicationContext());
        } else if (id == R.id.hot) {
            UMeng.feedEvent_Cat_Hot_Count(getApplicationContext());
        } else {
            final Integer cat = (Integer) v.getTag();
            if (cat != null) {
                UMeng.feedEvent_Cat_Category_Count(getApplicationContext(), cat);
            }
        }
    }

    /**
     * getActivity can return null when the fragment is detached, and then neither the event nor
     * the navigation happens.
     */
    public final void intentToCategory(final int category) {
        Activity activity = getActivity();
        if (activity != null) {
            UMeng.feedEvent_CategoryEnter(activity, category);
            startActivity(CategoryPager2Activity.createIntent(activity, category));
        }
    }

    /**
     * Each call returns a new factory, and every one of them creates a fresh fragment under the
     * same TAG.
     */
    public static AppPagerFragmentFactory getPagerFragmentFactory() {
        return new AppPagerFragmentFactory() {
            @Override
            public String getTag(Context context) {
                return TAG;
            }

            @Override
            public String getPageTitle(Context context) {
                return context.getString(R.string.category_navigation);
            }

            @Override
            public Fragment newInstance(Context context, Bundle arguments) {
                return new CategoryNavHomeFragment();
            }
        };
    }

}
