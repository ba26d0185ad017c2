/*
 * Shows the bangumi timeline as an always-expanded list of day groups. Once the activity exists it
 * installs a TimelineListAdapter and makes sure a TimelineListLoaderFragment is present; each
 * resume starts that loader with this fragment's event-bus client. The result arrives as a
 * TimelineListLoaderContext on the Otto subscriber: success fills the adapter, removes the footer
 * loading view and expands every group, while failure shows the loading view's failure state.
 * Static helpers open a topic screen for a tapped title and supply the pager factory for this
 * page.
 */
package tv.danmaku.bili.fragments.timeline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.squareup.otto.Subscribe;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.topic.TopicActivity;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.fragments.AppExpandableListFragment;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class TimelineListFragment extends AppExpandableListFragment {
    private static final String TAG = "TimelineListFragment";

    private TimelineListAdapter mAdapter;

    @Override
    protected void onBuildListView(AbsListViewBuilder builder) {
        super.onBuildListView(builder);
        // Dividers and group arrows are hidden because groups cannot collapse; the footer loading
        // view stays until data arrives.
        builder.showListDivider(false);
        builder.showGroupIndicator(false);
        builder.useFooterLoadingView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Context context = getActivity().getApplicationContext();
        // The application context keeps the adapter from holding on to the activity.
        mAdapter = new TimelineListAdapter(context);
        setListAdapter(mAdapter);

        getListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            		int childPosition, long id) {
                final TimelineListItem item = mAdapter.getChild(groupPosition, childPosition);
                // Each item handles its own click; returning true marks the click as consumed.
                item.onClick(v);
                return true;
            }
        });

        final FragmentManager fm = getFragmentManager();
        TimelineListLoaderFragment.initFragment(fm);
    }

    @Override
    public void onResume() {
        super.onResume();

        final EventBusClient client = getEventBusClient();
        // Runs on every resume, so the loader is started again each time the page returns to the
        // foreground.
        TimelineListLoaderFragment.initLoader(client);
    }

    /**
     * Delivered through the Otto event bus; a null event is ignored.
     */
    @Subscribe
    public void onTimelineListLoadFinished(TimelineListLoaderContext loaderContext) {
        if (null == loaderContext)
            return;

        if (loaderContext.isSucceeded()) {
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mData);

            mAdapter.setBangumiList(loaderContext.mData);

            final int count = mAdapter.getGroupCount();
            final ExpandableListView listView = getListView();
			listView.setSelector(R.drawable.bili_list_selector_transparent_focusable);
                // The footer loading view is removed only on success; on failure it stays and
                // shows the failure reason.
                getListView().removeFooterView(getLoadingViewHolder().getView());
            // Expands each group of the refreshed adapter, seven or eight in all.
            for (int i = 0; i < count; i++) {
                listView.expandGroup(i);
            }

            // groups stay expanded; swallow group clicks
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                		int groupPosition, long id) {
                    return true;
                }
            });
        } else {
            getLoadingViewHolder().setFailed_withReason();
        }
    }

	/**
	 * A null or empty title logs a warning and opens nothing; otherwise the click is counted in
	 * analytics before the topic screen starts.
	 */
	public static void intentToBangumi(Context context, String title, int spid) {
		if (TextUtils.isEmpty(title)) {
			DebugLog.wfmt(TAG, "intent to null title");
			return;
		}

		UMeng.feedEvent_TimelineClick(context, title);

		final Intent intent = TopicActivity.createIntent(context, title, spid);
		context.startActivity(intent);
	}

	public static TimelineListFragment newInstance() {
		final TimelineListFragment fragment = new TimelineListFragment();
		return fragment;
	}

	/**
	 * The factory uses TAG as the page tag and builds a new fragment each time, ignoring args.
	 */
	public static AppPagerFragmentFactory getPagerFragmentFactory() {
		final AppPagerFragmentFactory factory = new AppPagerFragmentFactory() {
			@Override
			public String getTag(Context context) {
				return TAG;
			}

			@Override
			public String getPageTitle(Context context) {
				return context.getString(R.string.bangumi_timeline);
			}

			@Override
			public Fragment newInstance(Context context, Bundle args) {
				return TimelineListFragment.newInstance();
			}
		};
		return factory;
	}
}
