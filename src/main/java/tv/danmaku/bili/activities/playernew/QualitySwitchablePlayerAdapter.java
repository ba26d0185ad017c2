/*
 * Adds a quality selector to the player. A button shows the current play index description and
 * opens a single-choice menu of every entry in the VOD list. Picking a different entry cancels any
 * pending switch and starts a resolver task for it. The position captured before the switch is
 * kept in mLastPosition, restored in onPrepared once the new stream is ready, and then reset to
 * -1. The menu is dismissed when the options menu is shown or the controllers hide, and the button
 * is hidden when no play index or description is available.
 */
package tv.danmaku.bili.activities.playernew;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Future;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.MediaQualityPlayerParamsResolver;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.view.SingleChoiceItemsView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;

public class QualitySwitchablePlayerAdapter extends BasePlayerAdapter {
	private static final String TAG = QualitySwitchablePlayerAdapter.class
			.getSimpleName();

	// UI
	private TextView mQualitySelectorButton;
	private SingleChoiceItemsView mQualityOptionMenu;
	/**
	 * Future of the resolver task started by changePlayIndex; cancelChaningPlayIndex cancels and
	 * clears it.
	 */
	private Future<?> mLastTask;

	// Util
	private MediaQualityPlayerParamsResolver mMediaQualityPlayerParamsResolver;

