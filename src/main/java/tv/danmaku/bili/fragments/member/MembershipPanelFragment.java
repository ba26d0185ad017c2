/*
 * Shows the member panel, which is a menu of app options plus either a login entry or the
 * signed-in user's name, coins, score, avatar and unread count. On each start it runs an
 * auto-login on a background task. Back on the UI thread it switches among checking, logged-in and
 * logged-out modes by toggling the progress, login menu and member info views. A click on login
 * starts the login activity for a result, and every other registered item goes to
 * MainApp.onAppOptionsItemSelected. mLoadedMyInfo keeps the last shown result, so an identical
 * reload does not redraw.
 */
package tv.danmaku.bili.fragments.member;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.danmaku.android.PackageManagerHelper;
import tv.danmaku.android.ViewHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.MainApp;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.login.LoginActivity;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.app.AppActivityRequest;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.widget.fragments.AppFragment;

public class MembershipPanelFragment extends AppFragment {
	private static final String TAG = "MembershipPanelFragment";

	private enum PanelMode {
		/** 检查登录状态 */
		Checking,
		/** 已经登陆 */
		LoggedIn,
		/** 未登陆 */
		LoggedOut,
	}

	private View mRefreshProgress;
	private View mMenuLogin;
	private View mMemberInfo;

	private ImageView mAvatar;
	private TextView mAccount;
	private View mMenuLogout;
	private TextView mCoins;
	private TextView mScore;
	private TextView mDynNumber;
	private TextView mAppVersion;

