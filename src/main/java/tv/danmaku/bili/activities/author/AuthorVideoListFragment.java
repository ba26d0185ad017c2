/*
 * Shows an author's video list with an info header and a follow button. onBuildListView inflates
 * the header and starts two background tasks: one fetches the author's profile to fill the header
 * and the activity title, and the other fetches the signed-in user's info to reveal the follow
 * button and mark it when the author is already followed. A click starts a third task that adds or
 * removes the follow. The button's tag holds the current follow state and decides which operation
 * a click sends; the follow task flips it on success. The pages themselves come from
 * AuthorVideoListLoaderLauncher, and onDestroy cancels whichever tasks are still running.
 */
package tv.danmaku.bili.activities.author;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.api.BiliFriendApi;
import tv.danmaku.bili.api.BiliUserInfo;
import tv.danmaku.bili.api.BiliUserInfoApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class AuthorVideoListFragment extends VideoListFragment {
	private static final String MID = "mid";

	private AsyncTask<Integer, Void, BiliUserInfo> mGetUserInfo;
	private AuthorInfoHeaderViewHolder mHeaderViewHolder;
	/**
	 * Tag values stored on the follow button; the click listener compares the unboxed tag against
	 * them.
	 */
	private static final Integer UNFOLLOW=0;
	private static final Integer ALREADYFOLLOW=1;
	private int mMid;

	/**
	 * Set only when GetMyInfo gets a non-null result; while it is null, a click sends the user to
	 * login instead of following.
	 */
	private BLAMyInfo mMyInfo;
	private AsyncTask<Void, Void, BLAMyInfo> mGetMyInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Requires arguments built by obtainArgs or newInstance; without them getArguments() is
		// null.
		mMid = getArguments().getInt(MID);
	}

	@Override
	protected boolean isHeaderFocusable() {
		return false;
	}

	@Override
	protected void onBuildListView(AbsListViewBuilder builder) {
		super.onBuildListView(builder);
		mHeaderViewHolder = AuthorInfoHeaderViewHolder.inflateViewHolder(builder.getLayoutInflater());
		builder.setHeaderView(mHeaderViewHolder.mView);
		builder.useFooterLoadingView();
		// Both fetches start here, and their references are kept so CancelTask can stop them; the
		// results come back through onPostExecute.
		mGetUserInfo = new GetUserInfo().execute(mMid);
		mGetMyInfo = new GetMyInfo().execute();
		// Default state until GetMyInfo finds the author among the user's follows; GetMyInfo also
		// makes the button visible on success.
		mHeaderViewHolder.mAddFollow.setTag(UNFOLLOW);
		mHeaderViewHolder.mAddFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No user info yet: open login and close this screen instead of sending a follow
				// request.
				if (mMyInfo == null) {
					final Activity activity = getActivity();
					if (activity != null) {
						activity.startActivity(LoginActivity.createIntent(activity));
						activity.finish();
					}
				} else {
					// The tag is the current state: UNFOLLOW sends ADD, and any other value sends
					// DEL, with the author id as the first task parameter.
					int flag = (int) mHeaderViewHolder.mAddFollow.getTag();
					if (flag == UNFOLLOW) {
						mFollowTask = new FollowTask().execute(mMid, ADD);
					}else{
						mFollowTask = new FollowTask().execute(mMid, DEL);
					}
				}
			}
		});
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cancelled AsyncTasks do not run onPostExecute, so no task touches the header after the
		// fragment is destroyed.
		CancelTask();
	}

	@Override
	public boolean getEnableVerbose() {
		return false;
	}

	public void CancelTask(){
		// Only tasks in the RUNNING state are cancelled; a task still PENDING is left alone.
		if (null!=mGetUserInfo && mGetUserInfo.getStatus() == AsyncTask.Status.RUNNING){
			mGetUserInfo.cancel(true);
		}
		if (null!=mGetMyInfo && mGetMyInfo.getStatus() == AsyncTask.Status.RUNNING){
			mGetMyInfo.cancel(true);
		}
		if(null!=mFollowTask && mFollowTask.getStatus() == AsyncTask.Status.RUNNING){
			mFollowTask.cancel(true);
		}
	}

	/**
	 * Operation codes passed as the second follow-task parameter; they are read back through opt
	 * in both doInBackground and onPostExecute.
	 */
	private static final int ADD     = 100;
	private static final int DEL     = 101;
	private AsyncTask<Integer, Void, Void> mFollowTask;

	private class GetMyInfo extends AsyncTask<Void, Void, BLAMyInfo> {

		public GetMyInfo() {
		}

		@Override
		protected BLAMyInfo doInBackground(Void... params) {
			// Stays null if the fragment is detached or the call throws an API error, and
			// onPostExecute then leaves the button untouched.
			BLAMyInfo v = null;
			try {
				Activity activity = getActivity();
				if (activity != null) {
					v = BLAClient.defaultClient(activity).callMyInfo();
				}

			} catch (BiliApiException e) {
				DebugLog.printStackTrace(e);
			}
			return v;
		}

		@Override
		protected void onPostExecute(BLAMyInfo myInfo) {
			Activity activity = getActivity();
			if (activity != null) {
				if (myInfo != null) {
					mMyInfo = myInfo;
					mHeaderViewHolder.mAddFollow.setVisibility(View.VISIBLE);
					ArrayList<Integer> follow = myInfo.mAttentions;
					// Linear scan of the followed ids. On a match the button switches to the
					// followed text, colour and tag; with no match it keeps UNFOLLOW.
					if (!follow.isEmpty()) {
						for (int i = 0; i < follow.size(); i++) {
							// The int id is compared with an unboxed Integer, so e.g. 42 against
							// Integer 42 matches by value.
							if (mMid == follow.get(i)) {
								mHeaderViewHolder.mAddFollow.setText(R.string.author_alreay_follow);
								mHeaderViewHolder.mAddFollow.setTextColor(activity.getResources().getColor(R.color.alreay_follow_color));
								mHeaderViewHolder.mAddFollow.setTag(ALREADYFOLLOW);
								break;
							}
						}

					}
				}
			}
		}

	}

	private class FollowTask extends AsyncTask<Integer, Void, Void> {
		private BiliApiException mApiException;
		private Exception mException;
		private int opt;

		public FollowTask() {
		}

		@Override
		protected Void doInBackground(Integer... params) {
			Assure.checkNotNull(params);
			Assure.checkTrue(params.length >= 1);
			// params[0] is the author id and params[1] the operation code, in the order the click
			// listener passes them.
			int mid = params[0];
			opt = params[1];
			try {
				Activity activity = getActivity();
				// A detached fragment is recorded as an IllegalStateException, so the failure path
				// is taken instead of the success path.
				if (activity == null) {
					mException = new IllegalStateException();
				} else {
					// An opt other than ADD or DEL makes no call and records no exception;
					// onPostExecute then matches no case and changes nothing.
					switch (opt) {
					case ADD:
						BiliFriendApi.add(activity, mid);
						break;
					case DEL:
						BiliFriendApi.delete(activity, mid);
					}
				}
			} catch (IOException e) {
				DebugLog.printStackTrace(e);
				mException = e;
			} catch (HttpException e) {
				DebugLog.printStackTrace(e);
				mException = e;
			} catch (BiliApiException e) {
				DebugLog.printStackTrace(e);
				mApiException = e;
				mException = mApiException;
			} catch (JSONException e) {
				DebugLog.printStackTrace(e);
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Activity activity = getActivity();
			if (activity != null) {
				// Both error branches show the same generic toast and leave the button state
				// unchanged, so another click repeats the same operation.
				if (mApiException != null) {
					String echoDetail = null;
					echoDetail = activity.getString(R.string.BiliApiUserInfo_failed_unknown_error);
					ToastHelper.showToastShort(activity, echoDetail);
				} else if (mException != null) {
					String echoDetail = null;
					echoDetail = activity.getString(R.string.BiliApiUserInfo_failed_unknown_error);
					ToastHelper.showToastShort(activity, echoDetail);
				} else {
					// On success the button flips to the opposite state, so the next click sends
					// the reverse operation.
					switch (opt) {
					case ADD: {
						mHeaderViewHolder.mAddFollow.setText(R.string.author_alreay_follow);
						mHeaderViewHolder.mAddFollow.setTextColor(activity.getResources().getColor(R.color.alreay_follow_color));
						mHeaderViewHolder.mAddFollow.setTag(ALREADYFOLLOW);
						String echoDetail = null;
						echoDetail = activity.getString(R.string.author_add_follow_succeeded);
						ToastHelper.showToastShort(activity, echoDetail);
						break;
					}
					case DEL: {
						mHeaderViewHolder.mAddFollow.setText(R.string.author_add_follow);
						mHeaderViewHolder.mAddFollow.setTextColor(activity.getResources().getColor(R.color.abcp_pink__holo_pink_light));
						mHeaderViewHolder.mAddFollow.setTag(UNFOLLOW);
						String echoDetail = null;
						echoDetail = activity.getString(R.string.author_del_follow_succeeded);
						ToastHelper.showToastShort(activity, echoDetail);
						break;
					}
					}
				}
			}
		}

	}

	private class GetUserInfo extends AsyncTask<Integer, Void, BiliUserInfo> {
		private BiliApiException mApiException;
		private Exception mException;

		public GetUserInfo() {
		}

		@Override
		protected BiliUserInfo doInBackground(Integer... params) {
			Assure.checkNotNull(params);
			Assure.checkTrue(params.length >= 1);
			// params[0] is the author id passed by execute(mMid).
			int mid = params[0];
			BiliUserInfo p = null;
			try {
				Activity activity = getActivity();
				if (activity == null) {
					mException = new IllegalStateException();
				} else {
					p = BiliUserInfoApi.getUserInfo(activity, mid);
				}
			} catch (IOException e) {
				DebugLog.printStackTrace(e);
				mException = e;
			} catch (HttpException e) {
				DebugLog.printStackTrace(e);
				mException = e;
			} catch (BiliApiException e) {
				DebugLog.printStackTrace(e);
				mApiException = e;
				mException = mApiException;
			} catch (JSONException e) {
				DebugLog.printStackTrace(e);
				mException = e;
			}
			return p;
		}

		@Override
		protected void onPostExecute(BiliUserInfo p) {
			Activity activity = getActivity();
			if (activity != null) {
				if (p != null) {
					mHeaderViewHolder.setVideoData(p, activity);
					// The title prefers the server's space name; an empty one falls back to the
					// name formatted into author_space_name_fmt, the same format the activity uses
					// for the title it builds from its intent.
					activity.setTitle(TextUtils.isEmpty(p.getSpacename()) ? getString(R.string.author_space_name_fmt, p.getName()): p.getSpacename());
				} else if (mApiException != null) {
					String echoDetail = null;
					switch (mApiException.mCode) {
					// member not found
					case -626:
						echoDetail = activity.getString(R.string.BiliApiUserInfo_member_not_found);
						break;

					default:
						echoDetail = activity.getString(R.string.BiliApiUserInfo_failed_unknown_error);
						break;
					}
					ToastHelper.showToastShort(activity, echoDetail);
				} else if (mException != null) {
					String echoDetail = null;
					echoDetail = activity.getString(R.string.BiliApiUserInfo_failed_unknown_error);
					ToastHelper.showToastShort(activity, echoDetail);
				} else {
					String echoDetail = null;
					echoDetail = activity.getString(R.string.BiliApiUserInfo_failed_unknown_error);
					ToastHelper.showToastShort(activity, echoDetail);
				}
			}
		}
	}

	@Override
	protected VideoListLoaderLauncher onCreateLoaderLauncher(Bundle savedInstanceState, VideoListLoaderLauncher.LauncherListener listener, int loaderId) {
		// The launcher receives the author id so that each page loader fetches this author's
		// videos.
		return new AuthorVideoListLoaderLauncher(this, listener, loaderId, mMid);
	}

	public static Bundle obtainArgs(int mid) {
		Bundle args = new Bundle();
		args.putInt(MID, mid);
		return args;
	}

	/**
	 * The id travels in the arguments so that it survives recreation; onCreate reads it back.
	 */
	public static AuthorVideoListFragment newInstance(int mid) {
		AuthorVideoListFragment fragment = new AuthorVideoListFragment();
		fragment.setArguments(obtainArgs(mid));
		return fragment;
	}
}
