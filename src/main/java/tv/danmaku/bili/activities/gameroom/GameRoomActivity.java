/*
 * Shows one promoted game from the BiliPromo passed in the intent: its details, a strip of
 * screenshots that open a full-screen pager, and gift items whose rules are checked by canPass.
 * The install button starts or pauses a download through ClientHandler, which talks to
 * BLAPKDownloadService. ClientHandler's callbacks rewrite the button's label, enabled state and
 * ACTION_START/ACTION_PAUSE tag, but only for events whose URL matches the promo's APK URL. On
 * each resume a background thread checks whether the game is installed and posts GAME_INSTALLED or
 * GAME_NOT_INSTALL to the handler. GAME_NOT_INSTALL starts and binds the service while mIsBound is
 * false, then asks for the download state.
 */
package tv.danmaku.bili.activities.gameroom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.AssureException;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.api.BiliPromoGift;
import tv.danmaku.bili.api.BiliPromoGiftRule;
import tv.danmaku.bili.api.BiliPromoImage;
import tv.danmaku.bili.image.ScalableImageView;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;
import tv.danmaku.bili.services.download.BLAPKDownloadService;
import tv.danmaku.bili.services.download.DownloadClientHandler;
import tv.danmaku.bili.services.download.DownloadTask;

public class GameRoomActivity extends AppActionBarActivity {
	protected static final String TAG = "GameRoomActivity";

	private static final String BUNDLE_PROMO = "promo";

	/**
	 * Key of a boolean extra; when true, onClientRegister clicks the install button as soon as the
	 * service client registers.
	 */
	private static final String BUNDLE_DOWNLOAD_ONSTART = "download_on_start";

	private RelativeLayout mRelative;

	private BiliPromo mPromo;

	private ArrayList<BiliPromoImage> mImageUrls;

	private LinearLayout mGiftsLayout;

	/**
	 * Set once this activity has started and bound BLAPKDownloadService, either from
	 * GAME_NOT_INSTALL or from showNotInstallDialog; cleared in onDestroy after unbinding.
	 */
	private boolean mIsBound;

	/**
	 * Kept in a field so the download listener can be put back after GAME_INSTALLED replaced it
	 * with an open-game listener.
	 */
	private View.OnClickListener mOnInstallBtnClick;

	/**
	 * Gift items ask this before granting a gift; canPass may show a dialog and returns false when
	 * the rule fails.
	 */
	private GameGiftItemView.OnPassRuleListener mOnPassRule = new GameGiftItemView.OnPassRuleListener() {
		@Override
		public boolean onPass(BiliPromoGiftRule rule, GameGiftItemView item) {
			return canPass(rule);
		}
	};

	private ClientHandler mHandler = new ClientHandler();
	/**
	 * Time in ms of the last progress redraw; zero lets the first progress update draw at once.
	 */
	private long mLastUpdateTime = 0;
	private ProgressBar mProgressBar;
	private TextView mDownloadText;
	private TextView mInstallbtn;

	private boolean mDownloadOnStart;

