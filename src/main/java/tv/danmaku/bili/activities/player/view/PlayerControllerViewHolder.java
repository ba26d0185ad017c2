/*
 * Drives the playback controller overlay for a video player that has a danmaku layer kept in step
 * with it. The class binds the controller views and toggles play and pause on both players. It
 * shows the overlay and hides it after a delay, and it turns seek-bar drags, gestures and key
 * presses into seeks. Timed work runs through a private Handler that holds only a weak reference:
 * delayed fade-out, a 500 ms progress refresh while visible, a clock update every 31 s and a
 * deferred seek. Four side panels are inflated on first use and share one PopupWindow, whose
 * dismiss listener clears the open panel's flag and restores navigation-bar hiding. initView must
 * run first, setLivePlayingMode before it, and setPlayer and setNavHider before the methods that
 * use those objects without null checks.
 */
package tv.danmaku.bili.activities.player.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.support.SystemUIHelper;
import tv.danmaku.android.support.SystemUINavHider;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.Common;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.danmakufilter.BlockListStorageUtils;
import tv.danmaku.bili.activities.player.OnProgressDragListener;
import tv.danmaku.bili.activities.player.PlayerCodecConfig;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.player.PlayerVideoView;
import tv.danmaku.bili.activities.preferences.binders.KeepPlayerInBackgroundPrefBinder;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.utils.ResourceTextHelper;
import tv.danmaku.bili.view.danmaku.IDanmakuPlayer;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;
import tv.danmaku.bili.widget.CheckBoxGroup;
import tv.danmaku.bili.widget.LabelSeekbar;
import tv.danmaku.bili.widget.RadioGridGroup;
import tv.danmaku.bili.widget.SidePannel;

/**
 * Registered in initView as the key listener of the root view, so D-pad centre, Space, Enter, the
 * media keys and Menu pressed while the root has focus reach onKey.
 */
public final class PlayerControllerViewHolder implements View.OnKeyListener {
    public static String TAG = PlayerControllerViewHolder.class.getName();

    /**
     * 进度条调节区间
     */
    public static final int SEEK_MAX_VALUE = 1000;


    /**
     * Compared with getDuration in getMaxSeekableValueFromGesture. A duration of 300000 gives
     * 90000 / 300000 = 0.3 of the bar, which is 300 seek units. Any duration of 90000 or less
     * allows the whole 1000-unit bar.
     */
    public static final int MAX_SEEKABLE_DURATION_FROM_GESTRUE = 90000;
    public static final float MIN_SEEKABLE_PROGRESS_FACTOR = 0.02f;



    /**
     * Message codes handled by ProgressHandler.handleMessage. Each must stay distinct, because
     * removeMessages and the switch there match on these values alone.
     */
    private static final int FADE_OUT = 1;

    private static final int SHOW_PROGRESS = 2;

    private static final int MSG_REFRESH_PHONE_STATUS = 3;
    private static final int PENDING_SEEK = 4;

    /**
     * seekRelative re-arms PENDING_SEEK on every step, so a run of key presses is applied once,
     * 3000 ms after the last one.
     */
    private static final int PENDING_SEEK_DELAY = 3000; // 打开进度条、调节进度条(包括触&键盘)等状态，3秒钟后执行seek/

    private static final int DEFAULT_FADE_DELAY_MS = 5000; // 默认5秒渐隐hide PlayerController
    private static final int NEVER_FADE = Integer.MAX_VALUE; // 从不隐藏PlayerController

    /**
     * Passed as oldState to reportProgress, whose switch chooses the matching
     * OnProgressDragListener callback; any other value reports nothing.
     */
    private static final int DRAGGING_START = 1; // 拖动进度条实况
    private static final int DRAGGING = 2; // 拖动进度条中
    private static final int DRAGGING_END = 3; // 拖动进度条终

    /**
     * Image levels for mPlayPauseButton: showPlayPause sets LEVEL_CAN_PAUSE while the player is
     * playing and LEVEL_CAN_PLAY otherwise.
     */
    private static int LEVEL_CAN_PLAY = 0;
    private static int LEVEL_CAN_PAUSE = 1;

    /**
     * Levels applied to the top compound drawable of mToggleDanmakuButton by setDanmakuOpen and
     * setDanmakuClosed.
     */
    private static int LEVEL_DANMAKU_IS_OPEN = 0;
    private static int LEVEL_DANMAKU_IS_CLOSED = 1;


    /**
     * Radio ids of the completion-actions group. getActionById and getIdByAction translate between
     * this array and PLAYER_COMPLETION_ACTIONS by index and fall back to index 2, so both arrays
     * need the same length and order.
     */
    static int[] PLAYER_COMPLETION_APTIONS_IDS  = new int[]{
            R.id.completion_actions_pause,
            R.id.completion_actions_loop,
            R.id.completion_actions_switch_part,
            R.id.completion_actions_switch_part_loop,
            R.id.completion_actions_exit
    };
    // 与 PLAYER_COMPLETION_APTIONS_IDS 按下标一一对应
    static int[] PLAYER_COMPLETION_ACTIONS  = new int[]{
            PlayerStrategy.PLAYER_COMPLETION_ACTION_PAUSE,
            PlayerStrategy.PLAYER_COMPLETION_ACTION_LOOP,
            PlayerStrategy.PLAYER_COMPLETION_ACTION_PLAY_NEXT,
            PlayerStrategy.PLAYER_COMPLETION_ACTION_PLAY_NEXT_LOOP,
            PlayerStrategy.PLAYER_COMPLETION_ACTION_QUIT
    };

    /**
     * Created in initView; it carries every delayed UI task for this holder and must exist before
     * show, hide or any seek method runs.
     */
    private ProgressHandler mProgressHandler;
    private View mBackButton;
    private TextView mTitle;
    private SeekBar mSeekBar;
    private TextView mTimeCurrent;
    private TextView mTimeEnd;

    private ImageView mPlayPauseButton;
    private Button mToggleDanmakuButton;
    private Button mToggleAspectRatioButton;
    private View mLockPlayerButton;
    private View mMediaInfo,mSendDanmaku;

    /**
     * Set by setPlayer; togglePlayPause, showPlayPause, setProgress and the seek helpers
     * dereference it without checking for null.
     */
    private PlayerVideoView mPlayer;
    /**
     * Formatted duration cached by setProgress and placed into the text that reportProgress
     * builds. It stays null until setProgress gets past its early return for dragging or live
     * mode.
     */
    private String mPlayerDurationText;
    private IDanmakuPlayer mDanmakuPlayer;
    /**
     * Set to true by the SHOW_PROGRESS case of ProgressHandler, not by show itself, and set to
     * false by hide. Until that message runs, repeated show calls repeat the first-show work.
     */
    private boolean mShowing;
    /**
     * Flipped by the Menu key in onKey; while true the controller stays up without fading and has
     * focus for D-pad navigation.
     */
    public boolean mControllerFocused;
    /**
     * True from startSeek until endSeek. While it is set, setProgress leaves the bar alone and
     * user moves of the bar only preview the time instead of seeking.
     */
    private boolean mDragging;
    private SystemUINavHider mNavHider;

    private ViewGroup mRootView;
    private ViewGroup mTopGroup;
    private ViewGroup mBottomControllersGroup;
    private ViewGroup mItemsGroup;
    private View mItemPlayer;
    private View mItemDanmaku;
    private View mItemBlockDanmaku;
    private View mItemOrientation;
    private View mItemInfo;

    /**
     * Each side panel is inflated once and kept. Its shown flag is true while it is the content of
     * mPopupWindow, and the panel's hide method or mOnDismissListener clears it.
     */
    private SidePannel mPlayerOptionsPannel;
    private boolean mPlayerOptionsPannelShown;

    private SidePannel mDanmakuOptionsPannel;
    private boolean mDanmakuOptionsPannelShown;

    private SidePannel mPageListPannel;
    private boolean mPageListPannelShown;

    private SidePannel mDanmakuBlockPannel;
    private boolean mDanmakuBlockPannelShown;

    /**
     * One PopupWindow serves all four panels. initPopupWindow creates it around the first panel
     * opened, and later openings only swap its content view.
     */
    private PopupWindow mPopupWindow;

    private ListView mDanmakuListView;
    private DanmakuBlockListAdapter mBlockListAdapter;
    private View mDanmakuActivedItemsEmptyView;
    private View mDanmakuBlockButton;

    private PageListAdapter mPageListAdapter;
    private GridView mPageListView;
    private TextView mPageListSelector;
    /**
     * The value -1 means no page is chosen yet; showPageListPannel then derives the page from the
     * player's params holder.
     */
    private int mPageListSelectedPosition = -1;
    /**
     * The value 0 means the column count has not been computed. The first showPageListPannel call
     * computes it and later openings reuse it.
     */
    private int mPageListColumnCount;

    private TextView mQualityButton;
    private SingleChoiceItemsView mQualityOptionMenu;

    /**
     * Format for drag feedback, filled by reportProgress with the current time, the total time and
     * the signed difference in seconds.
     */
    private String mProgreesFMT;
    private PlayerParams mPlayerParams;

    /**
     * Loaded only in the live branch of initView and used by updateOnlineState.
     */
    private String mOnlineStateFormat;
    private boolean mIsLivePlaying;

    private OnProgressDragListener mPorgressDragListener;

    private CheckBoxGroup mBlockOptionsGroup;
    private CheckBox mDuplicateMergingCheckBox;

    private ResourceTextHelper.ResourceTextHolder mTextHolderTextSize;
    private ResourceTextHelper.ResourceTextHolder mTextHolderMaxOnScreen;
    private ResourceTextHelper.ResourceTextHolder mTextHolderStrokeWidthScaling;
    private ResourceTextHelper.ResourceTextHolder mTextHolderSppedFactor;
    private ResourceTextHelper.ResourceTextHolder mTextHolderTransparency;
    private LabelSeekbar mOptionTextSize;
    private LabelSeekbar mOptionMaxOnScreen;
    private LabelSeekbar mOptionStrokeWidthScaling;
    private LabelSeekbar mOptionSpeedFactor;
    private LabelSeekbar mOptionTransparency;
    private TextView mTextViewStrokeWidthScaling;

    private RadioGridGroup mCompletionActionsGroup;
    private CheckBox mEnableGestureCheckBox,mKeepBackgroundCheckBox;

