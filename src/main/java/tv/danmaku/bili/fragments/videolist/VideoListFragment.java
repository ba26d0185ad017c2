/*
 * The abstract fragment shows a paged list of videos: a subclass supplies the loader launcher, and
 * the launcher's listener adds each loaded page to the adapter as an optional title separator
 * followed by one video item per entry. Scrolling to within ten rows of the end, or tapping the
 * loading footer after a failure, asks the launcher for the next page. The item last opened is
 * remembered so that a video-played broadcast can be passed on to it. The column count comes from
 * a resource integer and is applied again on a configuration change, keeping the first visible
 * logical item in view. Long presses come either from list rows or from single cells inside
 * multi-column rows.
 */
package tv.danmaku.bili.fragments.videolist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.etsy.android.grid.StaggeredGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.VerboseConfig;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.broadcast.VideoPlayed;
import tv.danmaku.bili.image2.ImageLoaderHelper;
import tv.danmaku.bili.widget.ListLoadingViewHolder;
import tv.danmaku.bili.widget.fragments.AppListFragment;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public abstract class VideoListFragment extends AppListFragment implements VerboseConfig {
	
	// 预抓取下一页的Item数量。当获取到的最后一条Item与当前游标的最后一条Item的差值小于PREFETCH_BEFORE_LAST_ITEM时，进行下一页的抓取
	private static final int PREFETCH_BEFORE_LAST_ITEM = 10;
	
	public static final String BUNDLE_VIDEO_LIST = "video_list";
	
	/**
	 * Size of the loader id block a caller must reserve for each fragment through
	 * setReservedLoaderIdRange.
	 */
	private static final int RESERVED_LOADER_ID_COUNT = 100;
	
	private static final int VIDEO_LIST_LOADER_ID = 1;
	
	private int mReservedLoaderIdBegin;
	
	private VideoListAdapter mAdapter;
	
	/**
	 * Starts at 1 and is replaced by the resource value on each onUpdateColumnCount.
	 */
	private int mGridPerRow = 1;
	
	private VideoListLoaderLauncher mVideoListLoaderLauncher;
	
	private BroadcastReceiver mBroadcastReceiver_VideoPlayed;
	
	/**
	 * Set on each item click and read by the video-played receiver. It stays null until the first
	 * click.
	 */
	private VideoListItem mLastIntentItem;

	/**
	 * Only begin is stored, and the launcher's loader id becomes begin + 1. The second check needs
	 * room for the whole block: begin 200 requires end of at least 300. It must run before
	 * onActivityCreated creates the launcher, or the id is taken from the default begin of 0.
	 */
	public final void setReservedLoaderIdRange(int begin, int end) {
		Assure.checkTrue(begin <= end);
		Assure.checkTrue((begin + getReservedLoaderIdCount()) <= end);
		
		this.mReservedLoaderIdBegin = begin;
	}
	
	public static int getReservedLoaderIdCount() {
		return RESERVED_LOADER_ID_COUNT;
	}
	
	protected abstract VideoListLoaderLauncher onCreateLoaderLauncher(
			Bundle args, VideoListLoaderLauncher.LauncherListener launcherListener, int loaderId);
	
	/**
	 * The default implementation ignores the passed context and resource and uses getActivity()
	 * with the plain video item layout. Overrides may use the parameters instead.
	 */
	protected VideoListAdapter onCreateListAdapter(
			Context context, int resource, VideoListFragment videoListFragment) {
		return new VideoListAdapter(
				getActivity(), R.layout.bili_app_video_list_item_video, this);
	}
	
	/**
	 * Show mode given to each loaded video without special data. Videos with special data always
	 * get SPECIAL.
	 */
	protected VideoListItemVideo.ShowMode getItemShowMode() {
		return VideoListItemVideo.ShowMode.PLAYED;
	}
	
	@Override
	protected void onBuildListView(AbsListViewBuilder builder) {
		super.onBuildListView(builder);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 第一次启动则注册全局的广播播放监听器
		if (null == this.mBroadcastReceiver_VideoPlayed) {
			// The receiver is built only when the field is null. onDestroyView unregisters it and
			// clears the field, so a recreated view registers a fresh one.
			this.mBroadcastReceiver_VideoPlayed = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					BiliVideoData videoData = VideoPlayed.obtainData(intent);
					if (null == videoData) {
						return;
					}
					
					// A broadcast that arrives before any item has been opened is dropped.
					// Otherwise the played avid goes to the last opened item, which decides what
					// to do with it.
					if (null == VideoListFragment.this.mLastIntentItem) {
						return;
					}
					
					VideoListFragment.this.mLastIntentItem.notifyVideoPlayed(context, videoData.mAvid);
				}
			};

			VideoPlayed.registerReceiver(getActivity(), this.mBroadcastReceiver_VideoPlayed);
		}
		
		// The old adapter is detached before the new one is built, so the list never shows an
		// adapter that is being replaced.
		setListAdapter(null);
		this.mAdapter = onCreateListAdapter(
				getActivity(), R.layout.bili_app_video_list_item_video, this);
		// mAdapter must be set before the launcher reset and the column update below, because both
		// of them use it.
		setListAdapter(this.mAdapter);
		
		// 启动首页数据加载器
		resetVideoListLoaderLauncher();

		// 初始化网格
		onUpdateColumnCount();
		
		// 支持列表内容点击
		AbsListView absListView = getListView();
		if (absListView instanceof ListView) {
			ListView listView = (ListView)absListView;
			listView.setItemsCanFocus(true);
		}
		
		// 通过 OnScrollListener 的方式监听是否已经到达了最后一项，进而进行获取
		absListView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
				
				// Worked example: with firstVisibleItem 20, visibleItemCount 8 and totalItemCount
				// 37, 20 + 8 + 10 = 38 >= 37, so a load is requested. This fires on every scroll
				// callback near the bottom, and the launcher's tryLoadNextPage decides whether
				// anything actually starts.
				boolean nearBottom = ((firstVisibleItem + visibleItemCount + PREFETCH_BEFORE_LAST_ITEM) >= totalItemCount);
				if (nearBottom) {
					tryLoadNextPage(false);
				}
			}
		});
	}
	
	// 此函数系列用情况下为了重启Loader
	protected void resetVideoListLoaderLauncher() {
		// Used whenever the list must start over: it clears the items, closes any previous
		// launcher, builds a new one with null args, and requests the first page only if that
		// launcher is idle and reports more pages.
		this.mAdapter.clear();
		
		if (null != this.mVideoListLoaderLauncher) {
			this.mVideoListLoaderLauncher.close();
		}

		this.mVideoListLoaderLauncher = onCreateLoaderLauncher(null, 
				this.mVideoListLoaderLauncherListener, this.mReservedLoaderIdBegin + VIDEO_LIST_LOADER_ID);
		if (!this.mVideoListLoaderLauncher.isBusy() && this.mVideoListLoaderLauncher.hasMorePage()) {
			getLoadingViewHolder().setLoading();
			
			this.mVideoListLoaderLauncher.startLoadNextPage();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		Context context = getActivity();
		// The field is cleared so the next onActivityCreated registers again rather than reusing
		// an unregistered receiver.
		if (null != context && null != this.mBroadcastReceiver_VideoPlayed) {
			context.unregisterReceiver(this.mBroadcastReceiver_VideoPlayed);
			this.mBroadcastReceiver_VideoPlayed = null;
		}
		
		// Only the list's adapter is detached. mAdapter keeps its reference.
		setListAdapter(null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ImageLoaderHelper.onFragmentPause();
	}
	
	@Override
	public boolean getEnableVerbose() {
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		{ // 记下执行配置更改前的第一个item
			AbsListView absListView = getListView();
			
			int headerViewCount = 0;
			if (absListView instanceof ListView) {
				ListView listView = (ListView)absListView;
				headerViewCount = listView.getHeaderViewsCount();
			}
			
			// Header rows are removed before mapping. With one header and first visible position
			// 5, rowPos is 4, and the adapter turns that into a logical position that survives the
			// change in column count.
			int rowPos = absListView.getFirstVisiblePosition() - headerViewCount;
			
			int logicPos = this.mAdapter.getLogicPositionByRowPosition(rowPos);
			
			// 更新列数
			onUpdateColumnCount();

			// After the regrouping, the same logical position is mapped back to the row that now
			// holds it.
			rowPos = this.mAdapter.getRowPositionByLogicPosition(logicPos);
			
			// The mapped row can lie past the regrouped list's end; the scroll position is then
			// left unchanged. setSelection counts the headers too.
			if (rowPos < this.mAdapter.getCount()) {
				absListView.setSelection(rowPos + headerViewCount);
			}
		}
	}
	
	/**
	 * The count is read from a resource, so configuration-specific resources can give different
	 * values in different configurations. It is pushed to the adapter, and also to a
	 * StaggeredGridView when one is used. A plain ListView only sees the adapter change.
	 */
	protected void onUpdateColumnCount() {
		this.mGridPerRow = getResources().getInteger(R.integer.config_video_list_grid_per_row);
		this.mAdapter.setGridPerRow(this.mGridPerRow);
		
		AbsListView absListView = getListView();
		if (absListView instanceof StaggeredGridView) {
			StaggeredGridView staggeredGridView = (StaggeredGridView)absListView;
			staggeredGridView.setColumnCount(this.mGridPerRow);
		}
	}

	@Override
	public final void onAbsListItemClick(AbsListView l, View v, int position, long id) {
		// getItemAtPosition counts header rows, so the raw position is passed through unchanged. A
		// null entry is ignored.
		VideoListItem videoItem = (VideoListItem)getListView().getItemAtPosition(position);
		if (null != videoItem) {
			onVideoListItemClick(videoItem);
		}
	}
	
	/**
	 * The item is recorded before it is launched, so that a video-played broadcast coming back
	 * later reaches this item.
	 */
	public final void onVideoListItemClick(VideoListItem videoItem) {
		this.mLastIntentItem = videoItem;
		videoItem.intentTo(getActivity());
	}
	
	public final VideoListAdapter getAdapter() {
		return this.mAdapter;
	}
	
	/**
	 * Bridges launcher results to the adapter and the loading footer.
	 */
	private VideoListLoaderLauncher.LauncherListener mVideoListLoaderLauncherListener = new VideoListLoaderLauncher.LauncherListener() {
		@Override
		public void notifyFailedToLoadeData(Context context, Loader<VideoListLoaderContext> loader, VideoListLoaderContext dataContext) {
			ListLoadingViewHolder loadingViewHolder = getLoadingViewHolder();
			
			// A null context or a context that still has more pages counts as a real failure.
			// Otherwise the end of data was reached. In both cases the footer becomes clickable so
			// the user can retry.
			if (null == dataContext || dataContext.mHasMorePage) {
				loadingViewHolder.setFailed_withReason();
			} else {
				// 已经没有更多数据
				loadingViewHolder.setNoMoreData();
			}
			
			View loadingView = loadingViewHolder.getView();
			loadingView.setClickable(true);
			loadingView.setOnClickListener(mOnLoadingViewClickListener);
		}
		
		// Answers true whatever tryCounter is.
		@Override
		public boolean onRetry(Context context, Loader<VideoListLoaderContext> loader, VideoListLoaderContext dataContext, int tryCounter) {
			// 客户端网络重试
			return true;
		}
		
		@Override
		public void notifySucceededToLoadData(Context context, VideoListLoaderContext dataContext) {
			// A successful page must carry its args and data. The Assure checks enforce this
			// before anything is added.
			Assure.checkNotNull(dataContext);
			Assure.checkNotNull(dataContext.mArgs);
			Assure.checkNotNull(dataContext.mData);
			
			VideoListAdapter adapter = getAdapter();
			
			if (null != adapter) {
				BiliVideoDataList data = dataContext.mData;

				if (!TextUtils.isEmpty(dataContext.mPageTitle)) {
					mAdapter.addGroup(new VideoListItemSeparator(dataContext.mPageTitle));
				}

				// Logical positions continue from the adapter count taken after any separator was
				// added. With a count of 21 and three videos, the videos get 21, 22 and 23.
				int iNextItemGlobalLogicPosition = mAdapter.getCount();
				
				for (BiliVideoData video : data.mList) {
					VideoListItemVideo item;
					
					if (null != video.mSpecialData) {
						item = new VideoListItemVideo(adapter.getWeakAdapter(), iNextItemGlobalLogicPosition, video, VideoListItemVideo.ShowMode.SPECIAL);
						
					} else {
						item = new VideoListItemVideo(adapter.getWeakAdapter(), iNextItemGlobalLogicPosition, video, getItemShowMode());
					}

					mAdapter.add(item);
					
					++iNextItemGlobalLogicPosition;
				}
				
				// 生成新数据后必须刷新列表
				if (!data.mList.isEmpty()) {
					mAdapter.notifyDataSetChanged();
				}
				
				// On the last page the footer switches to "no more data". Otherwise it is left as
				// the load set it.
				if (!dataContext.hasMorePage()) {
					getLoadingViewHolder().setNoMoreData();
				}
			}
		}
	};
	
	/**
	 * A manual retry from the footer. The click is disabled right after the request, and the next
	 * failure turns it back on.
	 */
	private View.OnClickListener mOnLoadingViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tryLoadNextPage(true);
			
			getLoadingViewHolder().getView().setClickable(false);
		}
	};
	
	// 多列Item中各个子单元的点击
	public final View.OnClickListener mOnVideoItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VideoListItem iItem = null;
			
			Object tag = v.getTag();
			if (null != tag && tag instanceof VideoListItem.ItemHolder) {
				VideoListItem.ItemHolder holder = (VideoListItem.ItemHolder)tag;
				iItem = holder.getItem();
			}
			
			onVideoListItemClick(iItem);
		}
	};
	
	/**
	 * With resetRetry set, the launcher's error is cleared first, so a manual retry starts from a
	 * clean state. The footer shows loading only when the launcher reports that a page load has
	 * started.
	 */
	private final boolean tryLoadNextPage(boolean resetRetry) {
		boolean started = true;
		
		if (resetRetry) {
			// 因为可以手工进行尝试，所以首先清除旧错误情况
			this.mVideoListLoaderLauncher.clearError();
		}
		
		if (this.mVideoListLoaderLauncher.tryLoadNextPage()) {
			getLoadingViewHolder().setLoading();
		}
		
		return started;
	}
	
	/**
	 * Only the adapter is emptied. The launcher and its paging state are left untouched.
	 */
	public final void removeAllData() {
		this.mAdapter.clear();
	}
	
	// 请注意区分adapter的不同，长按事件可能来自ListView或者GridView
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		VideoListItem iItem = null;
		
		// A long press on the list itself gives an adapter position. A long press on a single cell
		// gives its ItemHolder tag instead.
		if (view instanceof AbsListView) {
			AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			AbsListView absListView = (AbsListView)view;
			iItem = (VideoListItemVideo) absListView.getItemAtPosition(contextMenuInfo.position);

		} else {
			Object tag = view.getTag();
			if (null != tag && tag instanceof VideoListItem.ItemHolder) {
				VideoListItem.ItemHolder holder = (VideoListItem.ItemHolder)tag;
				iItem = holder.getItem();
			}
		}
		
		onCreateContextMenu(menu, view, iItem);
	}
	
	/**
	 * The favorite menu appears only for video items that are not in FOLLOWER mode. Separators,
	 * blanks and rows get no menu.
	 */
	protected void onCreateContextMenu(ContextMenu menu, View v, VideoListItem iItem) {
		if (null != iItem && iItem instanceof VideoListItemVideo) {
			VideoListItemVideo videoListItem = (VideoListItemVideo)iItem;
			
			// 除我的关注视频外，对其他Item情况可显示添加Favorite的操作
			if (VideoListItemVideo.ShowMode.FOLLOWER != videoListItem.mShowMode) {
				MenuInflater menuInflater = getActivity().getMenuInflater();
				menuInflater.inflate(R.menu.video_list_context_menu, menu);
			}
		}
	}
	
	@Override
	public final boolean onContextItemSelected(MenuItem menuItem) {
		
		boolean handled = false;
		
		Activity activity = getActivity();
		if (null != activity) {
			
			VideoListItem iItem = null;
			
			ContextMenu.ContextMenuInfo guessContextMenuInfo = menuItem.getMenuInfo();
			// For list menus, the menu info's id is used as the adapter position, and only the
			// favorite item id looks it up, within 0 to count - 1. Any other id leaves the item
			// null. For cell menus, the menu info is the item itself, set through
			// setContextMenuInfo in the multi-column row refresh.
			if (guessContextMenuInfo instanceof AdapterView.AdapterContextMenuInfo) {
				// ListView
				final AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) guessContextMenuInfo;
				
				int menuItemId = menuItem.getItemId();
				switch (menuItemId) {
				case R.id.menu_add_to_favorite_list:
					VideoListAdapter adapter = getAdapter();
					if (null == adapter) {
						return handled;
					}
					
					int adapterPosition = (int) contextMenuInfo.id;
					if ((adapterPosition >= 0) && (adapterPosition < adapter.getCount())) {
						iItem = adapter.getItem(adapterPosition);
						
					} else {
						// 此Item不在AdapterView的结构内
						return handled;
					}
					
					break;

				default:
					break;
				}
				
			} else if (guessContextMenuInfo instanceof VideoListItem) {
				// GridView
				iItem = (VideoListItem)guessContextMenuInfo;
			}

			// The subclass hook runs first. The framework handler runs only when the hook reports
			// the selection as unhandled.
			handled = onContextItemSelected(menuItem, iItem);
			if (!handled) {
				// 如果派生类没有选中的功能，则顺延选择交给系统
				handled = super.onContextItemSelected(menuItem);
			}
		}
		
		return handled;
	}
	
	/**
	 * Adds any non-null item to favorites whatever the menu item is, and reports the selection as
	 * handled even when addToFavorite returns false.
	 */
	protected boolean onContextItemSelected(MenuItem menuItem, VideoListItem iItem) {
		boolean handled = false;
		
		if (null != iItem) {
			iItem.addToFavorite(getActivity());
			
			handled = true;
		}
		
		return handled;
	}
}
