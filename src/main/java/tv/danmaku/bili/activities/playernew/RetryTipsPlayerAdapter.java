/*
 * Offers a retry prompt when the codec configuration changes to no player after playback has been
 * prepared at least once. The prompt's button rebuilds the video view, returns to the last
 * position, resets the codec config to the strategy's first choice and resolves the params again.
 */
package tv.danmaku.bili.activities.playernew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerCodecConfig;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.bili.activities.playernew.view.ToastTipsViewHolder;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class RetryTipsPlayerAdapter extends BasePlayerAdapter {
	
	private ToastTipsViewHolder mToastTipsViewHolder = new ToastTipsViewHolder();
	
	private int mLastPosition;
	private boolean mPrepared;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
	}
	
	@Override
	public void onPrepared(IMediaPlayer mp) {
		mPrepared = true;
		super.onPrepared(mp);
	}
	
	@Override
	public void onReceiveEvent(IEventMonitor.EventType eventType, Object... datas) {
		if(IEventMonitor.EventType.CodecConfigChanged.equals(eventType)){
			PlayerCodecConfig config= getPlayerCodecConfig();
			// Only one tip is shown at a time. It is shown for 5*60*1000L = 300000 ms, with its
			// retry button routed to this adapter's onClick.
			if(config != null && PlayerCodecConfig.Player.NONE.equals(config.mPlayer) && mPrepared && !mToastTipsViewHolder.isShow()){
				mToastTipsViewHolder.initView(getActivity(),((ViewGroup) findViewById(R.id.controller_root)));
				mToastTipsViewHolder.setPositiveButton(R.string.PlayerReactTips_retry_playing_action, this);
				mToastTipsViewHolder.show(R.string.PlayerReactTips_unknown_error_on_playing, 5*60*1000L);
			}
			
		}
		
		super.onReceiveEvent(eventType, datas);
	}
	

	@Override
	public int getType() {
		return 0;
	}
	
	@Override
	public void onClick(View v) {
		Activity activity= getActivity();
		if(activity == null){
			return;
		}
		mLastPosition = getCurrentPosition();
		showBufferingView();
		// The position is read before the video view is cleared and replaced, and sought only when
		// positive. super.onClick is not called here.
		setVideoView(null);
		SimplePlayerVideoView videoView= getVideoViewInstance();
		setVideoView(videoView);
		if (mLastPosition > 0) {
			seek(mLastPosition);
		}
		setPlayerCodecConfig(PlayerStrategy
				.getFirstPlayerConfig(getPlayerParams(),
						getActivity()));
		executeResolverTask(getActivity(), null);
		
	}
	

	
}
