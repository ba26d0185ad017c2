/*
 * Shows one feedback entry as a header above a paged, pull-to-refresh list of its replies, and
 * lets the user pick a reply to answer or long-press one to copy its text. onCreate reads the
 * video id and target feedback from the arguments and finds or adds a companion FeedbackFragment
 * under a tag built from both ids. onActivityCreated builds the adapter and loader launcher once
 * and loads page 1 when the list is empty. Load results pass through the launcher listener into
 * the adapter, where page 1 replaces the items and later pages append. Replies sent elsewhere
 * arrive as bus events, and back presses are handed to the companion fragment.
 */
package tv.danmaku.bili.fragments.feedback;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import tv.danmaku.android.ClipboardHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliFeedback;
import tv.danmaku.bili.app.AppLoaderId;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.PublishTimeFormat;
import tv.danmaku.bili.widget.fragments.AppFragment;
import tv.danmaku.bili.widget.view.BLRatingView;

public class FeedbackDetailsFragment extends AppFragment {
	private int mAvid;
	private long mFbid;
	private BiliFeedback mTargetFb;
	
	private PullToRefreshListView mPullToRefreshListView;
	
	private FeedbackReplyListAdapter mAdapter;
	private FeedbackListLoaderLauncher mFeedbackLoaderLauncher;
	/**
	 * Set only by a successful, non-empty load; it gates paging in mOnLastItemVisible.
	 */
	boolean mHasMorePage;

