/*
 * Shows a paged, pull-to-refresh list of feedback comments for one avid. Pages are requested
 * through a FeedbackListLoaderLauncher, and the launcher listener passes successful results into a
 * FeedbackListAdapter, then stops the refresh indicator. Pulling from the start asks for the page
 * beyond the adapter's start, and pulling from the end asks for the page beyond its end.
 * Context-menu choices and "more" clicks become shared singleton event objects posted on the event
 * bus, and a sent-feedback event reloads page one. onCreateView must run before onActivityCreated,
 * which builds the adapter and launcher and looks up the sibling FeedbackFragment that the context
 * menu reads.
 */
package tv.danmaku.bili.fragments.feedback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.otto.Subscribe;

import tv.danmaku.android.ClipboardHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.SharedPreferencesHelper;
import tv.danmaku.bili.api.BiliFeedback;
import tv.danmaku.bili.app.AppLoaderId;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.fragments.AppFragment;

public class FeedbackListFragment extends AppFragment {
    private static final String TAG = "FeedbackListFragment";
    private static final String TAG_LONG = "fragments.FeedbackListFragment";

    private static final String BUNDLE_AVID = "avid";
    /**
     * The key spelling stays as it is; obtainArgs writes it and onActivityCreated reads it back
     * with a default of false.
     */
    private static final String BUNDLE_ORDEDED = "ordered";

    private int mAvid;
    private FeedbackListLoaderLauncher mFeedbackLoaderLauncher;
    private PullToRefreshListView mPullToRefreshListView;
    private FeedbackListAdapter mAdapter;
    /**
     * Found by tag at the end of onActivityCreated; onCreateContextMenu reads its current reply
     * target to label the reply item.
     */
    private FeedbackFragment mFbfragment;