    /**
     * Set while a gesture seek is in progress. show then skips revealing the navigation bar, and
     * the fade after the gesture depends on this mode.
     */
    private boolean mInGestureSeekmode;
    /**
     * Copy of the nav hider's enable-hide setting taken in setNavHider. The panels turn hiding
     * off, and mOnDismissListener restores this value.
     */
    private boolean mEnableHide;
    /**
     * Bar progress taken when a gesture drag begins. getSeekBarProgress returns it so the caller
     * can compute offsets from a fixed origin.
     */
    private int mSeekBarStartProgress;
    private int mOnlineCount;
    private TextView mPlayMode;
    private TextView mNetworkStatus;
    private TextView mDateTime;
    /**
     * Records whether playback was already stopped when the block panel opened, so the dismiss
     * listener resumes only playback that showDanmakuBlockOptions paused. In live mode it is
     * forced to true, so live playback is never toggled.
     */
    private boolean mPausedBeforeBlockPanelShowing;

    /**
     * Scratch list refilled by initDMOptionsValue with the block checkbox ids to tick; it is
     * cleared on each use so stale ids don't carry over.
     */
    List<Integer> mBlockedIdList=new ArrayList<Integer>();

    /**
     * A tap toggles both players and restarts the standard 5-second fade, so the controller stays
     * up a little after the tap.
     */
    private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
            showAndFade();
        }
    };
    /**
     * Posted 200 ms after a toggle in live mode, so that the icon is set from isPlaying at that
     * later moment instead of at once.
     */
    private Runnable mUpdatePlayPauseButtonState = new Runnable() {
        @Override
        public void run() {
            showPlayPause();
        }
    };

    /**
     * Current display ratio cycled by toggleAspectRatio; callers apply the returned value to the
     * video view.
     */
    public PlayerStrategy.AspectRatio mAspectRatio = PlayerStrategy.AspectRatio.RATIO_ADJUST_CONTENT;

    private Runnable mUpdateOnlineStateRunable = new Runnable() {
        @Override
        public void run() {
            updateOnlineState(mOnlineCount);
        }
    };
    /**
     * Receives real touch drags. The gesture methods beginDragingSeekBar, dragSeekBar and
     * endDragingSeekBar also call it directly, so both paths share the start, continue and end
     * logic.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Updated after the DRAGGING_START report, so the DRAGGING and DRAGGING_END reports of the
        // same drag measure their difference from where the drag began.
        int mStartProgress = 0;
        public void onStartTrackingTouch(SeekBar bar) {
            startSeek();
            reportProgress(DRAGGING_START, bar.getProgress(), mStartProgress);
            mStartProgress = bar.getProgress();
        }

        // Changes made by code, such as the progress refresh, only update the time label through
        // continueSeek. Only user changes are reported to the drag listener.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {

            continueSeek(progress, fromuser);
            if (fromuser) {
                reportProgress(DRAGGING, progress, mStartProgress);
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            endSeek(bar.getProgress());
            reportProgress(DRAGGING_END, bar.getProgress(), mStartProgress);
        }
    };

    /**
     * The value -1 means not yet computed. The first positive duration fixes the result for the
     * rest of this holder's life.
     */
    private int mMaxSeekableValue = -1;
    /**
     * Posted 100 ms after a gesture ends by exitGestureSeekMode; clearGestureSeekMode clears the
     * flag without that delay.
     */
    public Runnable mExitGestureSeekmode = new Runnable() {

        @Override
        public void run() {
            mInGestureSeekmode = false;
        }
    };




    /**
     * Must run before every other method, because it looks up all child views by id and creates
     * the handler. The root starts GONE with mShowing false. Its live-mode changes only happen if
     * setLivePlayingMode(true) ran earlier.
     */
    public void initView(ViewGroup playerControllerView) {
        mRootView = playerControllerView;
        mTopGroup = (ViewGroup) mRootView.findViewById(R.id.top);
        mBottomControllersGroup = (ViewGroup) mRootView.findViewById(R.id.bottom_controllers_group);
        mBackButton = mRootView.findViewById(R.id.back);
        mTitle = (TextView) mRootView.findViewById(R.id.title);
        mSeekBar = (SeekBar) mRootView.findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        // The bar is scaled to 0..SEEK_MAX_VALUE rather than to the media duration; all seek
        // arithmetic converts with progress * duration / 1000.
        mSeekBar.setMax(SEEK_MAX_VALUE);
        mTimeCurrent = (TextView) mRootView.findViewById(R.id.time_current);
        mTimeEnd = (TextView) mRootView.findViewById(R.id.time_total);
        mPlayPauseButton = (ImageView) mRootView.findViewById(R.id.play_pause);
        mPlayPauseButton.setOnClickListener(mPlayPauseListener);
        mPlayPauseButton.setImageLevel(LEVEL_CAN_PAUSE);

        mPlayMode = (TextView) mRootView.findViewById(R.id.play_mode);

        mLockPlayerButton = mRootView.findViewById(R.id.lock_player);
        mToggleAspectRatioButton = (Button) mRootView.findViewById(R.id.toggle_aspect_ratio_button);
        mToggleDanmakuButton = (Button) mRootView.findViewById(R.id.toggle_danmaku_button);
        mMediaInfo = mRootView.findViewById(R.id.media_info);
        mSendDanmaku=mRootView.findViewById(R.id.send_danmaku);
        mShowing = false;
        // Starts fully GONE; hide later uses INVISIBLE, so after the first show the controller
        // keeps its layout space.
        mRootView.setVisibility(View.GONE);
        mRootView.setOnKeyListener(this);

        //附加的
        mProgressHandler = new ProgressHandler(this);
        mDateTime = (TextView) mRootView.findViewById(R.id.date_time);
        // Starts the clock loop; the MSG_REFRESH_PHONE_STATUS handler reschedules itself every 31
        // s for as long as mDateTime exists.
        mProgressHandler.sendEmptyMessage(MSG_REFRESH_PHONE_STATUS);
        mItemsGroup = (ViewGroup) mRootView.findViewById(R.id.options_menu_items);
        mItemPlayer = mItemsGroup.findViewById(R.id.options_menu_item_player);
        mItemDanmaku = mItemsGroup.findViewById(R.id.options_menu_item_danmaku);
        mItemBlockDanmaku = mItemsGroup.findViewById(R.id.options_menu_item_block);
        mItemOrientation = mItemsGroup.findViewById(R.id.options_menu_item_orientation);
        mItemInfo = mItemsGroup.findViewById(R.id.options_menu_item_info);
        mNetworkStatus = (TextView) mRootView.findViewById(R.id.network_status);
        mProgreesFMT = mRootView.getContext().getString(R.string.PlayerController_toast_message_play_progress_fmt);

        mPageListSelector = (TextView) mRootView.findViewById(R.id.page_list_selector);

        mQualityButton = (TextView) mRootView.findViewById(R.id.media_quality);
        mQualityOptionMenu = (SingleChoiceItemsView) mRootView.findViewById(R.id.media_quality_options);
        // Live streams have no seekable timeline, so the page selector, seek bar and divider are
        // removed and the current-time label shows the live status text, later replaced by the
        // online count.
        if (mIsLivePlaying) {
            mPageListSelector.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mRootView.findViewById(R.id.split_view).setVisibility(View.GONE);
            mOnlineStateFormat =
                    mRootView.getResources().getString(R.string.PlayerStageStatus_live_online_count);
            mTimeCurrent.setText(R.string.PlayerStageStatus_live);
        }

    }


    /**
     * Drops the callbacks set by initView and setOnChildClickListener so the views stop calling
     * into this holder and the player.
     */
    public void removeListeners() {
        mBackButton.setOnClickListener(null);
        mSeekBar.setOnSeekBarChangeListener(null);
        mPlayPauseButton.setOnClickListener(null);
        mLockPlayerButton.setOnClickListener(null);
        mToggleAspectRatioButton.setOnClickListener(null);
        mToggleDanmakuButton.setOnClickListener(null);
        mMediaInfo.setOnClickListener(null);
        mSendDanmaku.setOnClickListener(null);

        //附加
        mItemPlayer.setOnClickListener(null);
        mItemBlockDanmaku.setOnClickListener(null);
        mItemDanmaku.setOnClickListener(null);
        mItemOrientation.setOnClickListener(null);
        mItemInfo.setOnClickListener(null);
    }

    public View getView() {
        return mRootView;
    }

    /**
     * showPlayMode reads mPlayer.mCodecConfig right away, so player must not be null;
     * initPlayerParams then caches its params.
     */
    public void setPlayer(PlayerVideoView player) {
        mPlayer = player;
        showPlayMode();
        initPlayerParams();
    }

    public void setDanmakuPlayer(IDanmakuPlayer danmakuPlayer) {
        mDanmakuPlayer = danmakuPlayer;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * The enable-hide value is taken at this point; later changes made directly on the nav hider
     * are not seen until the panels restore this copy.
     */
    public void setNavHider(SystemUINavHider navHider) {
        mNavHider = navHider;
        mEnableHide = mNavHider.isEnableHide();
    }
    /**
     * A single listener serves every button, so it must tell them apart by view id; seek and
     * play/pause keep their own listeners set in initView.
     */
    public void setOnChildClickListener(View.OnClickListener l) {
        mBackButton.setOnClickListener(l);
        mToggleDanmakuButton.setOnClickListener(l);
        mLockPlayerButton.setOnClickListener(l);
        mToggleAspectRatioButton.setOnClickListener(l);
        mMediaInfo.setOnClickListener(l);
        mSendDanmaku.setOnClickListener(l);

        //附加
        mItemPlayer.setOnClickListener(l);
        mItemBlockDanmaku.setOnClickListener(l);
        mItemDanmaku.setOnClickListener(l);
        mItemOrientation.setOnClickListener(l);
        mItemInfo.setOnClickListener(l);
        mQualityButton.setOnClickListener(l);

        mPageListSelector.setOnClickListener(l);
    }

    public void togglePlayPause() {
        togglePlayPause(false);
    }

    //播放暂停
    public void togglePlayPause(boolean toggleShowHide) {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            if (mDanmakuPlayer != null) {
                mDanmakuPlayer.pause();
            }
            if (toggleShowHide) {
                showAndFade();
            }
        } else {
            mPlayer.start();
            if (mDanmakuPlayer != null) {
                mDanmakuPlayer.resume();
            }
            if (toggleShowHide) {
                hide();
            }
        }
        if (mIsLivePlaying) {
            mPlayPauseButton.postDelayed(mUpdatePlayPauseButtonState, 200);
        } else {
            showPlayPause();
        }
    }


    /**
     * Reads the live player state, so it is safe to call after any start, pause or seek to resync
     * the icon.
     */
    public void showPlayPause() {
        if (mPlayer.isPlaying()) {
            mPlayPauseButton.setImageLevel(LEVEL_CAN_PAUSE);
        } else {
            mPlayPauseButton.setImageLevel(LEVEL_CAN_PLAY);
        }
    }

    /**
     * Forces the play icon without asking the player, for callers that know playback has stopped.
     */
    public void showPause() {
        mPlayPauseButton.setImageLevel(LEVEL_CAN_PLAY);
    }

    /**
     * Labels the decoding mode from the player's codec config; a player type with no case here
     * leaves the label as it was.
     */
    public void showPlayMode() {
        PlayerCodecConfig codecConfig = mPlayer.mCodecConfig;
        switch (codecConfig.mPlayer) {
            case ANDROID_PLAYER:
                mPlayMode.setText(R.string.PlayMode_android_player_hw);
                break;
            case VLC_PLAYER:
                if (codecConfig.couldUseVLCHW()) {
                    mPlayMode.setText(R.string.PlayMode_vlc_player_hw_sw);
                } else {
                    mPlayMode.setText(R.string.PlayMode_vlc_player_sw);
                }
                break;
        }
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom in that order, so index 1 is the
     * top drawable; without a top drawable nothing changes.
     */
    public void setDanmakuOpen() {
        if (mToggleDanmakuButton.getCompoundDrawables()[1] != null) {
            mToggleDanmakuButton.getCompoundDrawables()[1].setLevel(LEVEL_DANMAKU_IS_OPEN);
        }
    }

    public void setDanmakuClosed() {
        if (mToggleDanmakuButton.getCompoundDrawables()[1] != null) {
            mToggleDanmakuButton.getCompoundDrawables()[1].setLevel(LEVEL_DANMAKU_IS_CLOSED);
        }
    }

    /**
     * Cycles with getNext and shows the ratio's code as the top drawable level. The caller
     * receives the new ratio and must apply it to the video.
     */
    public PlayerStrategy.AspectRatio toggleAspectRatio() {
        mAspectRatio = mAspectRatio.getNext();
        if (mToggleAspectRatioButton.getCompoundDrawables()[1] != null) {
            mToggleAspectRatioButton.getCompoundDrawables()[1].setLevel(mAspectRatio.getRatioCode());
        }
        return mAspectRatio;
    }

    public boolean isShowing() {
        return mShowing;
    }

    

        // 显示
        public void show() {
            // Only while mShowing is false does this refresh progress and the network label and
            // make the root visible. mShowing turns true only once SHOW_PROGRESS is handled.
            if (!mShowing) {
                setProgress();
                setNetworkStaus();
                mRootView.setVisibility(View.VISIBLE);

                if (!mInGestureSeekmode) {
                    // Outside a gesture seek the navigation bar is revealed as usual. During a
                    // gesture the bar stays hidden and the root's padding is zeroed so the overlay
                    // lays itself out without that space.
                    mNavHider.show();
                } else {
                    mRootView.setPadding(0, 0, 0, 0); // 需要自行采取姿态(padding)
                }
            }
            // Run on every call, even when already showing: the icon is resynced and SHOW_PROGRESS
            // is sent at once to restart the 500 ms refresh loop.
            showPlayPause();
            mProgressHandler.sendEmptyMessage(SHOW_PROGRESS);
            if (mIsLivePlaying) {
                mRootView.post(mUpdateOnlineStateRunable);
            }
        }

    

        /**
         * 显示且不自动隐藏
         */
        public void showNoFade() {
            // show may leave a FADE_OUT message queued; removing it keeps the controller up until
            // hide or a new fade is requested.
            show();
            mProgressHandler.removeMessages(FADE_OUT);
        }

        // 显示并隐藏
        public void showAndFade() {
            showAndFade(DEFAULT_FADE_DELAY_MS);
        }

        // 显示并隐藏
        public void showAndFade(int timeout) {
            // show runs first, then any earlier FADE_OUT is replaced, so only the newest timeout
            // counts. A timeout of 0 shows the controller but leaves an earlier pending fade in
            // place.
            show();
            Message msg = mProgressHandler.obtainMessage(FADE_OUT);
            if (timeout != 0) {
                mProgressHandler.removeMessages(FADE_OUT);
                mProgressHandler.sendMessageDelayed(msg, timeout);
            }
        }

    

        // 隐藏
        public void hide() {
            // The quality menu and options menu are closed even when the controller is already
            // hidden, so they never float over the video alone.
            hideMediaQualityItems();
            hideOptionsMenu();
            if (mShowing) {
                try {
                    mProgressHandler.removeMessages(SHOW_PROGRESS);
                    // enterGestureSeekMode may have set these groups GONE while hidden; they are
                    // restored now so the next show displays the full controller.
                    mTopGroup.setVisibility(View.VISIBLE); // always show
                    mBottomControllersGroup.setVisibility(View.VISIBLE); // always
                                                                        // show
                    mRootView.setVisibility(View.INVISIBLE); // visible, but
                                                                // shown
                                                                // transparent
                                                                // （keep
                                                                // occupy
                                                                // layout
                                                                // place）

                } catch (IllegalArgumentException ex) {
                }
                mShowing = false;
            }
        }

        /**
         * An empty active-network name hides the label. Otherwise Common.getMobileName supplies a
         * readable name, or the raw name when that is empty, upper-cased with Locale.US so the
         * device language can't change the letters.
         */
        private void setNetworkStaus() {
            Context context = mRootView.getContext();
            if (context != null) {
                String networkName = ConnectivityManagerHelper.getActiveNetworkName(context);
                if (TextUtils.isEmpty(networkName)) {
                    mNetworkStatus.setVisibility(View.GONE);
                } else {
                    String networkReadableName = Common.getMobileName(context, networkName);
                    if (TextUtils.isEmpty(networkReadableName)) {
                        networkReadableName = networkName;
                    }
                    mNetworkStatus.setText(networkReadableName
                            .toUpperCase(Locale.US));
                    mNetworkStatus.setVisibility(View.VISIBLE);
                    
                }
            }
        }

        // 播放、缓冲进度显示
        private int setProgress() { // return current position;
            // Returns 0 without touching the bar while the user is dragging, so the refresh loop
            // can't pull the thumb away, and in live mode, which has no timeline.
            if (mDragging || mIsLivePlaying) {
                return 0;
            }
            long position = mPlayer.getCurrentPosition();
            long duration = mPlayer.getDuration();
            // Skipped when the duration is not positive, which also avoids dividing by zero. For
            // example position 45000 of duration 180000 gives 1000 * 45000 / 180000 = 250.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = (long) SEEK_MAX_VALUE * position / duration;

                mSeekBar.setProgress((int) pos);
            }
            // The buffer percentage is 0..100 and the bar is 0..1000, so multiplying by 10 aligns
            // the two; 37 % becomes secondary progress 370.
            int percent = mPlayer.getBufferPercentage();
            mSeekBar.setSecondaryProgress(percent * 10);

            // position、duration 显示
            mTimeCurrent.setText(TimeFormater.formatTime(position));
            mPlayerDurationText = TimeFormater.formatTime(duration);
            if (!mIsLivePlaying)
                mTimeEnd.setText(mPlayerDurationText);
            showPlayPause();
            // The position is narrowed to int for callers; SHOW_PROGRESS ignores the return value.
            return (int) position;

        }
        /**
         * seekDistance is a signed fraction of the whole bar. The first call enters drag mode.
         * Each call moves only the bar, and the real seek happens in endSeek once PENDING_SEEK
         * fires 3000 ms after the last call.
         */
        public void seekRelative(float seekDistance) {
            if (!mDragging) {
                startSeek();
            }
            int maxProgress = mSeekBar.getMax();
            int prevProgress = mSeekBar.getProgress();
            // For example progress 400 with distance 0.05 gives 400 + 1000 * 0.05 = 450. Distance
            // 0.0004 adds only 0.4, which truncates to 400.
            int newProgress = (int) (prevProgress + maxProgress * seekDistance);
            // When truncation cancels the move, the progress is nudged by one unit in the step's
            // direction so every call moves the bar; a distance of exactly 0 counts as negative
            // and steps back one.
            if (newProgress == prevProgress) { // must change
                if (seekDistance > 0.0f) {
                    newProgress += 1;
                } else {
                    newProgress -= 1;
                }
            }
            // apply min and max
            newProgress = Math.min(Math.max(newProgress, 0), maxProgress);
            // A programmatic setProgress reaches onProgressChanged with fromuser false, so this
            // only refreshes the time label without seeking.
            mSeekBar.setProgress(newProgress);
            DebugLog.ifmt(TAG, "seekRelative %d -> %d", prevProgress, newProgress);

            // Replacing the pending message restarts the 3-second countdown, which delays the seek
            // while steps keep coming.
            mProgressHandler.removeMessages(PENDING_SEEK);
            mProgressHandler.sendEmptyMessageDelayed(PENDING_SEEK, PENDING_SEEK_DELAY);
        }

        /**
         * A one-hour fade (1000 * 60 * 60 ms) keeps the controller up for the whole drag. Stopping
         * SHOW_PROGRESS keeps the refresh loop from overwriting the thumb; endSeek restarts it.
         */
        private void startSeek() {
            showAndFade(1000 * 60 * 60);
            mDragging = true;
            mProgressHandler.removeMessages(SHOW_PROGRESS);
        }

        /**
         * Converts bar units back to a position for the time label. For example 250 of a 180000
         * duration gives 250 * 180000 / 1000 = 45000. Since duration is a long, the product can't
         * overflow int.
         */
        private void continueSeek(int progress, boolean fromuser) {
            assert mPlayer != null;
            // Changes made by code only refresh the label, because the player is already at that
            // position or the seek waits for later.
            if (!fromuser) {
                if (mPlayer != null) {
                    long duration = mPlayer.getDuration();
                    long newtime = (progress * duration) / SEEK_MAX_VALUE;
                    mTimeCurrent.setText(TimeFormater.formatTime((int) newtime));
                }
                return;
            }

            if (mDragging) {
                long duration = mPlayer.getDuration();
                long newtime = (progress * duration) / SEEK_MAX_VALUE;
                mTimeCurrent.setText(TimeFormater.formatTime((int) newtime));
            } else {
                // A user change without a drag in progress seeks at once, because no endSeek will
                // follow to apply it.
                applySeek(progress);
            }
        }

        /**
         * Used by the PENDING_SEEK message to apply whatever position the bar holds when the
         * countdown ends.
         */
        private void endSeek() {
            endSeek(mSeekBar.getProgress());
            showAndFade();
        }

        /**
         * The seek is applied before mDragging is cleared, so setProgress then reads the new
         * player position instead of the old one. SHOW_PROGRESS is sent because startSeek removed
         * the refresh loop.
         */
        private void endSeek(int progress) {
            applySeek(progress);
            mDragging = false;
            setProgress();
            showPlayPause();
            showAndFade();
            mProgressHandler.sendEmptyMessage(SHOW_PROGRESS);
        }

        /**
         * Moves both players to progress * duration / 1000. When PlayerStrategy.seekOnlyBuffered
         * holds, the target is capped at 30000 before the buffered end and is ignored if it falls
         * closer than 5000 past the current position.
         */
        private void applySeek(int progress) {
            long duration = mPlayer.getDuration();
            long newposition = (progress * duration) / SEEK_MAX_VALUE;
            // For example duration 600000 at 50 % buffered gives seekableEnd 300000 - 30000 =
            // 270000, and position 100000 gives seekableBegin 105000. A target of 400000 is cut to
            // 270000, while a target of 102000 returns without seeking or updating the label.
            if (PlayerStrategy.seekOnlyBuffered(mPlayer.mParamsHolder)) {
                long seekableBegin = mPlayer.getCurrentPosition() + 5000L;
                long seekableEnd = (mPlayer.getBufferPercentage() * duration / 100) - 30000L;
                newposition = Math.min(newposition, seekableEnd);
                if (newposition < seekableBegin) {
                    return;
                }
            }
            // The old position is read before seekTo so the danmaku player learns both ends of the
            // jump and can realign its comments.
            long fromPosition = mPlayer.getCurrentPosition();
            mPlayer.seekTo((int) newposition);
            if (mDanmakuPlayer != null) {
                mDanmakuPlayer.seek(fromPosition, newposition);
            }
            mTimeCurrent.setText(TimeFormater.formatTime(newposition));
        }

        /**
         * Shorthand that always includes the signed difference from the drag's start in the label.
         */
        private void reportProgress(int oldState, Integer newProgrees, Integer startProgrress) {
            reportProgress(oldState, newProgrees, startProgrress, true);
        }

        /**
         * Builds the drag feedback text and forwards it with the progress and SEEK_MAX_VALUE to
         * the drag listener. Without a listener, seek bar or new progress it does nothing. The
         * Integer arguments are unboxed, so startProgrress is checked for null before use.
         */
        private void reportProgress(int oldState, Integer newProgrees, Integer startProgrress, boolean showDiffText) {
            if (mPorgressDragListener == null || mSeekBar == null || newProgrees == null)
                return;

            int  max = SEEK_MAX_VALUE;
            long duration = mPlayer.getDuration();
            // For example new progress 300 and start progress 250 with duration 600000 give times
            // 180000 and 150000, a difference of 30000 / 1000 = 30 seconds, shown as "+30". A
            // backward drag shows its own minus sign.
            long newtime = (newProgrees * duration) / max;
            String time = TimeFormater.formatTime((int) newtime);
            if (showDiffText && startProgrress != null) {
                long startTime = (startProgrress * duration) / max;
                long diff = (newtime - startTime) / 1000;
                String diffTime = String.valueOf(diff >= 0 ? "+" + diff : diff);
                time = String.format(mProgreesFMT,
                        time, mPlayerDurationText, diffTime);
            } else {
                // Without the difference, the label is just current time and total time joined by
                // a slash.
                time = String.format("%s/%s", time, mPlayerDurationText);
            }
            switch (oldState) {
                case DRAGGING_START:
                    mPorgressDragListener.onProgressDraggingStart(newProgrees, max, time);
                    break;
                case DRAGGING:
                    mPorgressDragListener.onProgressDragging(newProgrees, max, time);
                    break;
                case DRAGGING_END:
                    mPorgressDragListener.onProgressDraggingEnd(newProgrees, max, time);
                    break;
            }

        }

    
        /**
         * Entry point for gesture seeking. The mode flag is set before the start callback so show,
         * called inside startSeek, keeps the navigation bar hidden. The starting progress is saved
         * for getSeekBarProgress.
         */
        public void beginDragingSeekBar() {
            mInGestureSeekmode = true;
            mSeekListener.onStartTrackingTouch(mSeekBar);
            mSeekBarStartProgress = mSeekBar.getProgress();
        }

        /**
         * The gesture's target is clamped to 0..1000. setProgress then previews the time through a
         * fromuser-false callback, and the explicit call with true reports DRAGGING to the
         * listener.
         */
        public void dragSeekBar(int progress) {
            progress = Math.min(Math.max(progress, 0), SEEK_MAX_VALUE);
            mSeekBar.setProgress(progress);
            mSeekListener.onProgressChanged(mSeekBar, progress, true);
            // Called on every move; while the controller is hidden, the top and bottom groups are
            // set GONE so the seek feedback appears without the rest of the controller.
            enterGestureSeekMode();
        }

        /**
         * Ignored unless a gesture seek is active, so a stray end call can't trigger a seek.
         * Otherwise the final progress is applied through the same stop-tracking path as a touch
         * drag.
         */
        public void endDragingSeekBar(int progress) {

            if (isInGestureSeekMode()) {
                mSeekBar.setProgress(progress);
                mSeekListener.onStopTrackingTouch(mSeekBar);
                exitGestureSeekMode();
            }

        }

        /**
         * Returns the progress saved when the gesture began, not the bar's current progress.
         */
        public int getSeekBarProgress() {
            return mSeekBarStartProgress;
        }

        /**
         * Converts the 90000 gesture limit into bar units. For example duration 300000 gives p =
         * 0.3 and 300 units, while duration 60000 gives p = 1.5, capped to 1.0, and 1000 units.
         * Without a player or a positive duration it returns 0 and caches nothing.
         */
        public int getMaxSeekableValueFromGesture() {
            if (mPlayer != null) {
                int duration = mPlayer.getDuration();
                if (duration > 0) {
                    if (mMaxSeekableValue != -1) {
                        return mMaxSeekableValue;
                    }
                    float p = MAX_SEEKABLE_DURATION_FROM_GESTRUE / (float) duration;
                    if (p > 1.0f) p = 1.0f;
                    mMaxSeekableValue = (int) (SEEK_MAX_VALUE * p);
                    return mMaxSeekableValue;
                }
            }
            return 0;

        }

        public boolean isInGestureSeekMode() {
            return mInGestureSeekmode;
        }

        /**
         * The groups are only hidden when the controller isn't already showing, so a gesture
         * during a normal show leaves the full controller in place.
         */
        public void enterGestureSeekMode() {
            if (!mShowing) {
                mTopGroup.setVisibility(View.GONE);
                mBottomControllersGroup.setVisibility(View.GONE);
            }
            mInGestureSeekmode = true;
        }

        /**
         * The mode flag is cleared 100 ms later through mExitGestureSeekmode. If the controller
         * was hidden before the gesture, FADE_OUT is queued 100 ms later to hide it again.
         */
        public void exitGestureSeekMode() {
            mProgressHandler.postDelayed(mExitGestureSeekmode, 100);
            if (!mShowing) {
                // When BuildHelper.isApi11_18_JELLY_BEAN_MR2 and SystemUIHelper.hasNavigationBar
                // are true and hiding is enabled, no fade is queued and the controller stays until
                // something else hides it.
                if (BuildHelper.isApi11_18_JELLY_BEAN_MR2()
                        && SystemUIHelper.hasNavigationBar(mRootView.getContext())
                        && mEnableHide) {
                    return;
                } else {
                    mProgressHandler.sendEmptyMessageDelayed(FADE_OUT, 100);
                }
            }
        }

        /**
         * Clears the mode at once, unlike exitGestureSeekMode; it neither restores the control
         * groups nor schedules a fade.
         */
        public void clearGestureSeekMode() {

            mInGestureSeekmode = false;
    }

    /**
     * Maps a radio id to its completion action by index. An unknown id falls back to index 2,
     * PLAYER_COMPLETION_ACTION_PLAY_NEXT.
     */
    private static int getActionById(int id) {
        int action = PLAYER_COMPLETION_ACTIONS[2];
        for (int i = 0; i < PLAYER_COMPLETION_APTIONS_IDS.length; i++) {
            if (id == PLAYER_COMPLETION_APTIONS_IDS[i]) {
                action = PLAYER_COMPLETION_ACTIONS[i];
                break;
            }
        }
        return action;
    }

    /**
     * Reverse of getActionById. An unknown action selects the radio at index 2, so the group
     * always shows a checked option.
     */
    private static int getIdByAction(int action) {
        int id = PLAYER_COMPLETION_APTIONS_IDS[2];
        for (int i = 0; i < PLAYER_COMPLETION_ACTIONS.length; i++) {
            if (action == PLAYER_COMPLETION_ACTIONS[i]) {
                id = PLAYER_COMPLETION_APTIONS_IDS[i];
                break;
            }
        }
        return id;
    }

    /**
     * Only ACTION_DOWN is handled, so each press acts once. Centre, Space and Enter toggle
     * playback and return false, leaving the event to other handlers. Media keys return true only
     * when they change the state. Menu always returns true.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        
        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        togglePlayPause(true);
                        
                    }
                    break;
                // Always consumed, but unlike the centre key it neither shows nor hides the
                // controller, only updates the icon.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    DebugLog.i(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                    togglePlayPause();
                    result = true;
                    break;
                }
                // A play key while already playing does nothing and returns false; otherwise both
                // players start and the controller is hidden.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    DebugLog.i(TAG, "KEYCODE_MEDIA_PLAY");
                    if (!mPlayer.isPlaying()) {
                        mPlayer.start();
                        if (mDanmakuPlayer != null) {
                            mDanmakuPlayer.resume();
                        }
                        showPlayPause();
                        hide();
                        result = true;
                    }
                    break;
                // Stop and pause share a branch: both pause the video and danmaku and show the
                // controller with the default fade.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    DebugLog.i(TAG, "KEYCODE_MEDIA_STOP/PAUSE");
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                        if (mDanmakuPlayer != null) {
                            mDanmakuPlayer.pause();
                        }
                        showPlayPause();
                        showAndFade();
                        result = true;
                    }
                    break;
                // Menu alternates between a persistent, focused controller and a hidden one.
                case KeyEvent.KEYCODE_MENU:
                    if (mControllerFocused) {
                        exitControllerFocusedMode();
                    } else {
                        enterControllerFocuseMode();
                    }
                    result = true;
                    break;
                default:
                    DebugLog.efmt(TAG, "onKey %s", event.toString());
                    break;
            }
        }
        return result;
    }

    /**
     * Hides the controller first, then clears the flag so the next Menu press enters focus mode
     * again.
     */
    public void exitControllerFocusedMode() {
        hide();
        mControllerFocused = false;
    }

    /**
     * showNoFade keeps the controller until Menu is pressed again. The danmaku toggle button takes
     * focus as the starting point for D-pad navigation.
     */
    public void enterControllerFocuseMode() {
        showNoFade();
        if (mToggleDanmakuButton != null) {
            mToggleDanmakuButton.requestFocus();
        }
        mControllerFocused = true;
    }

    public boolean isControllerFocused() {
        return mControllerFocused;
    }

    public void setOnPlayerPorgressChangedListener(OnProgressDragListener l) {
        mPorgressDragListener = l;
    }


    /**
     * View.isShown is true only when the view and all its ancestors are visible, so while the root
     * is hidden this always calls showOptionsMenu.
     */
    public void toggleOptionsMenu() {
        if (mItemsGroup.isShown()) {
            hideOptionsMenu();
        } else {
            showOptionsMenu();
        }
    }

    /**
     * The options menu and the quality menu are never open together: each show method closes the
     * other first.
     */
    public void showOptionsMenu() {
        hideMediaQualityItems();
        mItemsGroup.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps its layout space, which the panel placement reads through
     * getRight.
     */
    public void hideOptionsMenu() {
        mItemsGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing without a danmaku player. Otherwise the controller hides and navigation-bar
     * hiding is turned off while the panel is open; mOnDismissListener turns it back on.
     */
    public void showDanmakuOptions() {
        if (mDanmakuPlayer != null) {
            hide();
            mNavHider.setEnableHide(false);
            showDanmakuOptionsPannel();
        }
    }

    /**
     * Pauses the video and danmaku before listing the comments on screen, and records in
     * mPausedBeforeBlockPanelShowing whether playback was already stopped. In live mode nothing is
     * paused and the flag is set to true so closing the panel won't start playback.
     */
    public void showDanmakuBlockOptions() {
        if (mDanmakuPlayer != null) {
            hide();
            mNavHider.setEnableHide(false);
            if (mIsLivePlaying) {
                mPausedBeforeBlockPanelShowing = true;

            } else {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mPausedBeforeBlockPanelShowing = false;

                } else {
                    mPausedBeforeBlockPanelShowing = true;
                }
                if (mDanmakuPlayer != null) {
                    mDanmakuPlayer.pause();
                }
            }
            showDanmakuBlockPannel();
        }
    }

    /**
     * Unlike the danmaku panels this needs no danmaku player; it hides the controller and turns
     * off navigation-bar hiding until dismissal.
     */
    public void showPlayerOptions() {
            hide();
            mNavHider.setEnableHide(false);
            showPlayerOptionsPannel();
    }

    /**
     * Only the danmaku id does anything; the player and info ids fall into empty branches.
     */
    @Deprecated
    public void showOptionsMenu(int id) {
        if (id == R.id.options_menu_item_player) {
        } else if (id == R.id.options_menu_item_danmaku) {
            showDanmakuOptions();
        } else if (id == R.id.options_menu_item_info) {
        }
    }

    /**
     * The first call inflates the panel and attaches its listeners; later calls reuse it. With
     * Gravity.RIGHT the x offset is measured from the right edge, so root width minus the options
     * menu's right edge lines the panel up with the menu. For example root width 1920 and menu
     * right 1800 give an offset of 120.
     */
    private void showPlayerOptionsPannel() {
        if (mPlayerOptionsPannel == null) {
            LayoutInflater inflater =
                    (LayoutInflater) mRootView.getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            mPlayerOptionsPannel =
                    (SidePannel) inflater.inflate(
                            R.layout.bili_app_player_options_pannel, null);
            mPlayerOptionsPannel.setTilte("播放控制");
            SidePannel.OnCloseButtonClickedListener l = new SidePannel.OnCloseButtonClickedListener() {
                public void onClick() {
                    hidePlayerOptionsPannel();
                }
            };
            mPlayerOptionsPannel.setOnCloseButtonCloseListener(l);

            mCompletionActionsGroup = (RadioGridGroup) mPlayerOptionsPannel
                    .findViewById(R.id.player_options_completion_actions);
            mCompletionActionsGroup
                    .setOnCheckedChangeListener(mPlayerOptionsChangedListener);
            // Completion actions mean nothing for a live stream, so the group is removed there.
            if (mIsLivePlaying) {
                mCompletionActionsGroup.setVisibility(View.GONE);
            }

            mEnableGestureCheckBox = (CheckBox) mPlayerOptionsPannel
                    .findViewById(R.id.player_options_enable_gesture);
            mEnableGestureCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Params are read again before writing in case the player's params
                            // holder changed since the panel was built.
                            boolean enableGesture = isChecked;
                            initPlayerParams();
                            mPlayerParams.mEnableGesture = enableGesture;
                            PlayerStrategy.saveParamToPreferences(buttonView.getContext(),
                                    mPlayerParams, "pref_player_enable_gesture",
                                    enableGesture);
                        }
                    });
            mKeepBackgroundCheckBox = (CheckBox) mPlayerOptionsPannel.findViewById(R.id.player_options_keep_background);
            // The keep-in-background checkbox is optional in this layout, so it is wired only when
            // found; its preference key comes from KeepPlayerInBackgroundPrefBinder.
            if (mKeepBackgroundCheckBox != null) {
                mKeepBackgroundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mPlayerParams.mKeepPlayerInBackground = isChecked;
                        PlayerStrategy.saveParamToPreferences(buttonView.getContext(), mPlayerParams,
                                KeepPlayerInBackgroundPrefBinder.getPrefKey(buttonView.getContext()), isChecked);
                    }
                });
            }

            // The orientation row forwards to the options-menu orientation item, so the listener
            // set through setOnChildClickListener handles both.
            View info = mPlayerOptionsPannel.findViewById(R.id.player_options_screen_orientation);
            info.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mItemOrientation.performClick();
                }
            });

        }
        initPopupWindow(mPlayerOptionsPannel);
        mPopupWindow.setFocusable(true);
        mPlayerOptionsPannel.requestFocus();
        mPopupWindow.setContentView(mPlayerOptionsPannel);
        mPopupWindow.showAtLocation(mRootView, Gravity.RIGHT,
                ((mRootView.getWidth() - mItemsGroup.getRight())), 0);
        mPlayerOptionsPannelShown = true;
        // Values are loaded after the listeners exist. The completion listener saves only when the
        // action changes, so restoring the stored choice writes nothing.
        initPlayerOptionsValue();
        // Hides the controller and leaves focus mode so the panel alone keeps focus.
        exitControllerFocusedMode();
    }

    

    /**
     * Stores the action as its string form under the completion-action preference key. A check
     * that keeps the current action is ignored.
     */
    private RadioGridGroup.OnCheckedChangeListener mPlayerOptionsChangedListener = new RadioGridGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGridGroup group, int checkedId) {
                int action = getActionById(checkedId);
                if (action != mPlayerParams.mPlayerCompletionAction) {
                    mPlayerParams.mPlayerCompletionAction = action;
                    PlayerStrategy.saveParamToPreferences(group.getContext(), mPlayerParams,
                            "pref_player_completion_action_key",
                            String.valueOf(action));
                }
        }
    };

    /**
     * Needs the player options panel's views, so it is called only from showPlayerOptionsPannel
     * after inflation. Without params the controls keep their previous state.
     */
    private void initPlayerOptionsValue() {
        initPlayerParams();
        if (mPlayerParams != null) {
            mCompletionActionsGroup.check(getIdByAction(mPlayerParams.mPlayerCompletionAction));
                mEnableGestureCheckBox.setChecked(mPlayerParams.mEnableGesture);
                if (mKeepBackgroundCheckBox != null) {
                    mKeepBackgroundCheckBox.setChecked(mPlayerParams.mKeepPlayerInBackground);
                }
            }
        }

    /**
     * Reads the params again on every call and gives null when there is no player or no params
     * holder, so callers check for null afterwards.
     */
    private void initPlayerParams() {
            mPlayerParams = (mPlayer != null && mPlayer.mParamsHolder != null) ? mPlayer.mParamsHolder.mParams
                    : null;
        }

    /**
     * The list shows the comments the danmaku player has on screen at this moment. The adapter is
     * created on the first opening and refilled on later ones. A null or empty list shows the
     * empty view instead.
     */
    private void showDanmakuBlockPannel() {
        if (mDanmakuBlockPannel == null) {
            LayoutInflater inflater =
                    (LayoutInflater) mRootView.getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            mDanmakuBlockPannel =
                    (SidePannel) inflater.inflate(
                            R.layout.bili_app_player_options_pannel_danmaku_block, null);
            mDanmakuBlockPannel.setTilte("屏蔽用户弹幕");
            SidePannel.OnCloseButtonClickedListener l = new SidePannel.OnCloseButtonClickedListener() {
                public void onClick() {
                    hideDanmakuBlockPannel();
                }
            };
            mDanmakuBlockPannel.setOnCloseButtonCloseListener(l);

            mDanmakuListView = (ListView) mDanmakuBlockPannel.findViewById(R.id.listView);
            // On API 10 and earlier a cache color hint of 0 lets the list scroll without an opaque
            // cache color behind its rows.
            if (BuildHelper.isApi10_GingerBreadOrEarlier()) {
                mDanmakuListView.setCacheColorHint(0);
            }
            mDanmakuActivedItemsEmptyView = mDanmakuBlockPannel.findViewById(R.id.emptyView);
            mDanmakuBlockButton = mDanmakuBlockPannel.findViewById(R.id.btn);
            mDanmakuBlockButton.setOnClickListener(mBlockClicked);
        }
        List<CommentItem> currentActivedItems = mDanmakuPlayer.getCurrentActivedItems();
        if (mBlockListAdapter == null) {
            mBlockListAdapter = new DanmakuBlockListAdapter(currentActivedItems);
            mBlockListAdapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean checkedSome = mBlockListAdapter.isCheckedSome();
                    mDanmakuBlockButton.setEnabled(checkedSome);
                }
            });
            mDanmakuListView.setAdapter(mBlockListAdapter);
        } else {
            mBlockListAdapter.setItems(currentActivedItems);
        }

        if (currentActivedItems == null || currentActivedItems.isEmpty()) {
            mDanmakuActivedItemsEmptyView.setVisibility(View.VISIBLE);
        } else {
            mDanmakuActivedItemsEmptyView.setVisibility(View.GONE);
        }

        initPopupWindow(mDanmakuBlockPannel);
        mPopupWindow.setFocusable(true);
        mDanmakuBlockPannel.requestFocus();

        mPopupWindow.setContentView(mDanmakuBlockPannel);
        // Disabled on each opening because nothing is checked yet; the adapter's checkbox listener
        // enables it once isCheckedSome is true.
        mDanmakuBlockButton.setEnabled(false);
        mPopupWindow.showAtLocation(mRootView, Gravity.RIGHT,
                ((mRootView.getWidth() - mItemsGroup.getRight())), 0);
        mDanmakuBlockPannelShown = true;

        exitControllerFocusedMode();
    }

    /**
     * Merges the checked user ids into the params' block set and sends the whole set to the
     * danmaku player as an array. The adapter then marks those users blocked, and the set is saved
     * in the background. Nothing happens when the list is empty, no params exist or nothing is
     * checked.
     */
    private View.OnClickListener mBlockClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mBlockListAdapter != null && !mBlockListAdapter.isEmpty()) {
                if (mPlayerParams == null) {
                    initPlayerParams();
                }

                if (mPlayerParams != null) {
                    HashSet<String> userIds = mBlockListAdapter.getCheckedUserIds();
                    if (!userIds.isEmpty()) {
                        mPlayerParams.mDanmakuBlockUserIds.addAll(userIds);
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.BLOCK_USER, mPlayerParams.mDanmakuBlockUserIds.toArray(
                                new String[mPlayerParams.mDanmakuBlockUserIds.size()]));
                        mBlockListAdapter.setBlockedIds(mPlayerParams.mDanmakuBlockUserIds);
                        BlockListStorageUtils.asyncSaveUserIds(v.getContext(), mPlayerParams.mDanmakuBlockUserIds);
                    }
                }
            }

        }
    };
    
    /**
     * Hides the controller and turns off navigation-bar hiding before opening the page list panel.
     */
    public void showPageList() {
        hide();
        mNavHider.setEnableHide(false);
            showPageListPannel();
    }

    /**
     * Clears focus and focusability before dismissing, the same order the other panels use.
     */
    public void hidePageListPannel() {
        if (mPageListPannelShown) {
            mPageListPannel.clearFocus();
            mPopupWindow.setFocusable(false);
            mPopupWindow.dismiss();
        }
    }

    /**
     * Nothing opens without player params. The panel is 300 dp wide. The column count comes from
     * the widest page title in 13 sp text plus 15 dp padding, measuring at most the first 200
     * titles, kept within 1..4 and no more than the number of pages.
     */
    private void showPageListPannel() {
        initPlayerParams();
        if (mPlayerParams != null) {
            float pannelWidth = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                            mRootView.getContext().getResources().getDisplayMetrics());
            int columnCount = mPageListColumnCount;
            ResolveParams[] resolveParamsArray = mPlayer.mParamsHolder.mParams.mResolveParamsArray;
            if (columnCount <= 0) {
                if (resolveParamsArray != null) {
                    // 在一定范围内计算列表的最佳表示列数
                    Paint paint = new Paint();
                    float textSize = TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, mRootView.getContext()
                                    .getResources().getDisplayMetrics());
                    float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                            mRootView.getContext().getResources().getDisplayMetrics());
                    paint.setTextSize(textSize);
                    float maxWidth = 0;
                    for (int i = 0; i < resolveParamsArray.length && i < 200; i++) {
                        float width = 0;
                        if (!TextUtils.isEmpty(resolveParamsArray[i].mPageTitle)) {
                            width = paint.measureText(resolveParamsArray[i].mPageTitle);
                        }
                        maxWidth = Math.max(width, maxWidth);
                    }

                    // For example a 600 px panel, a widest title of 100 px and 30 px padding give
                    // (int) (600 / 130) = 4 columns; with only 3 pages the next step lowers this
                    // to 3.
                    columnCount = (int) (pannelWidth / (maxWidth + padding));
                    // The subtraction reduces columnCount to exactly the page count whenever there
                    // are fewer pages than columns.
                    if (resolveParamsArray.length < columnCount) {
                        columnCount = columnCount - (columnCount - resolveParamsArray.length);
                    }
                    columnCount = Math.max(1, columnCount);
                    columnCount = Math.min(4, columnCount);
                } else {
                    columnCount = 1;
                }
                mPageListColumnCount = columnCount;
            }

            // Several columns centre their titles; a single column aligns them left and centres
            // them vertically.
            int gravity;
            if (columnCount > 1) {
                gravity = Gravity.CENTER;
            } else {
                gravity = Gravity.LEFT
                        | Gravity.CENTER_VERTICAL;
            }

            // The selection comes from the remembered position if one exists, else from the
            // holder's page position, else from the first entry whose mPage matches the current
            // resolve params. With no match it stays -1.
            int selectedPosition;
            if (mPageListSelectedPosition == -1) {
                selectedPosition = mPlayer.mParamsHolder.mPagePosition;
            } else {
                selectedPosition = mPageListSelectedPosition;
            }

            if (selectedPosition == -1 && resolveParamsArray != null) {
                int page = mPlayer.mParamsHolder.mParams.mResolveParams.mPage;
                for (int i = 0; i < resolveParamsArray.length; i++) {
                    if (resolveParamsArray[i].mPage == page) {
                        selectedPosition = i;
                        break;
                    }
                }
            }
            mPageListSelectedPosition = selectedPosition;

            if (mPageListPannel == null) {
                LayoutInflater inflater =
                        (LayoutInflater) mRootView.getContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                mPageListPannel =
                        (SidePannel) inflater.inflate(
                                R.layout.bili_app_player_options_pannel_pagelist, null);
                mPageListPannel.setTilte("分P列表");
                SidePannel.OnCloseButtonClickedListener l = new SidePannel.OnCloseButtonClickedListener() {
                    public void onClick() {
                        hidePageListPannel();
                    }
                };
                mPageListPannel.setOnCloseButtonCloseListener(l);

                // The grid is built in code once, with the column count at that time; later
                // openings pass the count only to the adapter.
                mPageListView = new GridView(mRootView.getContext());
                
                GridView listview = mPageListView;
                listview.setNumColumns(columnCount);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mOnPageListItemClick != null) {
                            mOnPageListItemClick.onClick(position);
                        }
                    }
                });

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        (int) pannelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                mPageListView.setLayoutParams(lp);

                mPageListPannel.addView(mPageListView);

                if (BuildHelper.isApi10_GingerBreadOrEarlier()) {
                    mPageListView.setCacheColorHint(0);
                }
            }

            // Items are set on the adapter at each opening, so a changed page array is shown the
            // next time the panel opens.
            ResolveParams[] pagelistItems = mPlayerParams.mResolveParamsArray;

            if (mPageListAdapter == null) {
                mPageListAdapter = new PageListAdapter(mRootView.getContext(),
                        pagelistItems);
                mPageListView.setAdapter(mPageListAdapter);
            } else {
                mPageListAdapter.setItems(pagelistItems);
            }
            // Scrolls so the item just before the selected page is at the top, which keeps the
            // selected page visible below it.
            mPageListView.setSelection(selectedPosition - 1);
            mPageListAdapter.setItemGravity(gravity);
            mPageListAdapter.setSelectedPosition(selectedPosition);
            mPageListAdapter.setNumColumn(columnCount);
            initPopupWindow(mPageListPannel);
            mPopupWindow.setFocusable(true);
            mPageListPannel.requestFocus();
            mPopupWindow.setContentView(mPageListPannel);
            mPopupWindow.showAtLocation(mRootView, Gravity.RIGHT,
                    ((mRootView.getWidth() - mItemsGroup.getRight())), 0);
            mPageListPannelShown = true;

            exitControllerFocusedMode();
        }
    }

    /**
     * Receives the grid position of a tapped page; it may be null, in which case taps do nothing.
     */
    private OnPageListItemClick mOnPageListItemClick;

    public interface OnPageListItemClick {
        void onClick(int position);
    }
    public void setOnPageListItemClick(OnPageListItemClick l) {
        mOnPageListItemClick = l;
    }

    /**
     * Stored even before the panel exists, so the next showPageListPannel highlights this position
     * instead of deriving one.
     */
    public void setPageListSelectedPosition(int position) {
        mPageListSelectedPosition = position;
        if (mPageListAdapter != null) {
            mPageListAdapter.setSelectedPosition(position);
        }
        
    }
    
    /**
     * Only the first call builds the window: the first panel passed becomes its first content, and
     * later calls change nothing. The window's height fills the parent and its width wraps the
     * panel.
     */
    private void initPopupWindow(View view) {
        if (mPopupWindow == null) {
            mPopupWindow =
                    new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setAnimationStyle(R.style.Animation_SidePannel);
            // A transparent background with outside touch turned on lets a tap outside the panel
            // dismiss it, which runs mOnDismissListener.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setOnDismissListener(mOnDismissListener);
        }
    }

    /**
     * The panel, its views and the five text holders are set up once; later calls only show it
     * again. All five option bars share one listener that tells them apart by the parent
     * LabelSeekbar's id.
     */
    private void showDanmakuOptionsPannel() {
        if (mDanmakuOptionsPannel == null) {
            LayoutInflater inflater =
                    (LayoutInflater) mRootView.getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
           
            mDanmakuOptionsPannel =
                    (SidePannel) inflater.inflate(
                            R.layout.bili_app_player_options_pannel_danmaku, null);
            mDanmakuOptionsPannel.setTilte(R.string.Player_danmaku_options_pannel_title);



            SidePannel.OnCloseButtonClickedListener l = new SidePannel.OnCloseButtonClickedListener() {
                public void onClick() {
                    hideDanmakuOptionsPannel();
                }
            };
            mDanmakuOptionsPannel.setOnCloseButtonCloseListener(l);
            mBlockOptionsGroup = (CheckBoxGroup) mDanmakuOptionsPannel.findViewById(R.id.options_block_group);
            mBlockOptionsGroup.setOnCheckedChangeListener(mDMOptionsCheckedChangeListener);

            mOptionTextSize = (LabelSeekbar) mDanmakuOptionsPannel.findViewById(R.id.option_danmaku_textsize);
            mTextViewStrokeWidthScaling = (TextView) mDanmakuOptionsPannel.findViewById(R.id.textview_danmaku_stroke_width_scaling);
            mOptionStrokeWidthScaling = (LabelSeekbar) mDanmakuOptionsPannel.findViewById(R.id.option_danmaku_stroke_width_scaling);
            mOptionMaxOnScreen = (LabelSeekbar) mDanmakuOptionsPannel.findViewById(R.id.option_danmaku_max_on_screen);
            mOptionSpeedFactor = (LabelSeekbar) mDanmakuOptionsPannel.findViewById(R.id.option_danmaku_scroll_speed_factor);
            mOptionTransparency = (LabelSeekbar) mDanmakuOptionsPannel.findViewById(R.id.option_danmaku_transparency);
            mDuplicateMergingCheckBox = (CheckBox) mDanmakuOptionsPannel.findViewById(R.id.options_duplicate_merging_enable);
            mDuplicateMergingCheckBox.setOnCheckedChangeListener(mDMOnCheckedChangeListener);

            if (mTextHolderTextSize == null) {
                mTextHolderTextSize = ResourceTextHelper.create(
                        mRootView.getContext(),
                        R.string.Player_danmaku_options_pannel_value_danmaku_textsize_fmt, 0,
                        R.string.Player_danmaku_options_pannel_value_danmaku_textsize_minimum);
            }
            if (mTextHolderStrokeWidthScaling == null) {
                mTextHolderStrokeWidthScaling = ResourceTextHelper.create(
                        mRootView.getContext(),
                        R.string.Player_danmaku_options_pannel_value_danmaku_textsize_fmt, 0,
                        R.string.Player_danmaku_options_pannel_value_danmaku_textsize_minimum);
            }
            if (mTextHolderMaxOnScreen == null) {
                mTextHolderMaxOnScreen = ResourceTextHelper.create(
                        mRootView.getContext(),
                        R.string.Player_danmaku_options_pannel_value_danmaku_max_on_screen_fmt,
                        R.string.Player_danmaku_options_pannel_value_danmaku_max_on_screen_maximum,
                        R.string.Player_danmaku_options_pannel_value_danmaku_max_on_screen_minimum);
            }
            if (mTextHolderSppedFactor == null) {
                mTextHolderSppedFactor = ResourceTextHelper.create(
                        mRootView.getContext(),
                        R.string.Player_danmaku_options_pannel_value_danmaku_speed_factor_fmt, 0,
                        R.string.Player_danmaku_options_pannel_value_danmaku_speed_factor_minimum);
            }
            if (mTextHolderTransparency == null) {
                mTextHolderTransparency = ResourceTextHelper.create(
                        mRootView.getContext(),
                        R.string.Player_danmaku_options_pannel_value_danmaku_transparency_fmt, 0, 0);
            }

            mOptionTextSize.setSelected(true);
            mOptionStrokeWidthScaling.setSelected(true);
            mOptionMaxOnScreen.setSelected(true);
            mOptionSpeedFactor.setSelected(true);
            mOptionTransparency.setSelected(true);

            mOptionTextSize.setOnSeekBarChangeListener(mOnOptionSeekBarChangeListener);
            mOptionStrokeWidthScaling.setOnSeekBarChangeListener(mOnOptionSeekBarChangeListener);
            mOptionMaxOnScreen.setOnSeekBarChangeListener(mOnOptionSeekBarChangeListener);
            mOptionSpeedFactor.setOnSeekBarChangeListener(mOnOptionSeekBarChangeListener);
            mOptionTransparency.setOnSeekBarChangeListener(mOnOptionSeekBarChangeListener);
        }
        initPopupWindow(mDanmakuOptionsPannel);
        mPopupWindow.setFocusable(true);
        mDanmakuOptionsPannel.requestFocus();
        mPopupWindow.setContentView(mDanmakuOptionsPannel);
        mPopupWindow.showAtLocation(mRootView, Gravity.RIGHT,
                ((mRootView.getWidth() - mItemsGroup.getRight())), 0);
        mDanmakuOptionsPannelShown = true;
        // Values are loaded only after the listeners are attached, so the labels follow the
        // restored positions.
        initDMOptionsValue();
        exitControllerFocusedMode();
    }


    /**
     * Block guest has its own params field, option and preference key and returns early. The other
     * ids map to a DanmakuOptionName and a key that share the common apply-and-save code below.
     */
    private CheckBoxGroup.OnCheckedChangeListener mDMOptionsCheckedChangeListener = new CheckBoxGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CheckBoxGroup group, CompoundButton checkedItem,
                int checkedId, boolean isChecked) {
            if (mDanmakuPlayer != null) {
                IDanmakuPlayer.DanmakuOptionName op = null;
                String prefKey = null;
                if (checkedId == R.id.option_block_guest) {
                    mPlayerParams.mDanmakuBlockGuest = isChecked;
                    mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.BLOCK_GUEST, isChecked);
                    PlayerStrategy.saveParamToPreferences(mRootView.getContext(), mPlayerParams,
                            "danmaku_block_guest", isChecked);
                    return;
                } else if (checkedId == R.id.option_block_top) {
                    op = IDanmakuPlayer.DanmakuOptionName.BLOCK_TOP;
                    prefKey = "danmaku_block_top";
                } else if (checkedId == R.id.option_block_scroll) {
                    op = IDanmakuPlayer.DanmakuOptionName.BLOCK_SCROLL;
                    prefKey = "danmaku_block_to_left";
                } else if (checkedId == R.id.option_block_bottom) {
                    op = IDanmakuPlayer.DanmakuOptionName.BLOCK_BOTTOM;
                    prefKey = "danmaku_block_bottom";
                } else if (checkedId == R.id.option_block_colorful) {
                    op = IDanmakuPlayer.DanmakuOptionName.BLOCK_COLORFUL;
                    prefKey = "danmaku_block_colorful";
                }
                mDanmakuPlayer.setDanmakuOption(op, isChecked);
                PlayerStrategy.saveParamToPreferences(mRootView.getContext(), mPlayerParams,
                        prefKey, isChecked);

                // One scroll checkbox stands for both scroll directions, so the right-scroll
                // preference is saved with the same value; initDMOptionsValue ticks the box if
                // either direction is blocked.
                if (checkedId == R.id.option_block_scroll) {
                    PlayerStrategy.saveParamToPreferences(mRootView.getContext(), mPlayerParams,
                            "danmaku_block_to_right", isChecked);
                }
            }
        }
    };

    /**
     * Updates the params, the danmaku player and the stored preference together, so all three
     * agree on merging duplicate comments.
     */
    private CompoundButton.OnCheckedChangeListener mDMOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mPlayerParams.mDanmakuDuplicateMerging = isChecked;
            mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.DUPLICATE_MERGING, isChecked);
            String prefKey = "danmaku_duplicate_merging";
            PlayerStrategy.saveParamToPreferences(mRootView.getContext(), mPlayerParams,
                    prefKey, isChecked);
        }
        
    };

    /**
     * Values are applied only when a drag ends; onProgressChanged below only updates the label
     * text. p is the bar's fraction from LabelSeekbar.getPercentage and is scaled by each option's
     * maximum.
     */
    private SeekBar.OnSeekBarChangeListener mOnOptionSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mDanmakuPlayer != null) {
                ViewParent parent = seekBar.getParent();
                if (parent != null && parent instanceof LabelSeekbar) {
                    LabelSeekbar labelSeekbar = (LabelSeekbar) seekBar.getParent();
                    int id = labelSeekbar.getId();
                    float p = labelSeekbar.getPercentage();
                    Number n = null;
                    String prefKey = null;
                    if (id == R.id.option_danmaku_textsize) {
                        prefKey = "danmaku_textsize_scale_factor";
                        Float val = p * PlayerStrategy.DANMAKU_TEXTSIZE_SCALE_FACTOR_MAX;
                        // A bar at zero means the default rather than a factor of 0; the stroke
                        // width and speed options follow the same rule.
                        if (p <= 0) {
                            val = PlayerStrategy.DANMAKU_TEXTSIZE_SCALE_FACTOR_DEFAULT;
                        }
                        n = val;
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.TEXTSIZE_SCALE, val);
                    } else if (id == R.id.option_danmaku_stroke_width_scaling) {
                        prefKey = "danmaku_stroke_width_scaling";
                        Float val = p * PlayerStrategy.DANMAKU_STROKE_WIDTH_SCALING_MAX;
                        if (p <= 0) {
                            val = PlayerStrategy.DANMAKU_STROKE_WIDTH_SCALING_DEFAULT;
                        }
                        n = val;
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.STROKEWIDTH_SCALING, val);
                    } else if (id == R.id.option_danmaku_max_on_screen) {
                        // The product is truncated. A full bar, p == 1, means no limit and an
                        // empty bar means automatic; p of 0.5 gives half of
                        // DANMAKU_MAX_ON_SCREEN_NO_LIMIT.
                        int val = (int) (p * PlayerStrategy.DANMAKU_MAX_ON_SCREEN_NO_LIMIT);
                        if (p == 1f) {
                            val = PlayerStrategy.DANMAKU_MAX_ON_SCREEN_NO_LIMIT;
                        } else if (p <= 0f) {
                            val = PlayerStrategy.DANMAKU_MAX_ON_SCREEN_AUTO;
                        }
                        prefKey = "danmaku_max_on_screen";
                        n = val;
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.MAX_ON_SCREEN, val);
                    } else if (id == R.id.option_danmaku_scroll_speed_factor) {
                        prefKey = "danmaku_duration_factor";
                        Float val = p * PlayerStrategy.DANMAKU_DURATION_FACTOR_MAX;
                        if (p <= 0) {
                            val = PlayerStrategy.DANMAKU_DURATION_FACTOR_DEFAULT;
                        }
                        n = val;
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.SCROLL_SPPED_FACTOR, val);
                    } else if (id == R.id.option_danmaku_transparency) {
                        // Transparency has no zero fallback, so an empty bar stores a factor of 0.
                        prefKey = "danmaku_alpha_factor";
                        Float val = p * PlayerStrategy.DANMAKU_ALPHA_FACTOR_MAX;
                        n = val;
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.TRANSPARENCY, val);
                    }

                    // Saving is skipped when the bar's id matched none of the options, which
                    // leaves n null.
                    if (n != null) {
                        PlayerStrategy.saveParamToPreferences(mRootView.getContext(), mPlayerParams,
                                prefKey, n);
                    }

                }
            }
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        // Labels show the value as it would be saved, except that zero-fallbacks are not applied
        // here. Transparency is shown as a whole percentage, p * DANMAKU_ALPHA_FACTOR_MAX * 100
        // truncated.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            ViewParent parent = seekBar.getParent();
            if (parent != null && parent instanceof LabelSeekbar) {
                LabelSeekbar labelSeekbar = (LabelSeekbar) seekBar.getParent();
                int id = labelSeekbar.getId();
                float p = labelSeekbar.getPercentage();

                if (id == R.id.option_danmaku_textsize) {
                    labelSeekbar.setLableText(mTextHolderTextSize.getFormatedText(p, PlayerStrategy.DANMAKU_TEXTSIZE_SCALE_FACTOR_MAX * p));
                } else if (id == R.id.option_danmaku_stroke_width_scaling) {
                    labelSeekbar.setLableText(mTextHolderStrokeWidthScaling.getFormatedText(p, PlayerStrategy.DANMAKU_STROKE_WIDTH_SCALING_MAX * p));
                } else if (id == R.id.option_danmaku_max_on_screen) {
                    labelSeekbar.setLableText(mTextHolderMaxOnScreen.getFormatedText(p, (int) (PlayerStrategy.DANMAKU_MAX_ON_SCREEN_NO_LIMIT * p)));
                } else if (id == R.id.option_danmaku_scroll_speed_factor) {
                    labelSeekbar.setLableText(mTextHolderSppedFactor.getFormatedText(p, PlayerStrategy.DANMAKU_DURATION_FACTOR_MAX * p));
                } else if (id == R.id.option_danmaku_transparency) {
                    labelSeekbar.setLableText(mTextHolderTransparency.getFormatedText(p,
                            (int) (p * PlayerStrategy.DANMAKU_ALPHA_FACTOR_MAX * 100)));
                }
            }
        }
    };
    
    /**
     * Turns stored params back into controls: the block flags become checkbox ids, and each factor
     * divided by its maximum becomes a bar fraction. It needs the danmaku options panel's views,
     * so it runs only after that panel is inflated.
     */
    private void initDMOptionsValue() {
        initPlayerParams();
        if (mPlayerParams != null) {
            PlayerParams params = mPlayerParams;
            mBlockedIdList.clear();
            if (params.mDanmakuBlockTop) {  mBlockedIdList.add(R.id.option_block_top);  }
            if (params.mDanmakuBlockBottom) {  mBlockedIdList.add(R.id.option_block_bottom);  }
            if (params.mDanmakuBlockToLeft || mPlayerParams.mDanmakuBlockToRight) {  mBlockedIdList.add(R.id.option_block_scroll);  }
            if(params.mDanmakuBlockGuest){ mBlockedIdList.add(R.id.option_block_guest); }
            if (params.mDanmakuBlockColorful) {  mBlockedIdList.add(R.id.option_block_colorful);  }
            // The list holds ids for every block flag set in params; each id left out becomes
            // unchecked.
            mBlockOptionsGroup.setCheckedCompoundButtons(mBlockedIdList);
            mDuplicateMergingCheckBox.setChecked(params.mDanmakuDuplicateMerging);
            {
                float danmakuTextSizeSacleFactor = params.mDanmakuTextSizeScaleFactor;
                mOptionTextSize.setProgress(danmakuTextSizeSacleFactor / PlayerStrategy.DANMAKU_TEXTSIZE_SCALE_FACTOR_MAX);
            }

            // With the projection text style the stroke-width row is hidden and its bar left
            // unset.
            if (PlayerStrategy.DANMAKU_TEXT_STYLE_PROJECTION == params.mDanmakuTextStyle) {
                mTextViewStrokeWidthScaling.setVisibility(View.GONE);
                mOptionStrokeWidthScaling.setVisibility(View.GONE);
            } else {
                float danmakuStrokeWidthScaling = params.mDanmakuStorkeWidthScaling;
                mOptionStrokeWidthScaling.setProgress(danmakuStrokeWidthScaling / PlayerStrategy.DANMAKU_STROKE_WIDTH_SCALING_MAX);
            }

            {
                int danmakuMaxOnScreen = params.mDanmakuMaxOnScreen;
                // A negative stored limit is shown as an empty bar, which onStopTrackingTouch
                // reads back as automatic.
                if (danmakuMaxOnScreen < 0) {
                    mOptionMaxOnScreen.setProgress(0f);
                } else {
                    mOptionMaxOnScreen.setProgress(danmakuMaxOnScreen / (float) PlayerStrategy.DANMAKU_MAX_ON_SCREEN_NO_LIMIT);

                }
            }

            {
                float danmakuDurationFactor = params.mDanmakuDurationFactor;
                mOptionSpeedFactor.setProgress(danmakuDurationFactor / PlayerStrategy.DANMAKU_DURATION_FACTOR_MAX);
            }

            {
                float danmakuAlphaFactor = params.mDanmakuAlphaFactor;
                mOptionTransparency.setSeekbarVisibility(View.VISIBLE);
                mOptionTransparency.setLabelTextGravity(Gravity.CENTER);
                mOptionTransparency.setProgress(danmakuAlphaFactor / PlayerStrategy.DANMAKU_ALPHA_FACTOR_MAX);
            }

        }
    }

    /**
     * Clears focus, drops focusability and dismisses; mOnDismissListener then restores
     * navigation-bar hiding.
     */
    public void hideDanmakuOptionsPannel() {
        if (mDanmakuOptionsPannelShown) {
            mDanmakuOptionsPannel.clearFocus();
            mPopupWindow.setFocusable(false);
            mPopupWindow.dismiss();
            mDanmakuOptionsPannelShown = false;
        }
    }

    public boolean isDanmakuOptionsPannelShowing() {
        return mDanmakuOptionsPannelShown;
    }

    /**
     * Dismissal runs mOnDismissListener, which clears the flag and resumes playback if this panel
     * paused it.
     */
    public void hideDanmakuBlockPannel() {
        if (mDanmakuBlockPannelShown) {
            mDanmakuBlockPannel.clearFocus();
            mPopupWindow.setFocusable(false);
            mPopupWindow.dismiss();
        }
    }

    public boolean isDanmakuBlockPannelShowing() {
        return mDanmakuBlockPannelShown;
    }

    /**
     * Resets its flag here as well, so the dismiss listener moves on to its navigation-bar steps.
     */
    public void hidePlayerOptionsPannel() {
        if (mPlayerOptionsPannelShown) {
            mPlayerOptionsPannel.clearFocus();
            mPopupWindow.setFocusable(false);
            mPopupWindow.dismiss();
            mPlayerOptionsPannelShown = false;
        }
    }


    /**
     * Clears at most one shown flag per dismissal, checking danmaku options, then block, then
     * player options. Closing the block panel resumes playback when showDanmakuBlockOptions paused
     * it, which also hides the controller. Navigation-bar hiding is then restored and, when
     * enabled, applied at once.
     */
    private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            if (mDanmakuOptionsPannelShown) {
                mDanmakuOptionsPannelShown = false;
            } else if (mDanmakuBlockPannelShown) {
                if (!mPausedBeforeBlockPanelShowing) {
                    togglePlayPause(true);
                }
                mDanmakuBlockPannelShown = false;
            } else if (mPlayerOptionsPannelShown) {
                mPlayerOptionsPannelShown = false;
            }
            mNavHider.setEnableHide(mEnableHide);
            if (mEnableHide) {
                mNavHider.forceHideImmediately();
            }
        }
    };

    /**
     * Empty or null text hides the quality button; any other text shows it.
     */
    public void setMediaQualityText(String text) {
        if (mQualityButton != null) {
            if (TextUtils.isEmpty(text)) {
                mQualityButton.setText("");
                mQualityButton.setVisibility(View.GONE);
            } else {
                mQualityButton.setText(text);
                mQualityButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * String overload of the CharSequence version below; both are skipped when the layout has no
     * quality menu.
     */
    public void setMediaQualityItems(String[] items, int checkedItem,
            SingleChoiceItemsView.OnItemClickListener onItemClickListener) {
        if (mQualityOptionMenu != null) {
            mQualityOptionMenu.setSingleChoiceItems(items, checkedItem, onItemClickListener);
        }
    }

    public void setMediaQualityItems(CharSequence[] items, int checkedItem,
            SingleChoiceItemsView.OnItemClickListener onItemClickListener) {
        if (mQualityOptionMenu != null) {
            mQualityOptionMenu.setSingleChoiceItems(items, checkedItem, onItemClickListener);
        }
    }

    /**
     * Closes the options menu first, then opens the quality choices anchored to the quality
     * button.
     */
    public void showMediaQualityItems() {
        hideOptionsMenu();
        if (mQualityOptionMenu != null) {
            mQualityOptionMenu.showAt(mQualityButton);
        }
    }

    public void hideMediaQualityItems() {
        if (mQualityOptionMenu != null) {
            mQualityOptionMenu.dismiss();
        }
    }

    /**
     * Must be called before initView, which reads this flag to switch the layout to live mode.
     */
    public void setLivePlayingMode(boolean livePlaying) {
        mIsLivePlaying = livePlaying;
    }

    /**
     * The count is always stored. The label changes only while showing; otherwise show posts
     * mUpdateOnlineStateRunable to apply it later. A count of 0 or less shows the plain live
     * status text.
     */
    public void updateOnlineState(Integer onlineCount) {
        mOnlineCount = onlineCount;
        if (isShowing()) {
            if (mOnlineCount > 0) {
                mTimeCurrent.setText(String.format(mOnlineStateFormat, mOnlineCount));
            } else {
                mTimeCurrent.setText(R.string.PlayerStageStatus_live);
            }
            mTimeCurrent.postInvalidate();
        }
    }

    /**
     * Static with a weak reference, so queued messages don't keep the holder alive; once it is
     * collected, every message is ignored. Built with the default constructor, it runs on the
     * looper of the thread that called initView.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<PlayerControllerViewHolder> mWeakView;

        public ProgressHandler(PlayerControllerViewHolder playerControllerView) {

            mWeakView = new WeakReference<PlayerControllerViewHolder>(playerControllerView);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerControllerViewHolder view = mWeakView.get();
            if (view == null) {
                return;
            }
            switch (msg.what) {
                // After hiding the controller the navigation bar is forced hidden at once, when a
                // nav hider is set.
                case FADE_OUT:
                    view.hide();
                    if (view.mNavHider != null) {
                        view.mNavHider.forceHideImmediately();
                    }
                    break;
                // Refreshes progress and reschedules itself every 500 ms while not dragging and
                // while the root is shown. hide sets the root INVISIBLE, which ends the loop. This
                // is also where mShowing becomes true.
                case SHOW_PROGRESS:
                    view.setProgress();
                    assert view.mPlayer != null;
                    if (!view.mDragging && view.mRootView.isShown()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 500);
                    }
                    view.mShowing = true;
                    break;
                // Writes the clock as zero-padded HH:mm and reschedules itself every 31 s;
                // removing first keeps a single pending clock message.
                case MSG_REFRESH_PHONE_STATUS:
                    if (view.mDateTime != null) {
                        GregorianCalendar calendar = new GregorianCalendar();
                        String dateString = String.format(Locale.US, "%02d:%02d",
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE));
                        view.mDateTime.setText(dateString);
                        removeMessages(MSG_REFRESH_PHONE_STATUS);
                        sendEmptyMessageDelayed(MSG_REFRESH_PHONE_STATUS, 31000);
                    }
                    break;

                // Fires 3000 ms after the last seekRelative step and applies the bar's position
                // through endSeek.
                case PENDING_SEEK:
                    view.endSeek();
                    break;
            }
        }
    }

}
