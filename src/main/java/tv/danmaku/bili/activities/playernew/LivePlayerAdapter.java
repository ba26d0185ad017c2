/*
 * For live playback this adapter hides the seek bar, the split view and the current-time view, and
 * reuses the total-time view as an online-viewer label. Counts arrive through OnlineStateUpdate
 * events and are always stored. The label is redrawn only through a runnable posted 20 ms later,
 * and only while the player controllers are shown. The last count is applied again each time the
 * controllers reappear, and horizontal moving is switched off while live.
 */
package tv.danmaku.bili.activities.playernew;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerParams;

public class LivePlayerAdapter extends GesturePlayerAdapter {

    private TextView mOnlineCountStateView;
    private String mOnlineStateFormat;
    private Integer mOnlineCount;

    /**
     * When the stored count is above zero, the count is shown through the format string. Zero or a
     * negative count falls back to the plain live status text. This runnable is posted only after
     * updateOnlineState has checked that the count is non-null.
     */
    private Runnable upateOnlineStateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOnlineCount > 0) {
                mOnlineCountStateView.setText(String.format(mOnlineStateFormat, mOnlineCount));
            } else {
                mOnlineCountStateView.setText(R.string.PlayerStageStatus_live);
            }

            mOnlineCountStateView.postInvalidate();
        }
    };

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        if (isLivePlaying()) {
            // 隐藏已播放时间
            if (null != mSeekBar) {
                mSeekBar.setVisibility(View.GONE);
            }

            View tmpView = findViewById(R.id.split_view);
            if (null != tmpView) {
                tmpView.setVisibility(View.GONE);
            }

            tmpView = findViewById(R.id.time_current);
            if (null != tmpView) {
                tmpView.setVisibility(View.GONE);
            }

            // 在总时长那加一个在线信息
            mOnlineCountStateView = (TextView) findViewById(R.id.time_total);
            if (null != mOnlineCountStateView) {
                // The format string is loaded only here, so it exists only for live playback with
                // a time_total view present.
                mOnlineStateFormat = getActivity().getString(R.string.PlayerStageStatus_live_online_count);
                mOnlineCountStateView.setText(R.string.PlayerStageStatus_live);
            }
        }
    }

    @Override
    public void onReceiveEvent(IEventMonitor.EventType eventType, Object... datas) {
        // Only the first datum is read, as an Integer. Every event, this one included, is still
        // passed on to the superclass afterwards.
        if (IEventMonitor.EventType.OnlineStateUpdate.equals(eventType) && null != datas && datas.length > 0) {
            updateOnlineState((Integer) datas[0]);
        }

        super.onReceiveEvent(eventType, datas);
    }

    @Override
    protected void onPlayerControllersShow() {
        super.onPlayerControllersShow();
        // Applies the last known count again so the label is current whenever the controllers come
        // back. A null count posts nothing.
        updateOnlineState(mOnlineCount);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected boolean enableHorizontalMoving() {
        return !isLivePlaying();
    }

    @Override
    protected boolean isLivePlaying() {
        PlayerParams params = getPlayerParams();
        // Missing params count as not live, which leaves horizontal moving enabled.
        return null != params ? params.isLive() : false;
    }

    public void updateOnlineState(Integer value) {
        mOnlineCount = value;
        // The value is stored even while the controllers are hidden, so onPlayerControllersShow
        // can apply it later. The view changes through the delayed runnable, never directly from
        // this method.
        if (mOnlineCount != null && isPlayerControllersShown()) {
            postDelay(upateOnlineStateRunnable, 20);
        }
    }
}