	/**
	 * These values live in the install button's tag: ACTION_START means the next click starts the
	 * download, ACTION_PAUSE means it pauses it.
	 */
	static final int ACTION_START = 1111;
	static final int ACTION_PAUSE = 1112;
	/**
	 * msg.what codes posted by checkInstall and handled in ClientHandler.onHandleMessage; any
	 * other code goes to the base handler.
	 */
	public static final int GAME_INSTALLED = 16;
	public static final int GAME_NOT_INSTALL = 32;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.game_room_title);
		setContentView(R.layout.bili_app_gameroom_layout);
		// Without a promo there is nothing to bind, so the activity finishes; a missing download
		// flag reads as false.
		mPromo = getIntent().getParcelableExtra(BUNDLE_PROMO);
		mDownloadOnStart = getIntent().getBooleanExtra(
				BUNDLE_DOWNLOAD_ONSTART, false);
		if (mPromo == null) {
			finish();
		} else {
			bindViewData();
		}
	}

	// 绑定基本数据
	public void bindViewData() {
		mRelative = (RelativeLayout) findViewById(R.id.gameroom_download_relative);
		((TextView) findViewById(R.id.gameroom_title)).setText(mPromo.mTitle);
		((TextView) findViewById(R.id.gameroom_producer)).setText(getString(
				R.string.game_producer_title, mPromo.mProducer));
		TextView filesize = ((TextView) findViewById(R.id.gameroom_filesize));
		// Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
		// both show the unknown-size label.
		String mApksize = mPromo.mApksize;
		try {
			long apksize = Long.parseLong(mApksize);
			filesize.setText(getString(R.string.game_size_title,
					GameRoomUtils.size(apksize)));
		} catch (NumberFormatException e) {
			filesize.setText(getString(R.string.game_size_unkown));
		}
		((TextView) findViewById(R.id.gameroom_gamedescription))
				.setText(mPromo.mDescription);
		ImageView icon = (ImageView) findViewById(R.id.gameroom_icon);
		ImageLoader.getInstance().displayImage(mPromo.mIcon, icon,
				DefaultDisplayImageOptions.getDefaultOptions());

		LinearLayout imgLayout = (LinearLayout) findViewById(R.id.gameroom_linear);
		mImageUrls = mPromo.mImageList;
		// Each screenshot keeps its index, so tapping it opens the full-screen pager on the same
		// page.
		for (int i = 0; i < mImageUrls.size(); i++) {
			final int postion = i;
			BiliPromoImage promoImage = mImageUrls.get(postion);
			ImageView imageView = initImgView(promoImage, postion);
			imgLayout.addView(imageView);
		}
		mProgressBar = (ProgressBar) findViewById(R.id.gameroom_downloadprogress);
		mDownloadText = (TextView) findViewById(R.id.gameroom_downloadingsize);
		mInstallbtn = (TextView) findViewById(R.id.gameroom_install_btn);
		// Starting at ACTION_START makes the first click request the download.
		mInstallbtn.setTag(ACTION_START);
		mOnInstallBtnClick = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Disabling blocks repeat taps until onDownloadStart, onDownloadPause,
				// onDownloadError or a progress update for a task that is not cancelling enables
				// it again.
				view.setEnabled(false);
				// The tag flips before the service call. For example, a tap on ACTION_START sets
				// ACTION_PAUSE and shows "in queue" until onDownloadStart shows the pause label.
				int action = (Integer) view.getTag();
				if (action == ACTION_START) {
					view.setTag(ACTION_PAUSE);
					mInstallbtn
							.setText(R.string.DownloadState_in_queue);
					mHandler.callStartDownload(mPromo);
				} else if (action == ACTION_PAUSE) {
					view.setTag(ACTION_START);
					mHandler.callPauseDownload(mPromo.mApkurl);
				}
			}
		};
		mInstallbtn.setOnClickListener(mOnInstallBtnClick);

		// 生成礼物
		mGiftsLayout = (LinearLayout) findViewById(R.id.gameroom_gift);
		// One GameGiftItemView per gift, all sharing mOnPassRule.
		for (BiliPromoGift gift : mPromo.mGiftList) {
			GameGiftItemView giftItem = new GameGiftItemView(this);
			giftItem.setBiliGift(gift);
			giftItem.setOnPassRuleListener(mOnPassRule);
			mGiftsLayout.addView(giftItem);
		}
	}

	public ImageView initImgView(BiliPromoImage promoImage,
			final int postion) {
		ScalableImageView imageView = new ScalableImageView(this);
		// The view gets the image's declared height and width before any bitmap has loaded.
		imageView.mAspectRadioHeight = promoImage.mHeight;
		imageView.mAspectRadioWidth = promoImage.mWidth;
		imageView.mScaleViewType = 2;
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				createImgBrowerView(postion);
			}
		});
		ImageLoader.getInstance().displayImage(
				promoImage.mImageUrl,
				imageView,
				DefaultDisplayImageOptions.getDefaultOptions(),
				new ImageLoadingListener() {

					// When loading starts, the screenshot gets wrap-content width, the strip's
					// full height and a 5 dp margin on each side; the other callbacks do nothing.
					@Override
					public void onLoadingStarted(String imageUri,
							View view) {
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						int dmargin = dip2px(GameRoomActivity.this,
								5);
						layoutParams.topMargin = dmargin;
						layoutParams.bottomMargin = dmargin;
						layoutParams.leftMargin = dmargin;
						layoutParams.rightMargin = dmargin;
						view.setLayoutParams(layoutParams);
					}

					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri,
							View view) {
					}
				});
		return imageView;
	}

	/**
	 * Rounds to the nearest pixel: 5 dp at density 1.5 gives 5*1.5+0.5 = 8.0, so 8.
	 */
	int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * The dialog's pager reads the same mImageUrls list as the strip and opens at the tapped
	 * index.
	 */
	public void createImgBrowerView(final int postion) {
		Dialog dialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar);
		dialog.setContentView(R.layout.bili_app_gameroom_dialog);
		ViewPager viewPager = (ViewPager) dialog
				.findViewById(R.id.gameroom_dialog_viewpage);
		viewPager.setAdapter(new FullScreenImageAdapter());
		viewPager.setCurrentItem(postion);
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.unbindService(this);
		mIsBound = false;
	}

	/**
	 * Most callbacks first compare the task's URL with mPromo.mApkurl, so events for other
	 * downloads leave this screen's button untouched.
	 */
	private class ClientHandler extends DownloadClientHandler {
		/**
		 * Minimum ms between two progress redraws.
		 */
		private static final int UPATE_INTERVAL = 500;

		private boolean isSameUrl(Message msg) {
			// msg.obj must be a non-null DownloadTask here.
			Assure.checkNotNull(msg.obj);
			DownloadTask task = (DownloadTask) msg.obj;
			return task.getUrl().equals(mPromo.mApkurl);
		}

		@Override
		protected void onDownloadFinish(Message msg) {
			// Hides the progress area and sets ACTION_START, so the next tap starts the download
			// again.
			if (isSameUrl(msg)) {
				mInstallbtn.setTag(ACTION_START);
				mInstallbtn.setText(R.string.game_install_title);
				mRelative.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onDownloadPause(Message msg) {
			if (isSameUrl(msg)) {
				// 继续 starts the download again, whatever progress arrived after the pause tap.
				mInstallbtn.setTag(ACTION_START);
				mInstallbtn
						.setText(R.string.game_continue_title);
				mInstallbtn.setEnabled(true);
			}
		}

		@Override
		protected void onDownloadError(Message msg) {
			// Unlike the other callbacks, this compares the string form of msg.obj with the APK
			// URL instead of reading a DownloadTask.
			if ((msg.obj.toString()).equals(mPromo.mApkurl)) {
				mInstallbtn
						.setText(R.string.game_retry_title);
				mInstallbtn.setTag(ACTION_START);
				mInstallbtn.setEnabled(true);
			}
		}

		@Override
		protected void onDownloadStart(Message msg) {
			if (isSameUrl(msg)) {
				mInstallbtn
						.setText(R.string.game_pause_title);
				mInstallbtn.setEnabled(true);
			}
		}

		@Override
		protected void onProgressUpdate(Message msg) {
			DownloadTask task = (DownloadTask) msg.obj;
			if (task.getUrl().equals(mPromo.mApkurl)) {
				// This runs before the throttle below, so any progress for a task that is not
				// cancelling re-enables a button a click had disabled.
				if (!task.isCancelling()) {
					mInstallbtn.setEnabled(true);
				}
				// With a 500 ms interval and the last draw at 1000 ms, an update at 1300 ms is
				// skipped and one at 1500 ms is drawn.
				if (mLastUpdateTime + UPATE_INTERVAL <= System
						.currentTimeMillis()) {
					mProgressBar.setProgress(task
							.getDownloadPercent());
					mDownloadText.setText(task.getDownloadSizeString()
							+ "/" + task.getTotalSizeString());
					mLastUpdateTime = System.currentTimeMillis();
					mRelative.setVisibility(View.VISIBLE);
					// A cancelled or cancelling task keeps its current label and tag, so progress
					// arriving after a pause tap does not switch the button back to "pause".
					if (!task.isCancelled() && !task.isCancelling()) {
						mInstallbtn.setTag(ACTION_PAUSE);
						mInstallbtn
								.setText(R.string.game_pause_title);
					}
				}
			}
		}

		@Override
		protected void onDownloadCancelling(Message msg) {
			// Shows the will-stop label and keeps the button disabled until onDownloadPause
			// enables it again.
			if (isSameUrl(msg)) {
				mInstallbtn
						.setText(R.string.DownloadState_will_stop);
				mInstallbtn.setEnabled(false);
			}
		}

		@Override
		protected void onClientRegister(Message msg) {
			// performClick runs whichever listener the button holds; with the download listener
			// and ACTION_START this starts the download.
			if (mDownloadOnStart) {
				DebugLog.i(TAG, "download on ClientRegister!");
				// 开始下载
				mInstallbtn.performClick();
			}
		}

		@Override
		protected Class<?> getServiceClass() {
			return BLAPKDownloadService.class;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			super.onServiceConnected(name, service);
			// Asks the service for this promo's current state, so a download already running shows
			// up on the button.
			callRefreshDownloadingState(mPromo);
		}

		@Override
		protected boolean onHandleMessage(Message msg) {
			// Returns true for the two install codes handled here; any other code returns what the
			// base handler returns.
			boolean rst = true;
			switch (msg.what) {
			case GAME_INSTALLED:
				mInstallbtn.setEnabled(true);
				mInstallbtn.setText(R.string.game_open_title);
				// This replaces mOnInstallBtnClick, so the button now only opens the game.
				// GAME_NOT_INSTALL and showNotInstallDialog put the download listener back.
				mInstallbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openGAME();
					}
				});
				break;
			case GAME_NOT_INSTALL:
				mInstallbtn.setEnabled(true);
				mInstallbtn.setTag(ACTION_START);
				mInstallbtn.setOnClickListener(mOnInstallBtnClick);
				mInstallbtn.setText(R.string.game_install_title);
				// A started service keeps running after unbind; starting before binding keeps the
				// download alive if the activity goes away.
				if (!mIsBound) {
					startService(new Intent(GameRoomActivity.this,
							BLAPKDownloadService.class));
					bindService(GameRoomActivity.this);
					mIsBound = true;
				}
				// This refresh covers the already-bound case; on a first bind, onServiceConnected
				// also refreshes.
				callRefreshDownloadingState(mPromo);
				break;
			default:
				rst = super.onHandleMessage(msg);
				break;
			}
			return rst;
		}

	}

	/**
	 * Sets no download flag, so the activity opens with mDownloadOnStart false.
	 */
	public static Intent createIntent(Context context, BiliPromo promo) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(context, GameRoomActivity.class);
		bundle.putParcelable(BUNDLE_PROMO, promo);
		intent.putExtras(bundle);
		return intent;
	}

	public static Intent createIntent(Context context, BiliPromo promo,
			boolean downloadOnStart) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(context, GameRoomActivity.class);
		bundle.putParcelable(BUNDLE_PROMO, promo);
		bundle.putBoolean(BUNDLE_DOWNLOAD_ONSTART, downloadOnStart);
		intent.putExtras(bundle);
		return intent;
	}

	public static Intent createIntentForFilter(Context context, BiliPromo promo) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.parse("bili://" + promo.mApkPkg),
				"application/vnd.bili.promo");
		intent.setPackage(context.getPackageName());
		bundle.putParcelable(BUNDLE_PROMO, promo);
		intent.putExtras(bundle);
		return intent;
	}

	public boolean isInstallApk() {
		return GameRoomUtils.isApkInstalled(this, mPromo);
	}

	public void openGAME() {
		GameRoomUtils.openGAME(this, mPromo);
	}

	/**
	 * The install check runs off the main thread and reports only by posting a message to
	 * mHandler.
	 */
	public void checkInstall() {
		new Thread() {
			public void run() {
				if (isInstallApk()) {
					mHandler.sendMessage(Message.obtain(null, GAME_INSTALLED));
				} else {
					mHandler.sendMessage(Message
							.obtain(null, GAME_NOT_INSTALL));
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checking on every resume updates the button after the user installs or removes the game
		// and comes back.
		checkInstall();
	}

	private static final String TYPE_APK_INSTALLED = "apk_installed";

	private static final String TYPE_MANIFEST_META = "android_manifest_meta";

	/**
	 * An apk_installed rule passes only when the game is installed. A manifest-meta rule passes
	 * only when the installed app's meta-data value for the rule's name equals its value, ignoring
	 * case. Any other type throws AssureException.
	 */
	public boolean canPass(BiliPromoGiftRule rule) {
		boolean rst = true;
		if (TYPE_APK_INSTALLED.equalsIgnoreCase(rule.mType)) {
			if (!isInstallApk()) {
				showNotInstallDialog(getString(
						R.string.dialog_msg_need_installed_fmt,
						mPromo.mTitle));
				rst = false;
			}
		} else if (TYPE_MANIFEST_META.equalsIgnoreCase(rule.mType)) {
			if (!TextUtils.isEmpty(rule.mMetaName)
					&& !TextUtils.isEmpty(rule.mMetaValue)) {
				PackageInfo packageInfo = GameRoomUtils.getPackageInfo(this,
						mPromo, PackageManager.GET_META_DATA);
				Bundle metaData = packageInfo.applicationInfo.metaData;
				// metaData is null when the app declares no meta-data
				String installedValue = metaData != null ? metaData
						.getString(rule.mMetaName) : null;
				// equalsIgnoreCase(null) is false, so a missing key counts as a mismatch; a rule
				// value "v2" matches an installed "V2".
				boolean metaMatched = rule.mMetaValue
						.equalsIgnoreCase(installedValue);
				if (!metaMatched) {
					showNotInstallDialog(getString(
							R.string.dialog_msg_need_reinstall_fmt,
							mPromo.mTitle));
					rst = false;
				}
			} else {
				// A rule with an empty name or value fails without any dialog.
				rst = false;
			}
		} else {
			throw new AssureException("error type: " + rule.mType);
		}
		return rst;
	}

	private void showNotInstallDialog(String content) {
		// The service is started and bound before the dialog appears, and only when not yet bound.
		if (!mIsBound) {
			// for bind service
			startService(new Intent(this, BLAPKDownloadService.class));
			mHandler.bindService(this);
			mIsBound = true;
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.gift_faied_to_get)
				.setMessage(content)
				.setPositiveButton(R.string.game_need_download_now,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Restores the download listener and ACTION_START before clicking.
								// This starts a download even when GAME_INSTALLED had swapped in
								// the open-game listener, as in the reinstall case of a meta
								// mismatch.
								if (arg1 == DialogInterface.BUTTON_POSITIVE) {
									mInstallbtn.setTag(ACTION_START);
									mInstallbtn
											.setOnClickListener(mOnInstallBtnClick);
									mInstallbtn.performClick();
								}
							}
						}).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
	}

	private final class FullScreenImageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// The page count is the screenshot count.
			return mImageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == (ImageView) object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int postion) {
			ImageView imageView = new ImageView(GameRoomActivity.this);
			((ViewPager) container).addView(imageView);
			// Each page loads its image only when the pager creates that page; destroyItem removes
			// it again.
			String imgurl = mImageUrls.get(postion).mImageUrl;
			ImageLoader.getInstance().displayImage(imgurl, imageView,
					DefaultDisplayImageOptions.getDefaultOptions());
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}
	}

}
