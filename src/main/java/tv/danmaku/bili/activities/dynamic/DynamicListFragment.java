/*
 * Shows the paged dynamic feed as a list with a loading footer. The fragment gives its loader
 * launcher a wrapping listener that, on each successful page, turns every returned video into a
 * list item and appends it to the shared adapter, and on failure sends the user to login when the
 * context asks for it. Videos that carry special data become SpecailItem rows with their own
 * layout and view type; the rest become VideoItem rows. Both bind through ViewHolder and route
 * taps to the author, season or video page, and getPubDate turns a publish time into a relative
 * label.
 */
package tv.danmaku.bili.activities.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.author.AuthorVideoListActivity;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.activities.topic.pager.TopicSeasonPagerActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api.AsyncAddToFavoriteList;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.fragments.videolist.VideoListAdapter;
import tv.danmaku.bili.fragments.videolist.VideoListBaseAdapter;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListItem;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class DynamicListFragment extends VideoListFragment {

	@Override
	protected void onBuildListView(AbsListViewBuilder builder) {
		super.onBuildListView(builder);
		builder.useFooterLoadingView();
	}

	@Override
	public boolean getEnableVerbose() {
		return false;
	}

	@Override
	protected void onUpdateColumnCount() {
		// ignore
	}

	@Override
	protected VideoListLoaderLauncher onCreateLoaderLauncher(Bundle arg,
			VideoListLoaderLauncher.LauncherListener listener, int loaderId) {
		// The incoming listener is wrapped so that retry and failure handling keep the base
		// behaviour while success is handled here.
		return new DynamicListLoaderLauncher(this, new VideoListLoaderLauncherListener(listener), loaderId);
	}

	public static DynamicListFragment newInstance() {
		DynamicListFragment f = new DynamicListFragment();
		return f;
	}

	/**
	 * Decorator over the base listener: only the success path is replaced, while failure and retry
	 * are forwarded to the wrapped listener.
	 */
	private class VideoListLoaderLauncherListener implements VideoListLoaderLauncher.LauncherListener {
		private VideoListLoaderLauncher.LauncherListener mWrappedListener;

		public VideoListLoaderLauncherListener(VideoListLoaderLauncher.LauncherListener listener) {
			mWrappedListener = listener;
		}

		@Override
		public void notifyFailedToLoadeData(Context context, Loader<VideoListLoaderContext> loader,
				VideoListLoaderContext tsctx) {
			// The base failure handling runs before the login check, so it still happens when the
			// activity is finished right after.
			mWrappedListener.notifyFailedToLoadeData(context, loader, tsctx);
			// LoginAware
			Activity activity = DynamicListFragment.this.getActivity();
			// Nothing happens without an activity or a context; after launching login the activity
			// is finished, so it is not left behind the login screen.
			if (activity != null && tsctx != null && tsctx.needLoginIn()) {
				activity.startActivity(LoginActivity.createIntent(activity));
				activity.finish();
			}
		}

		@Override
		public void notifySucceededToLoadData(Context context, VideoListLoaderContext tsctx) {
			// Success requires the context, its arguments, its data and the data list to be set; a
			// missing one fails here before any item is added.
			Assure.checkNotNull(tsctx);
			Assure.checkNotNull(tsctx.mArgs);
			Assure.checkNotNull(tsctx.mData);
			Assure.checkNotNull(tsctx.mData.mList);

			VideoListAdapter adapter = DynamicListFragment.this.getAdapter();
			// With no adapter the page is dropped, not kept for later.
			if (adapter == null) {
				return;
			}

			BiliVideoDataList data = tsctx.mData;
			// An empty page returns early and skips the change notification.
			if (data.mList.isEmpty()) {
				return;
			}

			// Items are appended in list order, so each later page extends the end of the adapter.
			for (BiliVideoData video : data.mList) {
				VideoListItem item = null;
				if (video.mSpecialData != null) {
					// seasons
					item = new SpecailItem(video);
				} else {
					item = new VideoItem(video);
				}
				adapter.add(item);
			}

			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean onRetry(Context context, Loader<VideoListLoaderContext> loader, VideoListLoaderContext tsctx,
				int tryCounter) {
			return mWrappedListener.onRetry(context, loader, tsctx, tryCounter);
		}
	}

	/**
	 * Row for a video with special data: it reuses VideoItem's data, image loading and click
	 * routing, but inflates a second layout that also shows the special title.
	 */
	private class SpecailItem extends VideoItem {
		SpecailItem(BiliVideoData videoData) {
			super(videoData);
			// Special data is required because getView and onClick read its title and id without
			// null checks.
			Assure.checkNotNull(videoData.mSpecialData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent, VideoListFragment fragment) {
			View retView = null;
			ViewHolder viewHolder = null;
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				retView = inflater.inflate(R.layout.bili_app_dynamic_list_item2, parent, false);
				viewHolder = new ViewHolder(retView);
				retView.setTag(viewHolder);
			} else {
				retView = convertView;
				viewHolder = (ViewHolder) retView.getTag();
			}

			// Images load first, then every text and listener is set again, so a recycled view
			// shows nothing from its previous item.
			refreshImage(viewHolder);

			retView.setOnClickListener(this);
			viewHolder.name.setText(mData.mTitle);
			setPubInfo(viewHolder);
			// The special title view has id R.id.title, which onClick uses to tell a tap on it
			// from a tap on the row.
			viewHolder.spName.setOnClickListener(this);
			viewHolder.spName.setText(mData.mSpecialData.mTitle);
			return retView;
		}

		private void setPubInfo(ViewHolder viewHolder) {
			// Without an episode the label only says the item was added; with one it gives the
			// updated episode number after the relative time.
			if (TextUtils.isEmpty(mData.mEpisode)) {
				String fmt = "%s <font color=\"#797979\">添加了</font>";
				viewHolder.pubTime.setText(Html.fromHtml(String.format(fmt, getPubDate(mData.mPubDate))));
			} else {
				String fmt = "%s <font color=\"#797979\">更新了</font> 第%s话";
				viewHolder.pubTime.setText(Html.fromHtml(String.format(fmt, getPubDate(mData.mPubDate), mData.mEpisode)));
			}

		}

		@Override
		public int getViewType() {
			// View type 1 separates these rows from VideoItem's type 0, since the two inflate
			// different layouts.
			return 1;
		}

		@Override
		public void onClick(View v) {
			Activity activity = DynamicListFragment.this.getActivity();
			if (null != activity) {
				if (v.getId() == R.id.title) {
					Intent intent = TopicSeasonPagerActivity.createIntent(activity, mData.mSpecialData.mTitle,
							mData.mSpecialData.mSpid);
					activity.startActivity(intent);
				} else {
					intentTo(activity);
				}
			}
		}
	}

	/**
	 * Row for an ordinary video: binds the title, uploader name, relative time and images; a tap
	 * on the avatar opens the author's list and any other tap opens the video's page list.
	 */
	private class VideoItem extends VideoListItem implements View.OnClickListener {
		BiliVideoData mData;
		/**
		 * False until refreshImage first runs; the flag is inverted into the image options, so
		 * only the first display of this item passes true.
		 */
		boolean mImageLoaded;

		VideoItem(BiliVideoData videoData) {
			mData = videoData;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent, VideoListFragment fragment) {
			View retView = null;
			ViewHolder viewHolder = null;
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				retView = inflater.inflate(R.layout.bili_app_dynamic_list_item, parent, false);
				viewHolder = new ViewHolder(retView);
				retView.setTag(viewHolder);
			} else {
				retView = convertView;
				viewHolder = (ViewHolder) retView.getTag();
			}

			refreshImage(viewHolder);

			retView.setOnClickListener(this);
			viewHolder.name.setText(mData.mTitle);
			viewHolder.avatar.setOnClickListener(this);
			String fmt = "%s <font color=\"#797979\">投递了</font>";
			viewHolder.up.setText(mData.mUserInfo.getName());
			// The label is built as HTML so the action word after the time can be shown in grey.
			viewHolder.pubTime.setText(Html.fromHtml(String.format(fmt, getPubDate(mData.mPubDate))));
			return retView;
		}

		void refreshImage(ViewHolder viewHolder) {
			ImageLoader.getInstance().displayImage(mData.mPic, viewHolder.image,
					DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail(!mImageLoaded));

			// The avatar is loaded only when user info exists and the inflated layout has an
			// avatar view.
			if (mData.mUserInfo != null && viewHolder.avatar != null) {
				ImageLoader.getInstance().displayImage(mData.mUserInfo.getAvatar(), viewHolder.avatar,
						DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail(!mImageLoaded));
			}

			mImageLoaded = true;
		}

		@Override
		public boolean addToFavorite(Context context) {
			// The favourite request is started and true is returned at once; no result is awaited
			// here.
			if (mData != null) {
				new AsyncAddToFavoriteList(context).execute(mData);
				return true;
			}

			return false;
		}

		@Override
		public void notifyVideoPlayed(Context context, int avid) {

		}

		@Override
		public void intentTo(Activity activity) {
			final Intent intent = VideoPageListActivity.createIntent(activity, mData);
			activity.startActivity(intent);
		}

		@Override
		public int getViewType() {
			return 0;
		}

		@Override
		public int getItemViewSpanCount() {
			return 1;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public VideoListBaseAdapter getAdapter() {
			return null;
		}

		@Override
		public void onClick(View v) {
			// Taps that arrive while the fragment has no activity do nothing.
			if (DynamicListFragment.this.getActivity() != null) {
				// The avatar opens the uploader's video list by member id and name; any other tap
				// on the row opens the video.
				if (v.getId() == R.id.avatar) {
					Intent intent = AuthorVideoListActivity.createIntent(v.getContext(), mData.mUserInfo.getMid(),
							mData.mUserInfo.getName());
					DynamicListFragment.this.getActivity().startActivity(intent);
				} else {
					intentTo(DynamicListFragment.this.getActivity());
				}
			}
		}
	}

	/**
	 * Millisecond spans that mark the bucket edges in getPubDate.
	 */
	private static final long _24_hour = 60 * 60 * 24 * 1000;
	private static final long _1_hour = 60 * 60 * 1000;
	private static final long _1_min = 60 * 1000;

	/**
	 * Example: a video published 3h20m ago gives past = 12,000,000 ms, which is in the hour bucket
	 * and yields 3 hours; a past of 8 days gives day = 8 > 6, so the absolute date is shown
	 * instead.
	 */
	private static String getPubDate(long pub) {
		String result = "";
		long past = System.currentTimeMillis() - pub;
		if (past < _24_hour && past >= _1_hour) {
			int t = (int) (past / _1_hour);
			result = t + "小时前";
		} else if (past < _1_hour && past >= _1_min) {
			int t = (int) (past / _1_min);
			result = t + "分钟前";
		} else if (past < _1_min) {
			result = "刚刚 ";
		} else {
			// From 24 hours up, whole days are counted by truncation, so 47 hours still reads as 1
			// day.
			int day = (int) (past / _24_hour);
			if (day > 6) {
				result = getDateTime(pub);
			} else {
				result = day + "天前";
			}
		}

		return result;
	}

	private static String getDateTime(long msec) {
		// Shows month, day and time, without the year.
		StringBuilder s = new StringBuilder(DateFormat.format("MM月dd日 kk:mm", msec));
		return s.toString();
	}

	/**
	 * Caches the child views of either row layout; an id missing from the inflated layout leaves
	 * its field null, which refreshImage checks for the avatar.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView up;
		TextView pubTime;
		ImageView image;
		TextView name;
		TextView spName;

		public ViewHolder(View v) {
			this.avatar = (ImageView) v.findViewById(R.id.avatar);
			this.up = (TextView) v.findViewById(R.id.up);
			this.pubTime = (TextView) v.findViewById(R.id.pub_time);
			this.image = (ImageView) v.findViewById(R.id.image);
			this.name = (TextView) v.findViewById(R.id.name);
			this.spName = (TextView) v.findViewById(R.id.title);

		}
	}
}