	/**
	 * Position to restore after a quality switch, with -1 meaning none is pending. It stays set
	 * across repeated switches until onPrepared consumes it.
	 */
	private int mLastPosition = -1;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		mQualitySelectorButton = (TextView) findViewById(R.id.media_quality);
		mQualityOptionMenu = (SingleChoiceItemsView) findViewById(R.id.media_quality_options);
		mQualitySelectorButton.setOnClickListener(this);
		updateQualityDescription();
		super.onActivityCreate(savedInstanceState);
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		// Only a positive saved position is sought, so zero or -1 leaves the new stream at its
		// start. The reset to -1 happens either way.
		if (mLastPosition > 0) {
			seek(mLastPosition);
		}
		mLastPosition = -1;
		updateQualityDescription();
		super.onPrepared(mp);
	}

	protected void updateQualityDescription() {
		if (mQualitySelectorButton != null) {
			PlayerContext context = this.getPlayerContext();
			// isSwitchable has already checked each link from context to mPlayIndex for null, so
			// this dereference is reached only when all of them are present.
			if (isSwitchable() && !TextUtils.isEmpty(context.mParams.mMediaResource.mPlayIndex.mDescription)) {
				mQualitySelectorButton.setOnClickListener(this);
				mQualitySelectorButton.setText(context.mParams.mMediaResource.mPlayIndex.mDescription);
				mQualitySelectorButton.setVisibility(View.VISIBLE);
			} else {
				mQualitySelectorButton.setVisibility(View.GONE);
			}
		}
	}

	public void setMediaQualityItems(String[] items, int checkedItem,
			SingleChoiceItemsView.OnItemClickListener onItemClickListener) {
		if (mQualityOptionMenu != null) {
			mQualityOptionMenu.setSingleChoiceItems(items, checkedItem,
					onItemClickListener);
		}
	}

	public void setMediaQualityItems(CharSequence[] items, int checkedItem,
			SingleChoiceItemsView.OnItemClickListener onItemClickListener) {
		if (mQualityOptionMenu != null) {
			mQualityOptionMenu.setSingleChoiceItems(items, checkedItem,
					onItemClickListener);
		}
	}

	public void showMediaQualityItems() {
		if (mQualityOptionMenu != null) {
			showPlayerControllers();
			mQualityOptionMenu.showAt(mQualitySelectorButton);
			sendEvent(IEventMonitor.EventType.MediaQualityMenuShown);
		}
	}

	@Override
	public void onReceiveEvent(IEventMonitor.EventType eventType, Object... datas) {
		if (IEventMonitor.EventType.OptionsMenuShown.equals(eventType)) {
			hideMediaQualityItems();
		}
		super.onReceiveEvent(eventType, datas);
	}

	public void hideMediaQualityItems() {
		if (mQualityOptionMenu != null) {
			mQualityOptionMenu.dismiss();
		}
	}

	public boolean isMediaQualityItemsShown() {
		boolean result = false;
		if (mQualityOptionMenu != null) {
			DebugLog.e(TAG, "isMediaQualityItemsShown:"+mQualityOptionMenu.isShown());
			result = mQualityOptionMenu.isShown();
		}
		return result;
	}

	private boolean isSwitchable() {
		PlayerContext context = this.getPlayerContext();
		return mQualitySelectorButton != null && context != null
				&& context.mParams != null
				&& context.mParams.mMediaResource != null
				&& context.mParams.mMediaResource.mPlayIndex != null;
	}

	/**
	 * 取消当前质量切换任务
	 * */
	protected void cancelChaningPlayIndex() {
		// The resolver is cancelled and dropped only if it is not already cancelled. The task
		// future is cancelled with interruption and dropped separately.
		if (mMediaQualityPlayerParamsResolver != null
				&& !mMediaQualityPlayerParamsResolver.isCanceld()) {
			mMediaQualityPlayerParamsResolver.cancel();
			mMediaQualityPlayerParamsResolver = null;
		}
		if (mLastTask != null) {
			mLastTask.cancel(true);
			mLastTask = null;
		}
	}

	/**
	 * 开始切换到by 清晰度
	 * */
	protected void changePlayIndex(int which) {
		// 先取消切换任务
		cancelChaningPlayIndex();
		// 切换之前先获取当前播放的位置，如果当前位置无效则取上一次的位置。
		int currentPosition = (mLastPosition)<=-1?getCurrentPosition():mLastPosition;

		// With no pending switch (mLastPosition is -1), the player position is read, e.g. 42000.
		// During a pending switch, the saved 42000 is reused so a second quick switch keeps it. A
		// negative reading falls back to mLastPosition.
		if (currentPosition < 0) {
			currentPosition = mLastPosition;
		}
		mLastPosition = currentPosition;
		// The resolver receives the chosen VOD list index as which, together with the saved
		// position.
		mMediaQualityPlayerParamsResolver = new MediaQualityPlayerParamsResolver(
				getActivity(), getHandler(), null, getPlayerContext(), which,
				currentPosition);
		mLastTask = executeResolverTask(getActivity(),
				mMediaQualityPlayerParamsResolver);
	}

	public void showMediaQualityOptions() {
		PlayerContext paramsHolder = getPlayerContext();
		if (paramsHolder == null) {
			return;
		}

		MediaResource mediaResource = paramsHolder.mParams.mMediaResource;
		if (mediaResource == null || mediaResource.mVodIndex == null) {
			return;
		}

		final int checkedItem;
		final ArrayList<CharSequence> itemList = new ArrayList<CharSequence>();
		ArrayList<PlayIndex> videoList = mediaResource.mVodIndex.mVodList;
		PlayIndex playIndex = mediaResource.mPlayIndex;
		if (videoList == null || videoList.size() == 0 || playIndex == null) {
			return;

		}
		int __checkedItem = 0;
		// checkedItem ends as the last index whose description equals the current one, or 0 if
		// none match. For example, descriptions [A, B, C] with B playing give 1.
		for (int i = 0; i < videoList.size(); i++) {
			if (playIndex.mDescription.equals(videoList.get(i).mDescription)) {
				__checkedItem = i;
			}
			itemList.add(videoList.get(i).mDescription);
		}
		checkedItem = __checkedItem;

		CharSequence[] items = itemList.toArray(new CharSequence[itemList
				.size()]);

		setMediaQualityItems(items, checkedItem,
				new SingleChoiceItemsView.OnItemClickListener() {
					@Override
					public void onClick(SingleChoiceItemsView view, int which) {
						view.dismiss();
						hidePlayerControllers();
						// Choosing the already checked item only dismisses the menu and hides the
						// controllers, without switching.
						if (checkedItem != which) {
							changePlayIndex(which);
						}
					}
				});
		showMediaQualityItems();

	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs for every view, including the quality button.
		if (v == mQualitySelectorButton) {
			showMediaQualityOptions();
		}

		super.onClick(v);
	}

	@Override
	protected void onPlayerControllersHide() {
		hideMediaQualityItems();
		super.onPlayerControllersHide();
	}

}
