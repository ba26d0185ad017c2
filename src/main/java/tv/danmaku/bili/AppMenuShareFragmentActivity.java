package tv.danmaku.bili;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import tv.danmaku.android.ToastHelper;

/**
 * A menu screen with a share item (menu_share): subclasses fill the share content with
 * setShareMedia (the share SDK's per-platform contents in mController) and a plain ACTION_SEND
 * intent with setShareIntent; showShareDialog opens the share panel, or Android's chooser for
 * the intent when no share media was set.
 */
public class AppMenuShareFragmentActivity extends AppMenuFragmentActivity {

	protected UMSocialService mController;
	private boolean mHasShareMedia;
	private Intent mShareIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mController = UMServiceFactory.getUMSocialService(getShareCategoryName());
		super.onCreate(savedInstanceState);
	}

	/**
	 * The share service's descriptor; one service (and its content) per name.
	 */
	protected String getShareCategoryName() {
		return "share.default";
	}

	/**
	 * Sets what each platform shares: title and description with the link url, the image (may
	 * be null) and, for the microblog, the video link (else the image). material is the short
	 * text with the link for platforms that take plain text.
	 */
	public void setShareMedia(String title, String description, String url, String material, UMImage image, UMVideo video) {
		setPlatformMedia(new WeiXinShareContent(image), title, description, url);
		setPlatformMedia(new CircleShareContent(image), material, description, url);
		setPlatformMedia(new QQShareContent(image), title, description, url);
		setPlatformMedia(new QZoneShareContent(image), title, description, url);
		setPlatformMedia(video != null ? new SinaShareContent(video) : new SinaShareContent(image), title, material, url);

		String text = material == null ? "" : material;
		if (!TextUtils.isEmpty(url) && !text.contains(url))
			text = text.length() == 0 ? url : text + " " + url;
		mController.setShareContent(text);
		if (image != null)
			mController.setShareMedia(image);
		mHasShareMedia = true;
	}

	private void setPlatformMedia(BaseShareContent media, String title, String text, String url) {
		media.setTitle(title);
		media.setShareContent(text);
		media.setTargetUrl(url);
		mController.setShareMedia(media);
	}

	public void setShareIntent(Intent intent) {
		mShareIntent = intent;
	}

	/**
	 * May be called from any thread (e.g. a web page's script bridge); the panel opens on the UI
	 * thread.
	 */
	public void showShareDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				try {
					if (mHasShareMedia) {
						mController.openShare(AppMenuShareFragmentActivity.this, false);
					} else if (mShareIntent != null) {
						startActivity(Intent.createChooser(mShareIntent, getString(R.string.menu_share)));
					}
				} catch (ActivityNotFoundException e) {
					ToastHelper.showToastShort(AppMenuShareFragmentActivity.this, R.string.menu_share);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_share) {
			showShareDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