	/**
	 * Companion fragment that receives the reply target on item click and handles back presses.
	 */
	private FeedbackFragment mFeedback;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.bili_app_feedback_detail_list, container, false);
		
		mPullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_list);
		
		return root;
	}

	/**
	 * Scrolling to the end requests the next page only when the last good load reported more,
	 * clearing any earlier launcher error first.
	 */
	PullToRefreshBase.OnLastItemVisibleListener mOnLastItemVisible = new PullToRefreshBase.OnLastItemVisibleListener() {
	    @Override
		public void onLastItemVisible() {
	        if (mHasMorePage) {
				tryLoadNextPage(true);
			}
	    }
	};
	
	AdapterView.OnItemLongClickListener mOnItemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			BiliFeedback data = (BiliFeedback) parent.getItemAtPosition(position);
			ClipboardHelper.copy(getActivity(), data.mMsg);
			ToastHelper.showToastShort(getApplicationContext(), getString(R.string.copy_msg_from, data.mNick));
			return true;
		}
	};
	
	AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BiliFeedback data = (BiliFeedback) parent.getItemAtPosition(position);
			mFeedback.setTargetFeedback(data);
		}
	};
	
	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		ListView listView = mPullToRefreshListView.getRefreshableView();
		
		View header = getLayoutInflater(savedInstanceState).inflate(R.layout.bili_app_feedback_detail_header, listView, false);
		// The header carries mTargetFb as its item data but is not selectable, so tapping it does
		// not reach mOnItemClick. Rows after it are shifted by one position, which
		// getItemAtPosition accounts for.
		listView.addHeaderView(header, mTargetFb, false);

		listView.setOnItemClickListener(mOnItemClick);
		listView.setOnItemLongClickListener(mOnItemLongClick);
		
		
		TextView nick = (TextView) header.findViewById(R.id.nick);
		TextView message = (TextView) header.findViewById(R.id.message);
		TextView pubtime = (TextView) header.findViewById(R.id.pub_time);
		ImageView image = (ImageView) header.findViewById(R.id.avatar);
		BLRatingView rating = (BLRatingView) header.findViewById(R.id.rating);
		
		// mTargetFb is already set here because onCreate runs before the view is created.
		message.setText(mTargetFb.mMsg);
		pubtime.setText(PublishTimeFormat.format(mTargetFb.mPubTimeMs));
		nick.setText(mTargetFb.mNick);

		rating.setFloor(mTargetFb.mFloor);
		rating.setRatingCount(mTargetFb.mRating);

		ImageLoader.getInstance().displayImage(mTargetFb.mFace, image,
				DefaultDisplayImageOptions.getDefaultOptions_Avatar());
	}

	public boolean onBackPressed() {
		return mFeedback.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		// The arguments must come from newInstance; a missing target feedback fails on the next
		// line when its id is read.
		mAvid = args.getInt(BUNDLE_AVID);
		mTargetFb = (BiliFeedback) args.getParcelable(BUNDLE_TARGETFB);
		mFbid = mTargetFb.mFbid;

		// init feedback fragment
        final String fbTag = FeedbackFragment.getTag(mAvid, mFbid);
		// Looking the companion up by tag first reuses one that is already attached instead of
		// adding a duplicate for the same ids.
		mFeedback = (FeedbackFragment) getFragmentManager().findFragmentByTag(fbTag);
		if (mFeedback == null) {
			mFeedback = FeedbackFragment.newInstance(mAvid, mFbid);
			mFeedback.setTargetFragment(this, 0);
            getFragmentManager().beginTransaction().add(mFeedback, fbTag).commit();
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
		// The fragment is retained, so the adapter and launcher outlive view recreation and are
		// built only once; the new list is rebound to them below.
		if (mAdapter == null || mFeedbackLoaderLauncher == null) {
			mAdapter = new FeedbackReplyListAdapter();
			mFeedbackLoaderLauncher = new FeedbackListLoaderLauncher(this,
			        mFeedbackLoaderLauncherListener,
			        AppLoaderId.FEEDBACK_LIST_LOADER_ID,
			        mAvid, mFbid);
		}

		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnLastItemVisibleListener(mOnLastItemVisible);
		mPullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// take focus once scrolling starts
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (!mPullToRefreshListView.hasFocus()) {
						mPullToRefreshListView.requestFocus();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
        mPullToRefreshListView.setOnRefreshListener(mOnRefreshListener);
        mPullToRefreshListView.setAdapter(mAdapter);
		
		// Page 1 loads only for an empty adapter, so items kept in a retained adapter are shown
		// again without a reload.
		if (mAdapter.isEmpty()) {
			tryLoadFirstPage(true);
		}
    }

	@Subscribe
	public void onFeedbackSent(FeedbackFragment.EventFeedbackSent event) {
		// A sent item is appended when it answers the root feedback or any reply already in the
		// adapter; a failing analytics call is ignored.
		if (event.targetFbid == mFbid || mAdapter.contains(event.targetFbid)) {
			mAdapter.addItem(event.sent);
            try {
                UMeng.feedEvent_Feedback_send(getActivity(), "inside");
            } catch (Exception e) {
            }
        }
	}
	
	private final boolean tryLoadFirstPage(boolean clearError) {
		if (clearError) {
			mFeedbackLoaderLauncher.clearError();
        }
		// Requests page 1 with true as the second argument, while paging passes false.
		return mFeedbackLoaderLauncher.tryLoadPage(1, true);
    }
	
	private final boolean tryLoadNextPage(boolean clearError) {
		if (clearError) {
			mFeedbackLoaderLauncher.clearError();
        }
		// Asks for the page after the launcher's current one; for example, if getPageToLoad()
		// returns 2, page 3 is requested.
		return mFeedbackLoaderLauncher.tryLoadPage(mFeedbackLoaderLauncher.getPageToLoad() + 1, false);
    }
	
	private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			FeedbackDetailsFragment.this.tryLoadFirstPage(true);
		}
	};
	
	private FeedbackListLoaderLauncher.LauncherListener mFeedbackLoaderLauncherListener = new FeedbackListLoaderLauncher.LauncherListener() {
		@Override
		public void notifyFailedToLoadeData(Context context, Loader<FeedbackListLoaderContext> loader, FeedbackListLoaderContext loaderContext) {
			// A failure only stops the refresh indicator; items and mHasMorePage keep their
			// values.
			mPullToRefreshListView.onRefreshComplete();
		}
		
		@Override
		public void notifySucceededToLoadData(Context context, FeedbackListLoaderContext loaderContext) {
			Assure.checkNotNull(loaderContext);
			Assure.checkNotNull(loaderContext.mArgs);
			Assure.checkNotNull(loaderContext.mData);
			// A null or empty list is treated as a failure, so a refresh that returns nothing
			// leaves the old items and the old mHasMorePage in place.
			if (loaderContext.mData.mList != null && !loaderContext.mData.mList.isEmpty()) {
				mHasMorePage = loaderContext.mHasMorePage;
				if (loaderContext.mPage == 1) {
					mAdapter.setItems(loaderContext.mData.mList);
					// Only a page-1 load stops the pull-to-refresh indicator; appended pages leave
					// it alone.
					mPullToRefreshListView.onRefreshComplete();
				} else {//load more
					mAdapter.addItems(loaderContext.mData.mList);
				}
			} else {
				notifyFailedToLoadeData(context, null, loaderContext);
			}
		}
		
		@Override
		public boolean onRetry(Context context, Loader<FeedbackListLoaderContext> loader, FeedbackListLoaderContext loaderContext, final int tryCounter) {
			// Retries are never refused, whatever tryCounter reaches.
			return true;//retry forever
		}
	};
	
	private static final String BUNDLE_AVID = "avid";
	private static final String BUNDLE_TARGETFB = "target";
	
	public static FeedbackDetailsFragment newInstance(int avid, BiliFeedback target) {
		final Bundle args = new Bundle();
		args.putInt(BUNDLE_AVID, avid);
		args.putParcelable(BUNDLE_TARGETFB, target);
		final FeedbackDetailsFragment fragment = new FeedbackDetailsFragment();
		fragment.setArguments(args);
		// Retaining the instance keeps mTargetFb, the adapter and the loaded pages across
		// configuration changes.
		fragment.setRetainInstance(true);
		return fragment;
	}
}