    /**
     * When true, page-one hot items are skipped and addItems is told to use ordered mode.
     */
    private boolean mRequestOrdered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mAdapter and mFeedbackLoaderLauncher across configuration
        // changes, so onActivityCreated reuses them instead of building new ones.
        setRetainInstance(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	View root = inflater.inflate(R.layout.bili_fragment_pull_list, container, false);
        mPullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_list);
        // When a scroll begins and the list does not hold focus, focus is moved to the list; the
        // onScroll callback does nothing.
        mPullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && !mPullToRefreshListView.hasFocus()) {
                    mPullToRefreshListView.requestFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        return root;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Items are added only when the menu has no visible items yet, so entries are not added a
        // second time.
        if (!menu.hasVisibleItems()) {
            FeedbackListItem.FeedbackContextMenuInfo info = (FeedbackListItem.FeedbackContextMenuInfo) menuInfo;
            final long currentTarget = mFbfragment.getCurrentTarget();
            // The first item toggles: it offers to cancel the reply when this feedback is already
            // FeedbackFragment's reply target, otherwise it offers to reply.
            if (info.targetFeedback.mFbid == currentTarget)
                menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, getString(R.string.menu_reply_cancel) + "@" + info.targetFeedback.mNick);
            else
                menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, getString(R.string.menu_reply) + "@" + info.targetFeedback.mNick);
            menu.add(Menu.NONE, android.R.id.button2, Menu.NONE, R.string.menu_copy);
            // "View all replies" is offered only for feedback with at least one reply.
            if(info.targetFeedback.mReplyCount>0)
                menu.add(Menu.NONE, android.R.id.button3, Menu.NONE, R.string.menu_view_all_reply);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        // Only menus built with FeedbackContextMenuInfo are handled here and always report true;
        // any other menu goes to the superclass.
        if (info instanceof FeedbackListItem.FeedbackContextMenuInfo) {
            FeedbackListItem.FeedbackContextMenuInfo menuInfo = (FeedbackListItem.FeedbackContextMenuInfo) info;
            switch (item.getItemId()) {
            case android.R.id.button1:
            	// The event object is a shared singleton, so targetFeedback is overwritten just
            	// before each post.
            	EventFeedbackClicked.sInstance.targetFeedback = menuInfo.targetFeedback;
                getEventBusClient().post(EventFeedbackClicked.sInstance);
                break;
            case android.R.id.button2:
                ClipboardHelper.copy(getActivity(), menuInfo.targetFeedback.mMsg);
                ToastHelper.showToastShort(getApplicationContext(),
                        getString(R.string.copy_msg_from, menuInfo.targetFeedback.mNick));
                break;
            case android.R.id.button3:
            	EventShowReplyDetails.sInstance.targetFeedback = menuInfo.targetFeedback;
                getEventBusClient().post(EventShowReplyDetails.sInstance);
                break;
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Arguments are required; obtainArgs or newInstance supplies them.
        Assure.checkNotNull(args);
        
        mAvid = args.getInt(BUNDLE_AVID);
        mRequestOrdered = args.getBoolean(BUNDLE_ORDEDED, false);
        
        // On a retained instance both objects survive, so only the first call creates them.
        if (mAdapter == null || mFeedbackLoaderLauncher == null) {
            mAdapter = new FeedbackListAdapter(getActivity(), mAvid, this);
            mAdapter.setMoreViewClickListener(mMoreViewClick);
            mFeedbackLoaderLauncher = new FeedbackListLoaderLauncher(this, mFeedbackLoaderLauncherListener, AppLoaderId.FEEDBACK_LIST_LOADER_ID, mAvid, mRequestOrdered);
        }
        
        // BOTH enables pulls at both ends; mOnRefreshListener decides which page to request.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefreshListView.setOnRefreshListener(mOnRefreshListener);

        // This sets only the end-of-list label; the start label is set after each successful load.
        ILoadingLayout loadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
        loadingLayout.setPullLabel(getString(R.string.load_next_page));

        mPullToRefreshListView.setAdapter(mAdapter);

        // The adapter is empty on first creation and after onDestroyView cleared it. In that case
        // the spinner is shown and page one is loaded with any earlier error cleared.
        if (mAdapter.isEmpty()) {
            mPullToRefreshListView.setRefreshing(true);
            tryLoadFirstPage(true);
        }
        // The tag is built from the avid and -1.
        mFbfragment = (FeedbackFragment) getFragmentManager().findFragmentByTag(FeedbackFragment.getTag(mAvid, -1));
    }

    @Override
    public void onResume() {
        super.onResume();

        getView().requestFocus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing and detaching the retained adapter means the next onActivityCreated finds it
        // empty and reloads page one.
        mAdapter.clear();
        mPullToRefreshListView.setAdapter(null);
    }

    /**
     * All three loaders optionally clear the launcher's error, then call tryLoadPage. The boolean
     * passed is true for the first and previous pages and false for the next page.
     */
    private final boolean tryLoadFirstPage(boolean clearError) {
        if (clearError) {
            mFeedbackLoaderLauncher.clearError();
        }

        return mFeedbackLoaderLauncher.tryLoadPage(1, true);
    }

    private final boolean tryLoadPreviousPage(boolean clearError) {
        if (clearError) {
            mFeedbackLoaderLauncher.clearError();
        }

        // The adapter decides which page lies beyond its start.
        return mFeedbackLoaderLauncher.tryLoadPage(mAdapter.getPageBeyondStart(), true);
    }

    private final boolean tryLoadNextPage(boolean clearError) {
        if (clearError) {
            mFeedbackLoaderLauncher.clearError();
        }

        // The adapter decides which page lies beyond its end.
        return mFeedbackLoaderLauncher.tryLoadPage(mAdapter.getPageBeyondEnd(), false);
    }


    private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            PullToRefreshBase.Mode mode = refreshView.getCurrentMode();
            
            switch (mode) {
            case PULL_FROM_START:
                tryLoadPreviousPage(true);
                break;
            case PULL_FROM_END:
                tryLoadNextPage(true);
                break;
            // Any other mode only logs a warning, and the refresh indicator is not stopped here.
            default:
                DebugLog.wfmt(TAG, "unknown pull mode: %s", mode.toString());
                break;
            }
        }
    };


    private FeedbackListLoaderLauncher.LauncherListener mFeedbackLoaderLauncherListener = 
    new FeedbackListLoaderLauncher.LauncherListener() {
		@Override
        public void notifyFailedToLoadeData(Context context,
                Loader<FeedbackListLoaderContext> loader,
                FeedbackListLoaderContext loaderContext) {
            // A failure only stops the refresh indicator; the list and the labels stay unchanged.
            mPullToRefreshListView.onRefreshComplete();
        }

		@Override
        public boolean onRetry(
                Context context,
                Loader<FeedbackListLoaderContext> loader,
                FeedbackListLoaderContext loaderContext, int tryCounter) {
            // Returns true on every call, whatever tryCounter is.
            return true;
        };

        @Override
        public void notifySucceededToLoadData(Context context,
                FeedbackListLoaderContext loaderContext) {
            Assure.checkNotNull(loaderContext);
            Assure.checkNotNull(loaderContext.mArgs);
            Assure.checkNotNull(loaderContext.mData);

            // A null or empty page is handled as a failure, passing a null loader: nothing is
            // added and only the indicator stops.
            if (loaderContext.mData.mList == null || loaderContext.mData.mList.isEmpty()) {
                notifyFailedToLoadeData(context, null, loaderContext);
                return;
            }

            // Hot items are added only with page one, only in unordered mode, and only when the
            // hot list is not empty.
            if (loaderContext.mPage == 1 && !isOrderedMode()
                    && !loaderContext.mData.mHotList.isEmpty()) {
                mAdapter.addHotItems(context, loaderContext.mData.mHotList);
            }


            // The adapter gets the page number, page size, the load direction flag and the ordered
            // flag to place the items.
            mAdapter.addItems(context, loaderContext.mData.mList, loaderContext.mPage, loaderContext.mPageSize,
                    loaderContext.mFromBeyondStart, isOrderedMode());

            mPullToRefreshListView.onRefreshComplete();

            // The start label follows the page just loaded. After page 1 it reads "load first
            // page"; after page 3 it reads "load previous page".
            ILoadingLayout loadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
            loadingLayout.setPullLabel(loaderContext.mPage <= 1 ?
                    context.getString(R.string.load_first_page) : context.getString(R.string.load_previous_page));
        }
    };

    /**
     * Hands out the same listener that the adapter uses for its "more" view.
     */
    public View.OnClickListener getReplyDetailsCallback() {
        return mMoreViewClick;
    }
    private View.OnClickListener mMoreViewClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A view tagged with a BiliFeedback opens that feedback's reply details; any other
            // view posts the generic more-view event.
            if (v.getTag() instanceof BiliFeedback) {
            	EventShowReplyDetails.sInstance.targetFeedback = (BiliFeedback) v.getTag();
                getEventBusClient().post(EventShowReplyDetails.sInstance);
                return;
            }
            getEventBusClient().post(EventMoreViewClicked.sInstance);
        }
    };

    /**
     * Both values are read back in onActivityCreated.
     */
    public static Bundle obtainArgs(int avid, boolean ordered) {
        Bundle args = new Bundle();  
        args.putInt(BUNDLE_AVID, avid);
        args.putBoolean(BUNDLE_ORDEDED, ordered);

        return args;
    }

    protected boolean isOrderedMode() {
        return mRequestOrdered;
    }
    /**
     * Defaults to unordered mode.
     */
    public static FeedbackListFragment newInstance(int avid) {
        return newInstance(avid, false);
    }

    public static FeedbackListFragment newInstance(int avid, boolean ordered) {
        FeedbackListFragment f= new FeedbackListFragment();
        f.setArguments(obtainArgs(avid, ordered));

        return f;
    }

    /**
     * The factory captures avid and ignores the args passed to newInstance. getTag returns the
     * same class TAG for every avid.
     */
    public static AppPagerFragmentFactory getPagerFragmentFactory(final int avid) {
        return new AppPagerFragmentFactory() {

			@Override
            public String getTag(Context context) {
                return TAG;
            }

			@Override
            public String getPageTitle(Context context) {
                return context.getString(R.string.feedback);
            }

			@Override
            public Fragment newInstance(Context context, Bundle args) {
                return FeedbackListFragment.newInstance(avid);
            }
        };
    }

    /**
     * A private singleton posted only through notifyFeedbackChanged.
     */
    private static class EventFeedbackChanged {
        public static final EventFeedbackChanged sInstance = new EventFeedbackChanged();
    }

    public static class EventMoreViewClicked {
        static final EventMoreViewClicked sInstance = new EventMoreViewClicked();
    }
    
    /**
     * Each event class is a singleton whose field is reassigned before every post, so a subscriber
     * should read targetFeedback while handling the event.
     */
    public static class EventShowReplyDetails {
        static final EventShowReplyDetails sInstance = new EventShowReplyDetails();
        public BiliFeedback targetFeedback;
    }
    
    public static class EventFeedbackClicked{
        static final EventFeedbackClicked sInstance = new EventFeedbackClicked();
        public BiliFeedback targetFeedback;
    }
    public static void notifyFeedbackChanged(EventBusClient eventBusClient) {
        eventBusClient.post(EventFeedbackChanged.sInstance);
    }

    /**
     * Called through the Otto bus. It returns early once the fragment is detached from its
     * activity, otherwise it reloads page one with errors cleared. Any exception from the
     * analytics call is swallowed so the reload is unaffected.
     */
    @Subscribe
    public void onFeedbackSent(FeedbackFragment.EventFeedbackSent event) {
        if (getActivity() == null) {
            return;
        }
        tryLoadFirstPage(true);

    	try {	
    		UMeng.feedEvent_Feedback_send(getActivity(), "outside");
    	} catch (Exception e) {
    	}
    }

    /**
     * Each call creates a new helper bound to the current activity.
     */
    @Deprecated
    public PreferencesHelper getActivityPrefencesHelper() {
        return new PreferencesHelper(getActivity());
    }

    @Deprecated
    public static final class PreferencesHelper extends SharedPreferencesHelper {
        /**
         * The preference key is derived from TAG, while the preferences name passed to the
         * superclass is TAG_LONG.
         */
        private static final String PREF_AUTO_SAVED_FEEDBACK = TAG + "_auto_saved_feedback";

        public PreferencesHelper(Context context) {
            super(context, TAG_LONG);
        }

        public String getAutoSavedFeedback() {
            // Returns an empty string when nothing has been saved.
            return optString(PREF_AUTO_SAVED_FEEDBACK, "");
        }

        public void setAutoSavedFeedback(String autosavedfb) {
            setString(PREF_AUTO_SAVED_FEEDBACK, autosavedfb);
        }
    }
}
