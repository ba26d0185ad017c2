/*
 * Shows keyword search results as a video list, with a filter bar of sort-order and category radio
 * buttons above it. onBuildListView puts the bar into the list's container and adds a blank list
 * header of the bar's measured height, so the first rows start below the bar. Picking a filter
 * stores the new value in the fragment arguments and resets the loader launcher.
 * onCreateLoaderLauncher then reads those arguments back, appends "@category" to the keyword and
 * builds a SearchListLoaderLauncher. Scrolling up slides the bar out of view; scrolling down
 * slides it back.
 */
package tv.danmaku.bili.activities.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliApi.SearchOrder;
import tv.danmaku.bili.api.category.CategoryManager;
import tv.danmaku.bili.api.category.CategoryMeta;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo.ShowMode;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher.LauncherListener;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.ObservableListView;
import tv.danmaku.bili.widget.ObservableListView.ScrollState;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class SearchListFragment extends VideoListFragment {
	private static final boolean ENABLE_VERBOSE = false;
	
	/**
	 * Argument keys; the arguments bundle is where the keyword and filters live, so every rebuilt
	 * launcher sees the latest choice.
	 */
	private static final String BUNDLE_KEYWORD = "keyword";
	private static final String BUNDLE_SEARCH_ORDER = "search_order";
	private static final String BUNDLE_SEARCH_CATEGORY = "search_category";
	
	/**
	 * Holds DEFAULT only until onCreateLoaderLauncher reads the order from the arguments.
	 */
	public SearchOrder mSearchOrder = SearchOrder.DEFAULT;
	/**
	 * Null or empty means all categories, and then no "@" suffix is added to the keyword.
	 */
	private String mCategoryName;
	
	private View mFilterView;
	private View mPlaceHolder;

	/**
	 * Set from the order in onCreateLoaderLauncher; an order with no SearchOrderMeta entry keeps
	 * the previous value.
	 */
	private ShowMode mShowMode = ShowMode.PLAYED;
	
	@Override
	protected void onBuildListView(AbsListViewBuilder builder) {
		final LayoutInflater inflater = builder.getLayoutInflater();
		final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.bili_fragment_search_result_list_view, null);
		
		mFilterView = createFilterView(inflater, container);
		
		// Measuring with UNSPECIFIED gives the bar's natural height before any layout pass, when
		// getHeight would still be zero.
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mFilterView.measure(spec, spec);
		int height = mFilterView.getMeasuredHeight();
		container.addView(mFilterView);
		
		// placeholder...
		mPlaceHolder = new View(container.getContext());
		// The header reserves exactly the bar's height, so it must be measured before this line.
		mPlaceHolder.setMinimumHeight(height);
		builder.setHeaderView(mPlaceHolder);
		builder.inflateView(container);
		builder.useFooterLoadingView();
	}

	private View createFilterView(LayoutInflater inflater, ViewGroup container) {
		View filterView = inflater.inflate(R.layout.bili_app_search_filter, container, false);
		final RadioGroup orderGroup = (RadioGroup) filterView.findViewById(R.id.filter1);
		final RadioGroup categoryGroup = (RadioGroup) filterView.findViewById(R.id.filter2);
		
		// 排序筛选
		{
			SearchOrderSpinnerItem[] searchOrderList = SearchOrderSpinnerItem.getSearchOrderList();
			for (SearchOrderSpinnerItem item : searchOrderList) {
				RadioButton button = newRadioButton(filterView.getContext());
				button.setText(item.mItemTextId);
				// The enum ordinal doubles as the view id so the listener can map the checked id
				// back to a SearchOrder.
				button.setId(item.mSearchOrder.ordinal());
				orderGroup.addView(button);
			}
			// The default is checked before the listener is attached, so this initial selection
			// does not trigger a reload.
			orderGroup.check(SearchOrder.DEFAULT.ordinal());
			orderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Reselecting the current order does nothing.
					if (mSearchOrder.ordinal() != checkedId) {
						SearchOrder[] values = SearchOrder.values();
						for (SearchOrder item : values) {
							if (item.ordinal() == checkedId) {
								mSearchOrder = item;
								getArguments().putString(BUNDLE_SEARCH_ORDER,
										mSearchOrder.name());
								// The new order reaches the loader only through the arguments that
								// onCreateLoaderLauncher reads, so the put above must come first.
								SearchListFragment.super.resetVideoListLoaderLauncher();

								UMeng.feedEvent_SearchOrder(group.getContext(),
										mSearchOrder.name());
								break;
							}
						}
					}
				}
			});
		}
		
		// 分区筛选
		CategoryMeta rootMeta = CategoryManager.getRootCategoryMeta(getApplicationContext());
		{
			RadioButton button = newRadioButton(filterView.getContext());
			button.setText("全部");
			// A platform id is used for "All" because every other button here takes a category tid
			// as its id.
			button.setId(android.R.id.button1); // 使用系统预置的 id 表示“全部”
			categoryGroup.addView(button);
			
			ArrayList<CategoryMeta> childrenArray = rootMeta.getChildrenArray();
			for (CategoryMeta childMeta : childrenArray) {
				// 只添加想要的全局搜索的分区
				if (childMeta.mTid != CategoryManager.T1_LIVE) {
					button = newRadioButton(filterView.getContext());
					button.setText(childMeta.mNameString);
					// The tid is the id so the listener can turn it back into a name with
					// getMetaNameByTid.
					button.setId(childMeta.mTid);
					categoryGroup.addView(button);
				}
			}
			// As with the order group, the default is checked before the listener exists, so
			// nothing reloads here.
			categoryGroup.check(android.R.id.button1); // 默认为全部
			categoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					boolean modified = false;
					// Choosing "All" always counts as a change, even when no category was set.
					if (checkedId == android.R.id.button1) {
						// 全部
						mCategoryName = null;
						modified = true;
					} else {
						String categoryName = CategoryManager.getMetaNameByTid(getApplicationContext(), checkedId);
						if (!categoryName.equals(mCategoryName)) {
							mCategoryName = categoryName;
							modified = true;
						}
					}
					if (modified) {
						// Storing null here makes the next onCreateLoaderLauncher read no category
						// and search without a suffix.
						getArguments().putString(BUNDLE_SEARCH_CATEGORY, mCategoryName);
						SearchListFragment.super.resetVideoListLoaderLauncher();
						
						UMeng.feedEvent_SearchCategory(group.getContext(),
								mCategoryName);
					}
				}
			});
		}
		return filterView;
	}

	private RadioButton newRadioButton(Context context) {
		// Built without a style, with the check mark removed, so only the background selector and
		// text color show the checked state.
		RadioButton button = new RadioButton(context, null, 0);
		button.setButtonDrawable(null);
		button.setBackgroundResource(R.drawable.bili_filter_item_bg_selector);
		button.setFocusable(true);
		button.setClickable(true);
		button.setTextColor(context.getResources().getColorStateList(R.color.bili_filter_item_text_color));
		return button;
	}
	
	@Override
	protected boolean isHeaderFocusable() {
		// The header is only the blank spacer under the filter bar, so it takes no focus.
		return false;
	};
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		final ObservableListView.OnScrollCallbacks callbacks = new ObservableListView.OnScrollCallbacks() {

			@Override
			public void onDownMotionEvent() {
			}

			@Override
			public void onUpOrCancelMotionEvent(ScrollState scrollState) {
				// Hiding slides the bar up by its own height, then sets it GONE in onAnimationEnd;
				// without that the bar would return to its place once the animation ends.
				if (scrollState == ScrollState.UP) {
					// The isShown checks stop a second animation starting while the bar is already
					// in the target state.
					if (mFilterView.isShown()) {
						TranslateAnimation a = new TranslateAnimation(0, 0, 0, -mFilterView.getHeight());
						a.setDuration(200);
						a.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mFilterView.setVisibility(View.GONE);
							}
						});
						mFilterView.startAnimation(a);
					}
				} else if (scrollState == ScrollState.DOWN) {
					if (!mFilterView.isShown()) {
						TranslateAnimation a = new TranslateAnimation(0, 0, -mFilterView.getHeight(), 0);
						
						a.setDuration(200);
						a.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								// The bar is made visible at the start so the slide down from
								// above can be seen.
								mFilterView.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
						mFilterView.startAnimation(a);
					}
				}
			}

			@Override
			public void onScrollChanged(int scrollY, int firstVisibleItem, boolean firstScroll, boolean dragging) {
			}
			
		};
		
		((ObservableListView) getListView()).setScrollViewCallbacks(callbacks);
	}
	
	@Override
	protected VideoListLoaderLauncher onCreateLoaderLauncher(Bundle savedInstanceState, LauncherListener listener, int loaderId) {
		Bundle bundle = getArguments();
		// The arguments must be set, as newInstance does; the keyword and filters are read only
		// from them.
		Assure.checkNotNull(bundle);
		
		String keyword = bundle.getString(BUNDLE_KEYWORD);
		// DEFAULT is passed as the fallback when no order string is stored.
		mSearchOrder = SearchOrder.getValueOf(bundle.getString(BUNDLE_SEARCH_ORDER), SearchOrder.DEFAULT);
		mCategoryName = bundle.getString(BUNDLE_SEARCH_CATEGORY);
		// For example PUBDATE gives PUB_DATE and SCORES gives REVIEW.
		mShowMode = SearchOrderMeta.getShowMode(mSearchOrder, mShowMode);

		if (!TextUtils.isEmpty(mCategoryName)) {
			// For example keyword "foo" with category "bar" is searched as "foo@bar".
			keyword += "@" + mCategoryName;
		}
		
		return new SearchListLoaderLauncher(this, new LauncherListenerWrapper(listener, keyword), loaderId, keyword, mSearchOrder);
	}
	
	/**
	 * Forwards all three callbacks to the wrapped listener and adds only the no-result event.
	 */
	class LauncherListenerWrapper implements LauncherListener {
		LauncherListener listener;
		String keyword;
		
		LauncherListenerWrapper(LauncherListener listener, String keyword) {
			this.listener = listener;
			this.keyword = keyword;
		}

		@Override
		public void notifyFailedToLoadeData(Context context, Loader<VideoListLoaderContext> loader, VideoListLoaderContext loaderContext) {
			listener.notifyFailedToLoadeData(context, loader, loaderContext);
			// mCategoryName is read when the failure arrives, not when the wrapper was built.
			if (loaderContext != null && !loaderContext.isValidResult()
					&& TextUtils.isEmpty(mCategoryName)) {
				// 仅在未进行分区筛选时上报无结果事件
				UMeng.feedEvent_SearchNoResult(context, keyword);
			}
		}

		@Override
		public void notifySucceededToLoadData(Context context, VideoListLoaderContext loaderContext) {
			listener.notifySucceededToLoadData(context, loaderContext);
		}

		@Override
		public boolean onRetry(Context context, Loader<VideoListLoaderContext> loader, VideoListLoaderContext loaderContext, int tryCounter) {
			return listener.onRetry(context, loader, loaderContext, tryCounter);
		}
		
	}

	@Override
	protected ShowMode getItemShowMode() {
		return mShowMode;
	}

	@Override
	public boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}
	
	/**
	 * No category key is written, so a new fragment searches all categories.
	 */
	public static Bundle obtainArgs(String keyword, SearchOrder searchOrder) {
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEYWORD, keyword);
		args.putString(BUNDLE_SEARCH_ORDER, searchOrder.getText());
		return args;
	}
	
	public static SearchListFragment newInstance(String keyword, SearchOrder searchOrder) {
		SearchListFragment fragment = new SearchListFragment();
		fragment.setArguments(obtainArgs(keyword, searchOrder));
		return fragment;
	}
}
