/*
 * Turns touches and key presses on the player's controller underlay into seek, volume, brightness
 * and play/pause actions. onActivityStart waits 300 ms, measures the touch area, builds a
 * PlayerGestureListener and a PlayerGestureDetector, and attaches this adapter as the touch
 * listener. onTouch records which view was touched and feeds the detector, which sends every
 * ACTION_UP to the listener's onUp and drops moves while gestures are disabled in the player
 * params. Horizontal scrolls drag the seek bar within a capped range, and vertical scrolls in the
 * left third change brightness and in the right third change volume. D-pad keys reuse the same
 * listener for stepwise volume and seek changes.
 */
package tv.danmaku.bili.activities.playernew;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import tv.danmaku.android.AudioManagerHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.BrightnessController;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.bili.activities.player.VolumeController;

public class GesturePlayerAdapter extends BasePlayerAdapter implements
        View.OnTouchListener {
    public static final String TAG = GesturePlayerAdapter.class.getSimpleName();

    /**
     * Built by the delayed start task; until then onTouch returns false for every event.
     */
    private GestureDetector mGestureScanner;
    /**
     * Fraction of the seek bar max, or of the duration when the max is not positive, moved per
     * D-pad left/right press; a max of 1000 gives a step of 10.
     */
    private static final float DPAD_SEEK_STEP = 0.01f;

    private View mGestureView;
    /**
     * Holds the vertical brightness and volume bars; its padding copies the controller view's
     * padding while the controllers are shown.
     */
    private ViewGroup mBarsGroup;

    private PlayerGestureListener mGestureListener;
    private ViewGroup mControllerViewGroup;
    protected SeekBar mSeekBar;
    /**
     * Last view passed to onTouch; tap, double tap and horizontal seek act only when it is the
     * underlay, so touches on the preloading overlay don't trigger them.
     */
    private View mTouchingView;

    private ViewGroup mBrightnessBar;
    private ViewGroup mVolumeBar;
    private ViewGroup mTopGroup;
    private ViewGroup mBottomControllersGroup;


    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        mGestureView = findViewById(R.id.controller_underlay);
        // Without the underlay no other view is looked up and the method returns before the base
        // class call.
        if(null == mGestureView) {
            return;
        }

        mBarsGroup = (ViewGroup) findViewById(R.id.vertically_bars_group);
        mControllerViewGroup = (ViewGroup) findViewById(R.id.controller_view);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mTopGroup = (ViewGroup) findViewById(R.id.top);
        mBottomControllersGroup = (ViewGroup) findViewById(R.id.bottom_controllers_group);
        mBrightnessBar = (ViewGroup) findViewById(R.id.brightness_bar);
        mVolumeBar = (ViewGroup) findViewById(R.id.volume_bar);

        super.onActivityCreate(savedInstanceState);
    }

    @Override
    public void onActivityStart() {
        if(null != mGestureView) {
            // Runs 300 ms later, when the underlay may have been laid out; the field is checked
            // again inside because the runnable runs after this method returns.
            mGestureView.postDelayed(new Runnable() {
                public void run() {
                    if(null == mGestureView) {
                        return;
                    }

                    // A listener already present means an earlier start already ran, so the
                    // overlay listener below is not attached twice; the listener and detector
                    // themselves are rebuilt on each start.
                    boolean hadListener = mGestureListener != null;

                    // try to get a good value
                    int gestureWidth = mGestureView.getWidth();
                    int gestureHeight = mGestureView.getHeight();
                    if (gestureWidth <= 0 || gestureHeight <= 0) {
                        SimplePlayerVideoView videoView = getVideoView();
                        if (null != videoView) {
                            gestureWidth = videoView.getWidth();
                            gestureHeight = videoView.getHeight();
                        }
                    }
                    // Last fallback is the display, with the longer side taken as width so the
                    // area is treated as landscape; a 1080x1920 display gives 1920 by 1080.
                    if (gestureWidth <= 0 || gestureHeight <= 0) {
                        Activity activity = getActivity();
                        if (null != activity) {
                            DisplayMetrics displayerMetrics = activity.getResources().getDisplayMetrics();
                            if (null != displayerMetrics) {
                                gestureWidth = Math.max(displayerMetrics.widthPixels, displayerMetrics.heightPixels);
                                gestureHeight = Math.min(displayerMetrics.widthPixels, displayerMetrics.heightPixels);
                            }
                        }
                    }

                    // Each new listener creates its own volume and brightness controllers and
                    // replaces any earlier one.
                    mGestureListener = new PlayerGestureListener(getActivity(), mBrightnessBar, mVolumeBar, gestureWidth, gestureHeight);
                    mGestureScanner = new PlayerGestureDetector(getContext().getApplicationContext(), mGestureListener);
                    mGestureView.setOnTouchListener(GesturePlayerAdapter.this);

                    if(!hadListener) {
                        // 设置预加载图层触摸事件
                        View overlayView = findViewById(R.id.preloading_overlay);
                        if(null != overlayView) {
                            overlayView.setOnTouchListener(GesturePlayerAdapter.this);
                        }
                    }
                }
            }, 300);
        }
        super.onActivityStart();
    }

    @Override
    protected void onPlayerControllersShow() {
        // Padding is applied before the base class shows the controllers and cleared only after it
        // hides them.
        updateBarGroupPaddings(false);
        super.onPlayerControllersShow();
    }

    @Override
    protected void onPlayerControllersHide() {
        super.onPlayerControllersHide();
        updateBarGroupPaddings(true);
    }

    @Override
    protected void release() {
        // Runs the pending seek-mode exit at once, so the top and bottom groups hidden during a
        // gesture seek are made visible again before release.
        if(null != mGestureListener) {
            if(null != mGestureListener.mExitGestureSeekmode) {
                mGestureListener.mExitGestureSeekmode.run();
            }
        }
        super.release();
    }

    // 底层对于控制拦会相应TouchEvent, 这里补充一点空白区域防止对于重要事件的误触
    private void updateBarGroupPaddings(boolean reset) {
        // With reset false the bars group takes the controller view's four paddings; with reset
        // true all four go back to 0. Either view missing makes this do nothing.
        if (null == mControllerViewGroup || null == mBarsGroup) {
            return;
        }

        if (!reset) {
            mBarsGroup.setPadding(
                    mControllerViewGroup.getPaddingLeft(),
                    mControllerViewGroup.getPaddingTop(),
                    mControllerViewGroup.getPaddingRight(),
                    mControllerViewGroup.getPaddingBottom());
        } else {
            mBarsGroup.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        // Recorded before dispatch so the listener callbacks can tell the underlay from the
        // preloading overlay.
        mTouchingView = view;
        return null != mGestureScanner && mGestureScanner.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Arrow keys are handled only after the delayed start task has built the listener; before
        // that they go to the base class.
        if(null != mGestureListener) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // 手动触发音量变化的时候, 同步音量ui显示
                    mGestureListener.mVolumeController.changeVolumeDiff(1);
                    // The bar hides 4 s after the last press, because hideBarControllers removes
                    // the pending hide before posting it again.
                    mGestureListener.hideBarControllers(4000);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // 手动触发音量变化的时候, 同步音量ui显示
                    mGestureListener.mVolumeController.changeVolumeDiff(-1);
                    mGestureListener.hideBarControllers(4000);
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mGestureListener.seekRelative(-DPAD_SEEK_STEP);
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mGestureListener.seekRelative(DPAD_SEEK_STEP);
                    return true;

                default:
                    break;
            }
        }

        // Stop and pause both pause without stopping and show the controllers; either key, and
        // play, go to the base class when playback is already in the requested state.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                togglePlay();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                DebugLog.i(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                togglePlay();
                return true;

            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                DebugLog.i(TAG, "KEYCODE_MEDIA_STOP/PAUSE");
                if (isPlaying()) {
                    pause();
                    showPlayerControllers();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                DebugLog.i(TAG, "KEYCODE_MEDIA_PLAY");
                if (!isPlaying()) {
                    play();
                    return true;
                }
                break;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 手势处理类
     */
    private class PlayerGestureDetector extends GestureDetector {
        /**
         * Also stores the listener in the adapter's field; onActivityStart assigns the same
         * instance just before.
         */
        public PlayerGestureDetector(Context context, PlayerGestureListener listener) {
            super(context, listener);
            mGestureListener = listener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean retValue = true;
            // ACTION_UP first goes to the listener's onUp, which SimpleOnGestureListener does not
            // call; because onUp returns false, the up event still reaches GestureDetector and
            // taps are still detected.
            if (event.getAction() != MotionEvent.ACTION_UP ||
                    (null == mGestureListener) || !mGestureListener.onUp(event)) {
                PlayerParams playerParams = getPlayerParams();
                // With gestures disabled in PlayerParams only ACTION_MOVE is dropped, so down, up,
                // taps and double taps still work while scrolls get no moves; dropped moves return
                // false.
                if(null != playerParams &&
                        (event.getAction() == MotionEvent.ACTION_MOVE &&
                        playerParams.mEnableGesture == false)) {
                    retValue = false;
                } else {
                    retValue = super.onTouchEvent(event);
                }
            }
            return retValue;
        }
    }

    /**
     * 手势事件监听器
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Cap in milliseconds on how much of the video one full-width swipe can cover, scaled to
         * seek bar units in getMaxSeekableValueFromGesture.
         */
        private static final int MAX_SEEKABLE_VALUE = 90 * 1000;
        private static final float MIN_SEEKABLE_PROGRESS_FACTOR = 0.02f;
        private static final float SAFE_AREA_DISTANCE_IN_DP = 48f;

        // 用于记录横向移动产生的SeekToPosition
        private int mSeekbarProgress;
        /**
         * Progress when the drag began; every scroll computes its target from this and the total
         * offset since down, not from the last step.
         */
        private int mSeekBarStartProgress;
        /**
         * The two move flags lock a gesture to one axis until onUp clears them;
         * mInGestureSeekingMode stays true while a seek drag is in progress.
         */
        private boolean mInHorizontalMoving;
        private boolean mInVerticalMoving;
        private boolean mInGestureSeekingMode;

        // Gesture Mode Storage
        public VolumeController mVolumeController;
        public BrightnessController mBrightnessController;
        /**
         * -1 means not yet computed; once a positive duration is seen the value is cached for the
         * life of this listener, which is rebuilt on each activity start.
         */
        private int mMaxSeekableValue = -1;
        /**
         * Touch area size fixed at construction; it sets the edge zones and turns pixel offsets
         * into fractions.
         */
        private int mGestureWidth;
        private int mGestureHeight;

        public PlayerGestureListener(
                Activity activity, ViewGroup brightnessLayout, ViewGroup volumeLayout,
                int gestureWidth, int gestureHeight) {
            mVolumeController = new VolumeController(activity, AudioManager.STREAM_MUSIC, volumeLayout);
            mBrightnessController = new BrightnessController(activity, brightnessLayout);
            mGestureWidth = gestureWidth;
            mGestureHeight = gestureHeight;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Each touch down refreshes the shown position, hides the bars at once and marks the
            // brightness and volume start points; returning true keeps the rest of the gesture
            // coming to this view.
            updateCurrentPosition(getCurrentPosition(), getDuration());
            hideBarControllers(0);
            mBrightnessController.startChange();
            mVolumeController.startChange();
            return true;
        }

        public boolean onUp(MotionEvent e) {
            // Bars hide after 500 ms, a seek drag in progress is committed at the last dragged
            // progress, and both axis locks are cleared; false lets the detector still handle the
            // up event.
            hideBarControllers(500);
            endDragingSeekBar(mSeekbarProgress);
            if (mInHorizontalMoving) {
                mInHorizontalMoving = false;
            }
            if (mInVerticalMoving) {
                mInVerticalMoving = false;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 防止误触Action俩次触发
            return handleScroll(e1, e2, distanceX, distanceY) || super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean retValue = false;
            // Taps that end a seek or an axis move, or that land on the overlay, are ignored; with
            // an underlay the tap becomes a click on it, and the show/hide toggle is used only
            // when mGestureView is null.
            if (!mInGestureSeekingMode
                    && !mInHorizontalMoving
                    && !mInVerticalMoving
                    && mTouchingView == mGestureView) {

                if(null != mGestureView) {
                    // 触发手势事件时候，音量改变，seek后都不置为真(on touch事件的时候，就置为真），用touchingview只为真来过滤
                    mGestureView.performClick();
                } else {
                    if (isPlayerControllersShown()) {
                        hidePlayerControllers();
                    } else {
                        showPlayerControllers();
                    }
                }

                retValue = super.onSingleTapConfirmed(e);
            }
            return retValue;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean retValue = false;
            // Only a double tap on the underlay toggles playback; on any other view it defers to
            // the default.
            if (mGestureView != mTouchingView) {
                retValue = super.onDoubleTap(e);
            } else {
                togglePlay();
                retValue = super.onDoubleTap(e);
            }
            return retValue;
        }

        /**
         * Restarts the hide timer: onDown passes 0, onUp 500 and the volume keys 4000, and a later
         * call cancels the earlier pending hide.
         */
        public void hideBarControllers(int delatime) {
            removeCallbacks(mHideUIRunnable);
            postDelay(mHideUIRunnable, delatime);
        }

        private final boolean handleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (null == e1 || null == e2) {
                return false;
            }

            boolean result = false;

            // 手势触发范围
            float e1X = e1.getX();
            float OFFSET_SCREEN_X = 0.01f;
            // Starts in the left 1% or right 5% of the width are ignored; a width of 1920 accepts
            // starts between 19.2 and 1824 px.
            if (e1X < mGestureWidth * OFFSET_SCREEN_X || e1X > mGestureWidth * (1.0f - (OFFSET_SCREEN_X * 5))) {
                return false;
            }

            float e1Y = e1.getY();
            float OFFSET_SCREEN_Y = 0.1f;
            // Starts in the top 10% or bottom 5% of the height are ignored too.
            if (e1Y < mGestureHeight * OFFSET_SCREEN_Y || e1Y > mGestureHeight * 0.95f) {
                return false;
            }

            // The axis is picked from this step's larger distance: distanceY -12 with distanceX 3
            // gives 9 and a vertical move, and equal distances do nothing.
            float diff = Math.abs(distanceY) - Math.abs(distanceX);
            if (diff > 0) {
                result = onVertialMove(e1, e2, distanceX, distanceY);
            } else if (diff < 0) {
                if(enableHorizontalMoving()) {
                    result = onHorizontalMove(e1, e2, distanceX, distanceY);
                }
            }

            return result;
        }

        public int getMaxSeekableValueFromGesture() {
            int retValue = 0;
            int duration = getDuration();
            // Returns 0 without caching while the duration is not positive.
            if (duration <= 0) {
                retValue = 0;
            } else {
                if (mMaxSeekableValue == -1) {
                    // 小于90*1000ms使用duration，超过90*1000ms计算得到单次滑动的最大值重设seekbar
                    float factor = (float)(MAX_SEEKABLE_VALUE) / duration;

                    // 不超过1
                    if (factor > 1f) {
                        factor = 1f;
                    }
                    // 滑动的最大值就是seakbar显示的最大值
                    mMaxSeekableValue = (int)(mSeekBar.getMax() * factor);
                }
                retValue = mMaxSeekableValue;
            }
            return retValue;
        }

        /**
         * Moves by varFactor of the range from the current playback position, not the seek bar
         * value, and runs the full start, change and stop tracking sequence as a user drag would;
         * max 1000, position 500 and -0.01 give 490.
         */
        public void seekRelative(float varFactor) {
            if(null == mSeekBar) {
                return;
            }

            int progressMax = mSeekBar.getMax();
            if(progressMax <= 0) {
                progressMax = getDuration();
            }

            if(progressMax > 0) {
                // 这里用回调上面去的值来进行更新, 更新得到未处理的值
                int preProgress = getCurrentPosition();
                int progress = (int)(preProgress + ((float) progressMax) * varFactor);

                // 如果进度偏移太少，无法影响进度，则强制四舍五入
                if(progress == preProgress) {
                    // With max 50 and step 0.01 the offset is 0.5, which truncates to no change,
                    // so the result becomes 1 more or 1 less.
                    if(varFactor > 0) {
                        progress += 1;
                    } else {
                        progress -= 1;
                    }
                }

                // 夹紧到区间
                progress = Math.min(Math.max(progress, 0), progressMax);

                onStartTrackingTouch(mSeekBar);
                onProgressChanged(mSeekBar, progress, true);
                updateCurrentPosition(progress, progressMax);
                onStopTrackingTouch(mSeekBar);
                DebugLog.ifmt(TAG, "seekRelative %d -> %d", preProgress, progress);
            }
        }

        /**
         * Start progress is read after onStartTrackingTouch, and every later drag in this gesture
         * is measured from it.
         */
        private void beginDragingSeekBar() {
            mInGestureSeekingMode = true;
            onStartTrackingTouch(mSeekBar);
            mSeekBarStartProgress = mSeekBar.getProgress();
        }

        /**
         * Clamps to 0 through max, sends progress as user input and re-enters seeking mode on each
         * move, which also cancels a pending exit.
         */
        private void dragSeekBar(int progress) {
            progress = Math.max(progress, 0);
            progress = Math.min(progress, mSeekBar.getMax());

            onProgressChanged(mSeekBar, progress, true);
            updateCurrentPosition( progress, mSeekBar.getMax() );

            enterGestureSeekingMode();
        }

        public void endDragingSeekBar(int progress) {
            // Only acts while a drag is active, so onUp after a tap or a vertical move changes
            // nothing here.
            if (mInGestureSeekingMode) {
                mInGestureSeekingMode = false;
                mSeekBar.setProgress(progress);
                onStopTrackingTouch(mSeekBar);
                exitGestureSeekingMode();
            }
        }

        private void enterGestureSeekingMode() {
            removeCallbacks(mExitGestureSeekmode);
            // If the controllers were hidden, the top and bottom groups are hidden first so only
            // the seek area appears; mExitGestureSeekmode makes them visible again.
            if (!isPlayerControllersShown()) {
                if(null != mTopGroup) {
                    mTopGroup.setVisibility(View.GONE);
                }
                if(null != mBottomControllersGroup) {
                    mBottomControllersGroup.setVisibility(View.GONE);
                }
                showPlayerControllers();
            } else {
                showPlayerControllers();
            }
            mInGestureSeekingMode = true;
        }

        public void exitGestureSeekingMode() {
            mInGestureSeekingMode = false;
            removeCallbacks(mExitGestureSeekmode);
            // Controllers are restored 1.5 s later; a new drag before then cancels this in
            // enterGestureSeekingMode.
            postDelay(mExitGestureSeekmode, 1500);
        }

        private final boolean onHorizontalMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Refuses when the gesture is already locked to vertical or the touch is not on the
            // underlay.
            if(mInVerticalMoving || mGestureView != mTouchingView) {
                return false;
            }

            // seekbar横向滑动
            float delatFactorX = getDeltaFactorX(e1, e2);

            // 仅处理拉动超过进度条2%进行拖动
            if(mSeekBar != null &&
                    (Math.abs(delatFactorX) >= MIN_SEEKABLE_PROGRESS_FACTOR || mInGestureSeekingMode)) {
                // enter gesture mode
                if (!mInGestureSeekingMode) {
                    beginDragingSeekBar();
                }
                // The factor is start x minus current x over the width, so a swipe right is
                // negative and moves forward; start 300, cap 150 and a half-width swipe right
                // (-0.5) give 375.
                mSeekbarProgress = (int) (mSeekBarStartProgress - (float)getMaxSeekableValueFromGesture() * delatFactorX);
                DebugLog.i(TAG, "progress:" + mSeekbarProgress + "delatFactorX:" + delatFactorX);
                dragSeekBar(mSeekbarProgress);

                if (!mInHorizontalMoving) {
                    mInHorizontalMoving = true;
                }
            }
            return false;
        }

        private final boolean onVertialMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(mInHorizontalMoving) {
                return false;
            }

            float x1 = e1.getX();
            float x2 = e2.getX();
            // Integer division splits the width into thirds; a width of 1920 gives 640, and 1280
            // after doubling below. A move that starts or ends in the middle third, or crosses a
            // boundary, does nothing.
            float safeX = mGestureWidth / 3;

            // 亮度事件
            if (x1 < safeX && x2 < safeX) {
                float deltaFactorY = getDeltaFactorY(e1, e2);
                mBrightnessController.change(deltaFactorY);
                if (!mInVerticalMoving) {
                    mInVerticalMoving = true;
                }
                Activity activity = getActivity();
                if(null != activity) {
                    // The resulting brightness is sent as a whole percent through sendEvent.
                    int value = (int)(mBrightnessController.getPercentageValue(activity) * 100);
                    sendEvent(IEventMonitor.EventType.BrightnessValueChanged, value);
                }
                return false;
            }

            // 音量事件
            safeX *= 2;
            if (x1 > safeX && x2 > safeX) {
                float deltaFactorY = getDeltaFactorY(e1, e2);
                mVolumeController.change(deltaFactorY);
                if (!mInVerticalMoving) {
                    mInVerticalMoving = true;
                }

                Activity activity = getActivity();
                if(null != activity) {
                    // Volume is read back from the music stream after the change and sent as a
                    // whole percent.
                    int value = (int)(AudioManagerHelper.getPercentageStreamVolumeValue(activity, AudioManager.STREAM_MUSIC) * 100);
                    sendEvent(IEventMonitor.EventType.VolumeValueChanged, value);
                }
                return false;
            }
            return false;
        }

        private Runnable mHideUIRunnable = new Runnable() {
            @Override
            public void run() {
                // Hides only the bars that are currently shown.
                if(mBrightnessController.isUIShown()) {
                    mBrightnessController.hideUI();
                }

                if(mVolumeController.isUIShown()) {
                    mVolumeController.hideUI();
                }
            }
        };

        /**
         * Runs when a SeekMode is end
         */
        public Runnable mExitGestureSeekmode = new Runnable() {
            @Override
            public void run() {
                // Hides the controllers only in simplified seeking mode, then makes the top and
                // bottom groups visible when they are not shown.
                if(isSimplifiedSeekingUIMode()) {
                    hidePlayerControllers();
                }

                if(null != mTopGroup && !mTopGroup.isShown()) {
                    mTopGroup.setVisibility(View.VISIBLE);
                }

                if(null != mBottomControllersGroup && !mBottomControllersGroup.isShown()) {
                    mBottomControllersGroup.setVisibility(View.VISIBLE);
                }
            }
        };

        /**
         * @param e1
         * @param e2
         * @return percentage of Y axis
         */
        private final float getDeltaFactorY(MotionEvent e1, MotionEvent e2) {
            // Returns 0 for a zero-size area instead of dividing; positive when the finger moved
            // up, so a quarter-height swipe up gives 0.25.
            if (mGestureHeight <= 0) {
                return 0f;
            }

            final float deltaY = e1.getY() - e2.getY();
            float deltaFactorY = deltaY / (float) mGestureHeight;
            return deltaFactorY;
        }

        /**
         * @param e1
         * @param e2
         * @return percentage of X axis
         */
        private final float getDeltaFactorX(MotionEvent e1, MotionEvent e2) {
            // Returns 0 for a zero width; positive when the finger moved left.
            if (mGestureWidth <= 0) {
                return 0f;
            }

            final float deltaX = e1.getX() - e2.getX();
            float deltaFactorX = deltaX / (float) mGestureWidth;
            return deltaFactorX;
        }
    }

    /**
     * A subclass can return false to turn off horizontal seeking; vertical gestures still work.
     */
    protected boolean enableHorizontalMoving() {
        return true;
    }
}
