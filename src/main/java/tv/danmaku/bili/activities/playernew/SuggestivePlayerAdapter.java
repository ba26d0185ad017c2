/*
 * Turns player events (seek progress, brightness, volume and aspect-ratio changes) into short
 * toast texts shown over the player's root view. onReceiveEvent builds each text and calls
 * showMessage. showMessage posts it through mHandler, handleMessage receives it, and
 * showMessageAndFade sets up the holder and shows it. The start position of a seek is kept in
 * mBeginProgress between the pre-seek and seeking events, so the progress toast can show an
 * offset. That toast is hidden explicitly through hideMessage when the seek ends. Every event is
 * still passed on to super.onReceiveEvent.
 */
package tv.danmaku.bili.activities.playernew;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import tv.danmaku.android.util.WeakHandler;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerMessages;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.player.view.PlayerToastMessageViewHolder;
import tv.danmaku.bili.activities.player.view.TimeFormater;

public class SuggestivePlayerAdapter extends BasePlayerAdapter {
    private static final int ACTION_HIDE_FADE_MESSAGE = 5030101;
    private static final int ACTION_SHOW_FADE_MESSAGE = 5030100;
    /**
     * Short fade time used for the brightness, volume and aspect-ratio toasts.
     */
    private static final int COMMON_FADE_TIME         = 100;
    /**
     * Far longer than COMMON_FADE_TIME, so the seek progress toast stays up until hideMessage
     * removes it when seeking ends.
     */
    private static final int UNFADE_TIME              = 500000;
    PlayerToastMessageViewHolder mMessageViewHolder = new PlayerToastMessageViewHolder();
    /**
     * Format strings are loaded from resources on first use and then cached, so later events skip
     * the resource lookup.
     */
    private String mBrightnessStateFmt;
    private String mBrightnessStateMinimum;
    /**
     * Seek start position: set by MediaProgressPreSeeking and cleared by MediaProgressSeeked;
     * while it is null, reportProgress leaves out the offset.
     */
    private Integer mBeginProgress;
    private String mProgreesFMT;
    private String mVolumeStateFmt;
    private String mVolumeStateMute;
    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // The adapter itself is the handler's callback, so its handleMessage receives the show and
        // hide actions.
        mHandler = new WeakHandler(this);
    }

    @Override
    public void onActivityStart() {
        // showMessage and hideMessage do nothing without a handler, so one is created here if none
        // exists yet.
        if (mHandler == null) {
            mHandler = new WeakHandler(this);
        }
        super.onActivityStart();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handle = true;
        if (msg.what == ACTION_SHOW_FADE_MESSAGE) {
            PlayerMessages.ToastMessage toastMessage = (PlayerMessages.ToastMessage)msg.obj;
            if(null != toastMessage) {
                showMessageAndFade(toastMessage.text, toastMessage.duration, toastMessage.showAtBottom);
            }
        } else if (msg.what == ACTION_HIDE_FADE_MESSAGE) {
            mMessageViewHolder.dismiss();
        } else {
            // Any message other than the two toast actions falls through to the base adapter, and
            // its result is returned.
            handle = super.handleMessage(msg);
        }
        return handle;
    }

    private void showMessageAndFade(String message, int fadeoutTime, boolean showBottomView) {
        Activity act = getActivity();
        // Nothing is shown for an empty text or when no activity is attached.
        if (null != act && !TextUtils.isEmpty(message)) {
            ViewGroup parentView = (ViewGroup) getRootView();
            if (mMessageViewHolder != null){
                mMessageViewHolder.initView(act, parentView);
                mMessageViewHolder.show(message, fadeoutTime, showBottomView);
            }
        }
    }

    private void showMessage(PlayerMessages.ToastMessage toastMessage) {
        if (mHandler != null) {
            // Dropping a show that is still queued means quick bursts of events, such as a volume
            // drag, display only the newest text.
            mHandler.removeMessages(ACTION_SHOW_FADE_MESSAGE);
            mHandler.obtainMessage(ACTION_SHOW_FADE_MESSAGE, toastMessage).sendToTarget();
        }
    }

    private void hideMessage() {
        if (mHandler != null) {
            // A queued show is cancelled as well, so a progress toast posted late cannot reappear
            // after the hide. Repeated hides are merged into one.
            mHandler.removeMessages(ACTION_SHOW_FADE_MESSAGE);
            mHandler.removeMessages(ACTION_HIDE_FADE_MESSAGE);
            mHandler.sendEmptyMessage(ACTION_HIDE_FADE_MESSAGE);
        }
    }

    @Override
    protected void release() {
        if (mMessageViewHolder != null) {
            // The toast is removed at once, with no fade, before the base adapter releases.
            mMessageViewHolder.forceDismissImmediately();
        }
        super.release();
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void onReceiveEvent(IEventMonitor.EventType type, Object... data) {
        if (IEventMonitor.EventType.MediaProgressPreSeeking.equals(type)) {
            // At least two entries are required, but only the first is read, as the start
            // position.
            if (data != null && data.length > 1) {
                // PreProgress
                mBeginProgress = (Integer) data[0];
            }
        } else if (IEventMonitor.EventType.MediaProgressSeeking.equals(type)){
            // At least three entries are required; current progress and duration come from the
            // data, and the start position comes from the stored mBeginProgress.
            if (data != null && data.length > 2) {
                // CurrentProgress
                // CurrentDuration
                // PreProgress
                reportProgress((Integer) data[0], (Integer) data[1], mBeginProgress, true);
            }
        } else if (IEventMonitor.EventType.MediaProgressSeeked.equals(type)) {
            hideMessage();
            mBeginProgress = null;
        } else if (IEventMonitor.EventType.BrightnessValueChanged.equals(type)) {
            Activity activity = getActivity();
            if (null != activity && null != data && data.length > 0) {
                if (mBrightnessStateFmt == null) {
                    mBrightnessStateFmt = activity.getResources().getString(R.string.PlayerController_toast_message_brightness_state_fmt);
                    mBrightnessStateMinimum = activity.getResources().getString(R.string.PlayerController_toast_message_brightness_state_minimum);
                }

                // brightness
                int bright = (Integer) data[0];
                // A value of 0 or less shows the minimum text; for example, 40 is put into the
                // format string, while 0 or -5 give the minimum text.
                String brightState = bright <= 0 ? mBrightnessStateMinimum : String
                        .format(mBrightnessStateFmt, bright);
                showMessage(PlayerMessages.ToastMessage.obtain(brightState, COMMON_FADE_TIME, false));
            }
        } else if (IEventMonitor.EventType.VolumeValueChanged.equals(type)) {
            Activity activity = getActivity();
            if (null != activity && null != data && data.length > 0) {
                if (mVolumeStateFmt == null) {
                    mVolumeStateFmt = activity.getResources().getString(R.string.PlayerController_toast_message_volume_state_fmt);
                    mVolumeStateMute = activity.getResources().getString(R.string.PlayerController_toast_message_volume_state_mute);
                }

                // volume
                int volume = (Integer) data[0];
                // As with brightness, a volume of 0 or less shows the mute text instead of a
                // number.
                String volumeState = volume <= 0 ? mVolumeStateMute : String
                        .format(mVolumeStateFmt, volume);
                showMessage(PlayerMessages.ToastMessage.obtain(volumeState, COMMON_FADE_TIME, false));
            }
        } else if (IEventMonitor.EventType.AspectRatioChanged.equals(type)) {
            Activity activity = getActivity();
            if (null != activity && null != data && data.length > 0) {
                PlayerStrategy.AspectRatio ratio = (PlayerStrategy.AspectRatio) data[0];
                if (ratio != null) {
                    // No toast is shown when no text exists for the ratio.
                    String temp = PlayerStrategy.GetAspectRatioText(activity, ratio);
                    if (temp != null) {
                        showMessage(PlayerMessages.ToastMessage
                                .obtain(temp, COMMON_FADE_TIME, false));
                    }
                }
            }
        }

        // Runs for every event type, after any toast handling.
        super.onReceiveEvent(type, data);
    }

    /**
     * Builds "current/total" text and adds the seek offset in whole seconds when a start position
     * is known. For example, with pre 50000 and curr 65000 the offset is (65000-50000)/1000 = 15,
     * shown as "+15"; with curr 40000 it is "-10".
     */
    private void reportProgress(Integer curProgress, Integer curDuration, Integer preProgress, boolean showOffset) {
        if (mProgreesFMT == null) {
            mProgreesFMT = getContext().getString(R.string.PlayerController_toast_message_play_progress_fmt);
        }

        long total = curDuration;
        long curr = curProgress;
        String curString = TimeFormater.formatTime((int) curr);
        String totalString = TimeFormater.formatTime((int) total);
        String progressStateMessage;
        if (showOffset && preProgress != null) {
            long pre = preProgress;
            // Integer division truncates toward zero, so a move of -500 becomes 0 and is shown as
            // "+0".
            long offset = (curr - pre) / 1000;
            String offsetString = String.valueOf(offset >= 0 ? "+" + offset : offset);
            progressStateMessage = String.format(mProgreesFMT, curString, totalString,
                    offsetString);
        } else {
            // With no start position, only current and total time are shown.
            progressStateMessage = String.format("%s/%s", curString, totalString);
        }
        showMessage(PlayerMessages.ToastMessage.obtain(progressStateMessage, UNFADE_TIME, false));
    }
}