	/**
	 * Last value passed to setMyInfo; null before the first load or after a failed one.
	 * onPostExecute compares each new result against it.
	 */
	private BLAMyInfo mLoadedMyInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout parameters from the XML are not applied
		// against container.
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.bili_app_membership_panel, null);

		mRefreshProgress = root.findViewById(R.id.refresh_progress);
		mMenuLogin = root.findViewById(R.id.menu_login);

		mMemberInfo = root.findViewById(R.id.member_info);
		mMenuLogout = root.findViewById(R.id.menu_logout);
		mAvatar = (ImageView) root.findViewById(R.id.avatar);
		mAccount = (TextView) root.findViewById(R.id.account);
		mCoins = (TextView) root.findViewById(R.id.coins);
		mScore = (TextView) root.findViewById(R.id.score);
		mDynNumber = (TextView) root.findViewById(R.id.num);
		mAppVersion = (TextView) root.findViewById(R.id.app_version);

		// The login entry and the logout entry share one listener. Logout has no case of its own,
		// so its id falls to the default branch and goes to MainApp.
		mMenuLogin.setOnClickListener(mOnMenuClickListener);
		mMenuLogout.setOnClickListener(mOnMenuClickListener);

		ViewHelper.setOnClickListener(root, R.id.menu_check_update,
				mOnMenuClickListener);
		ViewHelper.setOnClickListener(root, R.id.menu_favorite_list,
				mOnMenuClickListener);
		ViewHelper.setOnClickListener(root, R.id.menu_video_history_list,
				mOnMenuClickListener);
		ViewHelper.setOnClickListener(root, R.id.menu_download_manager,
				mOnMenuClickListener);
		ViewHelper.setOnClickListener(root, R.id.menu_app_settings,
				mOnMenuClickListener);
		ViewHelper.setOnClickListener(root, R.id.menu_myfollow,
				mOnMenuClickListener);
		ViewHelper.setOnClickListener(root, R.id.menu_dynamic,
				mOnMenuClickListener);
		ViewHelper.setOnClickListener(root, R.id.menu_orders,
				mOnMenuClickListener);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();
		mAppVersion.setText(new StringBuilder().append('v')
				.append(PackageManagerHelper.getVersion(activity)));

		// Starts in Checking, so the progress view shows until the reload started in onStart
		// finishes.
		setPanelMode(PanelMode.Checking);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reloads on every start, so coming back from another activity, such as the login screen,
		// refreshes the panel.
		reloadMyInfo();
	}

	private final void reloadMyInfo() {
		new AsyncTask<Void, Void, Void>() {
			// Results are held in task fields written in doInBackground and read in onPostExecute;
			// AsyncTask runs these in that order.
			private BLAMyInfo mMyInfo;
			private BiliApiException mException;

			@Override
			protected Void doInBackground(Void... params) {
				Activity activity = getActivity();
				// If the fragment is detached, both fields stay null and onPostExecute shows the
				// logged-out panel.
				if (activity != null) {
					try {
						BLAClient client = BLAClient.defaultClient(activity);
						mMyInfo = client.executeAutoLogin();
					} catch (BiliApiException e) {
						DebugLog.printStackTrace(e);
						mException = e;
					} catch (Exception e) {
						// Other exceptions leave both fields null, so the second branch below
						// still shows logged out.
						DebugLog.printStackTrace(e);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// An API error or a missing result both show the logged-out panel. A result for the
				// account already shown, with the same unread count, is skipped.
				if (mException != null) {
					setMyInfo(null);
				} else if (mMyInfo == null) {
					setMyInfo(null);
				} else if (!BLAMyInfo
						.equal(mMyInfo, MembershipPanelFragment.this.mLoadedMyInfo)
						|| mMyInfo.mSpNum != MembershipPanelFragment.this.mLoadedMyInfo.mSpNum) {
					// For example, the same account reporting mSpNum 5 after 3 is redrawn so the
					// count updates.
					setMyInfo(mMyInfo);
				}
			}

		}.execute();
	}

	private final void setMyInfo(BLAMyInfo myInfo) {
		// Stored before any view work, so the next reload compares against exactly what was passed
		// here, including null.
		mLoadedMyInfo = myInfo;

		if (myInfo != null && myInfo.isLogin()) {

			ViewHelper.setText(mAccount, myInfo.mUName, R.string.not_available);
			ViewHelper.setText(mCoins, myInfo.mCoins, R.string.not_available);
			ViewHelper.setText(mScore, myInfo.mScores, R.string.not_available);

			// The tag is set once the dynamic menu is opened. After that the count stays hidden
			// for this view, even if mSpNum is, say, 4.
			if (myInfo.mSpNum > 0 && mDynNumber.getTag() == null) {
				mDynNumber.setText(String.valueOf(myInfo.mSpNum));
				mDynNumber.setVisibility(View.VISIBLE);
			} else {
				mDynNumber.setVisibility(View.GONE);
			}

			setPanelMode(PanelMode.LoggedIn);

			// With an empty face URL no load is started, and the avatar view keeps whatever image
			// it already had.
			if (!TextUtils.isEmpty(myInfo.mFace)) {
				ImageLoader.getInstance().displayImage(myInfo.mFace, mAvatar);
			}
		} else {
			setPanelMode(PanelMode.LoggedOut);
		}
	}

	private View.OnClickListener mOnMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_login:
				Activity activity = getActivity();
				activity.startActivityForResult(LoginActivity.createIntent(activity),
						AppActivityRequest.REQUEST_LOGIN);
				break;
			default:
				Activity appActivity = getActivity();
				MainApp.onAppOptionsItemSelected(appActivity, v.getId());

				// 打开动态后隐藏未读数, 并记住已读
				if (v.getId() == R.id.menu_dynamic) {
					mDynNumber.setVisibility(View.GONE);
					mDynNumber.setTag(Boolean.TRUE);
				}
			}
		}
	};

	/**
	 * The mode is stored first and then applied. INVISIBLE, not GONE, keeps each view's space
	 * reserved, so the layout does not shift between modes.
	 */
	public final void setPanelMode(PanelMode panelMode) {
		this.mPanelMode = panelMode;

		switch (mPanelMode) {
		case Checking:
			mRefreshProgress.setVisibility(View.VISIBLE);
			mMenuLogin.setVisibility(View.INVISIBLE);
			mMemberInfo.setVisibility(View.INVISIBLE);
			break;
		case LoggedIn:
			mRefreshProgress.setVisibility(View.INVISIBLE);
			mMenuLogin.setVisibility(View.INVISIBLE);
			mMemberInfo.setVisibility(View.VISIBLE);
			break;
		case LoggedOut:
			mRefreshProgress.setVisibility(View.INVISIBLE);
			mMenuLogin.setVisibility(View.VISIBLE);
			mMemberInfo.setVisibility(View.INVISIBLE);
			break;
		}
	}

	private PanelMode mPanelMode = PanelMode.Checking;

	public static MembershipPanelFragment newInstance() {
		return new MembershipPanelFragment();
	}

	/**
	 * Lets a pager build this fragment on demand; the tag returned here is what tag lookups match
	 * against.
	 */
	public static AppPagerFragmentFactory getPagerFragmentFactory() {
		return new AppPagerFragmentFactory() {
			@Override
			public String getTag(Context context) {
				return TAG;
			}

			@Override
			public String getPageTitle(Context context) {
				return context.getString(R.string.member_panel);
			}

			@Override
			public Fragment newInstance(Context context, Bundle args) {
				return MembershipPanelFragment.newInstance();
			}
		};
	}
}
