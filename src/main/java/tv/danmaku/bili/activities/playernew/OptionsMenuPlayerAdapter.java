/*
 * Adds an options menu to the player and two side panels for danmaku: one for display settings and
 * one for blocking the users behind on-screen comments. The menu button inflates a stub of menu
 * items on first use. The item clicks open the panels or a media info dialog. Both panels share
 * one lazily created PopupWindow, and its dismiss listener clears the shown flags and resumes
 * playback the block panel paused. Each setting goes to the danmaku player at once and is saved
 * through PlayerStrategy. The panels are placed against the inflated menu group, so they expect
 * the menu to have been set up first.
 */
package tv.danmaku.bili.activities.playernew;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.ClipboardHelper;
import tv.danmaku.android.ToastHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.danmakufilter.BlockListStorageUtils;
import tv.danmaku.bili.activities.player.MediaInfoDialogBuilder;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.player.SimplePlayerVideoView;
import tv.danmaku.bili.activities.player.view.DanmakuBlockListAdapter;
import tv.danmaku.bili.utils.ResourceTextHelper;
import tv.danmaku.bili.view.danmaku.DanmakuPlayerInfo;
import tv.danmaku.bili.view.danmaku.IDanmakuPlayer;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;
import tv.danmaku.bili.widget.CheckBoxGroup;
import tv.danmaku.bili.widget.LabelSeekbar;
import tv.danmaku.bili.widget.SidePannel;
import tv.danmaku.media.MediaInfoHolder;

/**
 * Player adapter that layers the options menu and danmaku panels on top of DanmakuPlayerAdapter;
 * any click it does not match is passed on to the superclass.
 */
public class OptionsMenuPlayerAdapter extends DanmakuPlayerAdapter {
    /**
     * Gets this adapter as its click listener, but onClick here does not match it, so its clicks
     * fall through to super.onClick.
     */
    protected View mItemPlayer;
    
    private View mItemDanmaku;
    private View mItemBlockDanmaku;
    private View mItemOrientation;
    private View mItemInfo;
    
    /**
     * True from the moment the settings panel is shown until it is hidden or the popup's dismiss
     * listener clears it.
     */
    protected boolean mDanmakuOptionsPannelShown;
    
    private SidePannel mDanmakuOptionsPannel;
    private CheckBoxGroup mBlockOptionsGroup;
    private CheckBox mDuplicateMergingCheckBox;
    private LabelSeekbar mOptionTextSize;
    private TextView mTextViewStrokeWidthScaling;
    private LabelSeekbar mOptionStrokeWidthScaling;
    private LabelSeekbar mOptionMaxOnScreen;
    private LabelSeekbar mOptionSpeedFactor;
    private LabelSeekbar mOptionTransparency;
    /**
     * Scratch list reused by initDMOptionsValue, which clears and refills it with the block
     * checkbox ids on every showing.
     */
    List<Integer> mBlockedIdList = new ArrayList<Integer>();
    
    private ResourceTextHelper.ResourceTextHolder mTextHolderTextSize;
    private ResourceTextHelper.ResourceTextHolder mTextHolderStrokeWidthScaling;
    private ResourceTextHelper.ResourceTextHolder mTextHolderMaxOnScreen;
    private ResourceTextHelper.ResourceTextHolder mTextHolderSppedFactor;
    private ResourceTextHelper.ResourceTextHolder mTextHolderTransparency;
    private ImageView mOptionsMenuButton;
    private ViewStub mViewStub;
    /**
     * Single popup shared by both side panels; whichever panel is shown swaps itself in with
     * setContentView.
     */
    protected PopupWindow mPopupWindow;
    /**
     * Null until the stub is inflated, so its nullness doubles as the "menu inflated" flag used by
     * isOptionsMenuInflated.
     */
    protected ViewGroup mItemsGroup;
    
    private SidePannel mDanmakuBlockPannel;
    private ListView mDanmakuListView;
    private View mDanmakuActivedItemsEmptyView;
    private boolean mDanmakuBlockPannelShown;
    private View mDanmakuBlockButton;
    private DanmakuBlockListAdapter mBlockListAdapter;
    
    /**
     * Runs on every dismissal, including touches outside the popup and the hide methods' own
     * dismiss() calls, so flags are reset here and not only in the hide methods.
     */
    private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            if(mDanmakuOptionsPannelShown) {
                mDanmakuOptionsPannelShown = false;
            }
            
            if (mDanmakuBlockPannelShown) {
                mDanmakuBlockPannelShown = false;
                // Resumes only if the block panel was showing and playback was running before it
                // opened; live streams always leave mPausedBeforePanelShowing false, so a stopped
                // live stream is resumed too.
                if (!mPausedBeforePanelShowing && !isPlaying())
                    resume();
            }
        }
    };

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        // The button is wired to this class's onClick, which opens the options menu when it
        // matches mOptionsMenuButton.
        mOptionsMenuButton = (ImageView) findViewById(R.id.options_menu);
        mOptionsMenuButton.setOnClickListener(this);
        super.onActivityCreate(savedInstanceState);
    }

    @Override
    public void onActivityStop() {
        // Closes both panels and the menu before the superclass stops; the hide methods check
        // their own flags first, so this is harmless when nothing is open.
        hideDanmakuOptionsPannel();
        hideDanmakuBlockPannel();
        hideOptionsMenu();
        super.onActivityStop();
    }

    /*
     * 播放器的OptionsMenuPlayerAdapter类，实际上实现了如下功能的集合。
     * 1、处理弹幕设置
     * 2、处理屏蔽弹幕的显示及内置操作
     */
    @Override
    public void onClick(View v) {
        // Dispatches on view identity; the item fields stay null until setupViews runs, so before
        // inflation only the menu button can match here.
        if (v == mOptionsMenuButton) {
            showOptionsMenu();
        } else if (v == mItemBlockDanmaku) {
            // Controllers are hidden before a side panel opens; the menu items stay inflated, so
            // the panel can still read mItemsGroup to place itself.
            hidePlayerControllers();
            showDanmakuBlockOptions();
        } else if (v == mItemDanmaku) {
            hidePlayerControllers();
            showDanmakuOptionsPannel();
        } else if (v == mItemInfo) { 
            showMediaInfoDialog();
        } else {
            super.onClick(v);
        }
    }
    
    private void showLogInfoDialog() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setTitle(R.string.Player_option_menu_title_log);
        final EditText input = new EditText(getActivity());
        dlgBuilder.setView(input);
        input.setText(PlayerLogger.getInstance().getLogText());
        dlgBuilder.setPositiveButton(R.string.menu_copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardHelper.copy(getActivity(), input.getText().toString());
                ToastHelper.showToastShort(getActivity(), R.string.menu_copy);
            }
        });
        dlgBuilder.setNegativeButton(R.string.close, null);
        AlertDialog dialog = dlgBuilder.create();
        dialog.show();
    }
    
    private void showMediaInfoDialog() {
        // Does nothing without a video view; danmaku statistics are passed only when a danmaku
        // player exists and is showing, otherwise the dialog gets null for them.
        SimplePlayerVideoView mVideoView = getVideoView();
        if (mVideoView != null) {
            MediaInfoHolder mediaInfo = mVideoView.getMediaInfo();
            DanmakuPlayerInfo danmakuPlayerInfo = null;
            if (mDanmakuPlayer != null && mDanmakuPlayer.isShowing()) {
                danmakuPlayerInfo = mDanmakuPlayer.getInfo();
            }
            AlertDialog dialog = MediaInfoDialogBuilder.createMediaInfoDialog(getActivity(), mediaInfo, danmakuPlayerInfo);
            dialog.show();
        }
    }
    
    private void setupViews() {
        // Inflates the menu items at most once; later calls return straight away because
        // mItemsGroup is already set.
        if (mItemsGroup == null) {
            if(mViewStub == null)
                mViewStub = (ViewStub) findViewById(R.id.options_menu_items_stub);
            
            // An inflated ViewStub is removed from its parent, and inflating it again throws, so
            // the parent check guards against a second inflate.
            if(mViewStub.getParent() != null)
                mItemsGroup = (ViewGroup) mViewStub.inflate();
            
            if(mItemsGroup != null) {
                mItemPlayer = mItemsGroup.findViewById(R.id.options_menu_item_player);
                mItemDanmaku = mItemsGroup.findViewById(R.id.options_menu_item_danmaku);
                mItemBlockDanmaku = mItemsGroup.findViewById(R.id.options_menu_item_block);
                mItemOrientation = mItemsGroup.findViewById(R.id.options_menu_item_orientation);
                mItemInfo = mItemsGroup.findViewById(R.id.options_menu_item_info);
                
                // All five items report to this adapter's onClick; player and orientation are not
                // matched there and reach the superclass handler.
                mItemPlayer.setOnClickListener(this);
                mItemDanmaku.setOnClickListener(this);
                mItemBlockDanmaku.setOnClickListener(this);
                mItemOrientation.setOnClickListener(this);
                mItemInfo.setOnClickListener(this);
            }
        }
    }
    
    protected void showOptionsMenu() {        
        // Inflates the items on first use, then shows the controllers and the items and announces
        // the menu through the event monitor.
        if(!isOptionsMenuInflated())
            setupViews();
        
        showPlayerControllers();
        mItemsGroup.setVisibility(View.VISIBLE);
        sendEvent(IEventMonitor.EventType.OptionsMenuShown);
    }
    
    @Override
    public void onReceiveEvent(IEventMonitor.EventType eventType, Object...datas) {
        // Closes this menu when the quality menu opens, so the two are not on screen together; the
        // event still reaches the superclass.
        if(IEventMonitor.EventType.MediaQualityMenuShown.equals(eventType))
            hideOptionsMenu();
        super.onReceiveEvent(eventType, datas);
    }

    protected void hideOptionsMenu() {
        // INVISIBLE rather than GONE keeps the group laid out, so getRight() still reports the
        // position that the side panels use for their placement.
        if(isOptionsMenuInflated())
            mItemsGroup.setVisibility(View.INVISIBLE);
    }

    private boolean isOptionsMenuInflated() {
        return mItemsGroup != null;
    }

    @Override
    protected void onPlayerControllersHide() {
        // The options menu always disappears together with the player controllers.
        hideOptionsMenu();
        super.onPlayerControllersHide();
    }
    
    protected void initPopupWindow(View v) {
        // Created only once; later calls ignore v and rely on the caller's setContentView. Full
        // height and content width give the side-panel shape.
        if(mPopupWindow == null) {
            mPopupWindow = new PopupWindow(v, 
                    ViewGroup.LayoutParams.WRAP_CONTENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setAnimationStyle(R.style.Animation_SidePannel);
            // A background is needed for outside touches to dismiss the popup; colour 0 keeps it
            // fully transparent.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));            
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setOnDismissListener(mOnDismissListener);
        }
    }
    
    @SuppressLint("InflateParams")
    private void showDanmakuOptionsPannel(){
        // The panel, its views and label holders are built on the first showing only; later
        // showings reuse them and only refresh their values.
        if(mDanmakuOptionsPannel == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDanmakuOptionsPannel = (SidePannel) inflater.inflate(R.layout.bili_app_player_options_pannel_danmaku, null);
            mDanmakuOptionsPannel.setTilte(R.string.Player_danmaku_options_pannel_title);
            mDanmakuOptionsPannel.setOnCloseButtonCloseListener(new SidePannel.OnCloseButtonClickedListener() {
                @Override
                public void onClick() {
                    hideDanmakuOptionsPannel();
                }
            });
            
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
            
            // The holders format the live labels in onProgressChanged, so they must exist before
            // the seekbar listeners are attached below.
            if(mTextHolderTextSize == null) mTextHolderTextSize = ResourceTextHelper.create(getContext(), 
                    R.string.Player_danmaku_options_pannel_value_danmaku_textsize_fmt,
                    0, R.string.Player_danmaku_options_pannel_value_danmaku_textsize_minimum);
            if(mTextHolderStrokeWidthScaling == null) mTextHolderStrokeWidthScaling = ResourceTextHelper.create(getContext(),
                    R.string.Player_danmaku_options_pannel_value_danmaku_textsize_fmt,
                    0, R.string.Player_danmaku_options_pannel_value_danmaku_textsize_minimum);   
            if(mTextHolderMaxOnScreen == null) mTextHolderMaxOnScreen = ResourceTextHelper.create(getContext(), 
                    R.string.Player_danmaku_options_pannel_value_danmaku_max_on_screen_fmt,
                    R.string.Player_danmaku_options_pannel_value_danmaku_max_on_screen_maximum,
                    R.string.Player_danmaku_options_pannel_value_danmaku_max_on_screen_minimum);
            if(mTextHolderSppedFactor == null) mTextHolderSppedFactor = ResourceTextHelper.create(getContext(), 
                    R.string.Player_danmaku_options_pannel_value_danmaku_speed_factor_fmt,
                    0, R.string.Player_danmaku_options_pannel_value_danmaku_speed_factor_minimum);
            if(mTextHolderTransparency == null) mTextHolderTransparency = ResourceTextHelper.create(getContext(), 
                    R.string.Player_danmaku_options_pannel_value_danmaku_transparency_fmt, 0, 0);
            
            mOptionTextSize.setSelected(true);
            mOptionStrokeWidthScaling.setSelected(true);
            mOptionMaxOnScreen.setSelected(true);
            mOptionSpeedFactor.setSelected(true);
            mOptionTransparency.setSelected(true);
            
            // One shared listener serves all five seekbars and tells them apart by the id of the
            // LabelSeekbar that wraps each bar.
            mOptionTextSize.setOnSeekBarChangeListener(mOnOptionSeekBarChangeListener);
            mOptionStrokeWidthScaling.setOnSeekBarChangeListener(mOnOptionSeekBarChangeListener);
            mOptionMaxOnScreen.setOnSeekBarChangeListener(mOnOptionSeekBarChangeListener);
            mOptionSpeedFactor.setOnSeekBarChangeListener(mOnOptionSeekBarChangeListener);
            mOptionTransparency.setOnSeekBarChangeListener(mOnOptionSeekBarChangeListener);
        }
        
        initPopupWindow(mDanmakuOptionsPannel);
        // Focusable so the panel receives input while open; the hide method turns this off again
        // before dismissing.
        mPopupWindow.setFocusable(true);
        mDanmakuOptionsPannel.requestFocus();
        mPopupWindow.setContentView(mDanmakuOptionsPannel);
        // With Gravity.RIGHT the x offset is measured in from the right edge. For a root 1280 wide
        // and a menu group ending at 1200, x is 80, so the panel's right edge lines up with the
        // menu's right edge.
        mPopupWindow.showAtLocation(getRootView(), Gravity.RIGHT, getRootView().getWidth() - mItemsGroup.getRight(), 0);
        mDanmakuOptionsPannelShown = true;
        
        // Runs on every showing so the controls reflect the current PlayerParams, not values left
        // over from the last visit.
        initDMOptionsValue();
    }
    
    /**
     * Applies block toggles to the danmaku player and saves them; with no danmaku player the
     * change is neither applied nor saved.
     */
    private CheckBoxGroup.OnCheckedChangeListener mDMOptionsCheckedChangeListener = new CheckBoxGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CheckBoxGroup group, CompoundButton checkedItem,
                int checkedId, boolean isChecked) {
            if(null != mDanmakuPlayer) {
                PlayerParams mPlayerParams = getPlayerParams();
                // Only the guest option writes its PlayerParams field here; the other options pass
                // their key and value to saveParamToPreferences.
                if (checkedId == R.id.option_block_guest) {
                    mPlayerParams.mDanmakuBlockGuest = isChecked;
                    mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.BLOCK_GUEST, isChecked);
                    PlayerStrategy.saveParamToPreferences(getContext(), mPlayerParams, "danmaku_block_guest", isChecked);
                } else {
                    IDanmakuPlayer.DanmakuOptionName op = null;
                    String prefKey = null;
                    if (checkedId == R.id.option_block_top) {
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
                    PlayerStrategy.saveParamToPreferences(getContext(), mPlayerParams, prefKey, isChecked);
                    
                    // The single scroll checkbox covers both directions, so a second key is saved
                    // with the same value; initDMOptionsValue then shows the box checked when
                    // either direction is blocked.
                    if (checkedId == R.id.option_block_scroll) {
                        PlayerStrategy.saveParamToPreferences(getContext(), mPlayerParams, "danmaku_block_to_right", isChecked);
                    }
                }
            }
        }
    };
    
    /**
     * Unlike the block group, this updates PlayerParams and preferences even when no danmaku
     * player exists, and pushes the option only when one does.
     */
    private CompoundButton.OnCheckedChangeListener mDMOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PlayerParams mPlayerParams = getPlayerParams();
            mPlayerParams.mDanmakuDuplicateMerging = isChecked;
            if(mDanmakuPlayer != null)
                mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.DUPLICATE_MERGING, isChecked);
            String prefKey = "danmaku_duplicate_merging";
            PlayerStrategy.saveParamToPreferences(getContext(), mPlayerParams, prefKey, isChecked);
        }
    };
    
    private void initDMOptionsValue() {
        // Turns stored PlayerParams values into control states: block flags become checkbox ids,
        // and each numeric setting becomes its fraction of that setting's maximum.
        PlayerParams params = getPlayerParams();
        if(params!= null) {
        
            mBlockedIdList.clear();
            if(params.mDanmakuBlockTop)
                mBlockedIdList.add(R.id.option_block_top);
            if(params.mDanmakuBlockBottom)
                mBlockedIdList.add(R.id.option_block_bottom);
            if(params.mDanmakuBlockToLeft || params.mDanmakuBlockToRight)
                mBlockedIdList.add(R.id.option_block_scroll);
            if(params.mDanmakuBlockGuest)
                mBlockedIdList.add(R.id.option_block_guest);
            if(params.mDanmakuBlockColorful)
                mBlockedIdList.add(R.id.option_block_colorful);
            
            mBlockOptionsGroup.setCheckedCompoundButtons(mBlockedIdList);
        
            mDuplicateMergingCheckBox.setChecked(params.mDanmakuDuplicateMerging);
            
            float danmakuTextSizeSacleFactor = params.mDanmakuTextSizeScaleFactor;
            // A stored factor equal to half of DANMAKU_TEXTSIZE_SCALE_FACTOR_MAX places the thumb
            // at 0.5.
            mOptionTextSize.setProgress(danmakuTextSizeSacleFactor / PlayerStrategy.DANMAKU_TEXTSIZE_SCALE_FACTOR_MAX);
          
            // With the projection text style the stroke-width label and bar are hidden and their
            // progress is not set.
            if(PlayerStrategy.DANMAKU_TEXT_STYLE_PROJECTION == params.mDanmakuTextStyle) {//描边效果下，禁用调节描边的选项
                mTextViewStrokeWidthScaling.setVisibility(View.GONE);
                mOptionStrokeWidthScaling.setVisibility(View.GONE);
            } else {
                float danmakuStrokeWidthScaling = params.mDanmakuStorkeWidthScaling;
                mOptionStrokeWidthScaling.setProgress(danmakuStrokeWidthScaling / PlayerStrategy.DANMAKU_STROKE_WIDTH_SCALING_MAX);
            }
            
            int danmakuMaxOnScreen = params.mDanmakuMaxOnScreen;
            // A negative stored count shows as the leftmost position, which onStopTrackingTouch
            // turns back into DANMAKU_MAX_ON_SCREEN_AUTO on release.
            if(danmakuMaxOnScreen < 0) {
                mOptionMaxOnScreen.setProgress(0);
            } else {
                // The float cast prevents integer division: with a limit of 100, a stored 50 gives
                // 0.5, where int division would give 0.
                mOptionMaxOnScreen.setProgress((float) danmakuMaxOnScreen / PlayerStrategy.DANMAKU_MAX_ON_SCREEN_NO_LIMIT);
            }
            
            float danmakuDurationFactor = params.mDanmakuDurationFactor;
            mOptionSpeedFactor.setProgress(danmakuDurationFactor / PlayerStrategy.DANMAKU_DURATION_FACTOR_MAX);
            
            float danmakuAlphaFactor = params.mDanmakuAlphaFactor;
            // The transparency bar and centred label are set on every refresh, not once when the
            // panel is built.
            mOptionTransparency.setSeekbarVisibility(View.VISIBLE);
            mOptionTransparency.setLabelTextGravity(Gravity.CENTER);
            mOptionTransparency.setProgress(danmakuAlphaFactor / PlayerStrategy.DANMAKU_ALPHA_FACTOR_MAX);
        }
    }
    
    /**
     * Values reach the danmaku player and preferences only when a drag ends, while labels follow
     * every progress step.
     */
    private SeekBar.OnSeekBarChangeListener mOnOptionSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            
            if(mDanmakuPlayer != null) {
                ViewParent parent = seekBar.getParent();
                // The listener is attached to the inner SeekBar, so the wrapping LabelSeekbar is
                // reached through the parent to get its id and percentage.
                if(parent != null && (parent instanceof LabelSeekbar)) {
                    LabelSeekbar labelSeekbar = (LabelSeekbar) seekBar.getParent();
                    int id = labelSeekbar.getId();
                    float p = labelSeekbar.getPercentage();
                    
                    Number number = null;
                    String prefKey = null;
                    
                    // For text size, p is scaled by the maximum: p 0.25 gives a quarter of
                    // DANMAKU_TEXTSIZE_SCALE_FACTOR_MAX. p at or below 0 falls back to the default
                    // rather than zero.
                    if (id == R.id.option_danmaku_textsize) {
                        prefKey = "danmaku_textsize_scale_factor";
                        Float val = p * PlayerStrategy.DANMAKU_TEXTSIZE_SCALE_FACTOR_MAX;
                        if (p <= 0.0f) {
                            val = PlayerStrategy.DANMAKU_TEXTSIZE_SCALE_FACTOR_DEFAULT;
                        }
                        number = val;
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.TEXTSIZE_SCALE, val);
                    } else if (id == R.id.option_danmaku_stroke_width_scaling) {
                        prefKey = "danmaku_stroke_width_scaling";
                        Float val = PlayerStrategy.DANMAKU_STROKE_WIDTH_SCALING_MAX * p;
                        if (p <= 0.0f) {
                            val = PlayerStrategy.DANMAKU_STROKE_WIDTH_SCALING_DEFAULT;
                        }
                        number = val;
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.STROKEWIDTH_SCALING, val);
                    } else if (id == R.id.option_danmaku_max_on_screen) {
                        // The cast truncates: with a limit of 100, p 0.375 gives 37. The exact
                        // right end maps to NO_LIMIT and the far left maps to AUTO instead of 0.
                        int val = (int) (PlayerStrategy.DANMAKU_MAX_ON_SCREEN_NO_LIMIT * p);
                        if (p == 1.0f) {
                            val = PlayerStrategy.DANMAKU_MAX_ON_SCREEN_NO_LIMIT;
                        } else if (p <= 0.0f) {
                            val = PlayerStrategy.DANMAKU_MAX_ON_SCREEN_AUTO;
                        }
                        prefKey = "danmaku_max_on_screen";
                        number = val;
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.MAX_ON_SCREEN, val);
                    } else if (id == R.id.option_danmaku_scroll_speed_factor) {
                        prefKey = "danmaku_duration_factor";
                        Float val = p * PlayerStrategy.DANMAKU_DURATION_FACTOR_MAX;
                        if (p <= 0.0f) {
                            val = PlayerStrategy.DANMAKU_DURATION_FACTOR_DEFAULT;
                        }
                        number = val;
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.SCROLL_SPPED_FACTOR, val);
                    } else if (id == R.id.option_danmaku_transparency) {
                        // Transparency has no fallback, so p 0 stores and applies a factor of 0.
                        prefKey = "danmaku_alpha_factor";
                        Float val = p * PlayerStrategy.DANMAKU_ALPHA_FACTOR_MAX;
                        number = val;
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.TRANSPARENCY, val);
                    } 
                    // number stays null for an unmatched id, and nothing is saved in that case.
                    if(number != null)
                        PlayerStrategy.saveParamToPreferences(getContext(), getPlayerParams(), prefKey, number);
                }
            }
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ViewParent parent = seekBar.getParent();
            if(parent != null && (parent instanceof LabelSeekbar)) {
                LabelSeekbar labelSeekbar = (LabelSeekbar) seekBar.getParent();
                int id = labelSeekbar.getId();
                float p = labelSeekbar.getPercentage();
                if (id == R.id.option_danmaku_textsize) {
                    labelSeekbar.setLableText(mTextHolderTextSize.getFormatedText(p, p * PlayerStrategy.DANMAKU_TEXTSIZE_SCALE_FACTOR_MAX));
                } else if (id == R.id.option_danmaku_stroke_width_scaling) {
                    labelSeekbar.setLableText(mTextHolderStrokeWidthScaling.getFormatedText(p, p * PlayerStrategy.DANMAKU_STROKE_WIDTH_SCALING_MAX));
                } else if (id == R.id.option_danmaku_max_on_screen) {
                    labelSeekbar.setLableText(mTextHolderMaxOnScreen.getFormatedText(p, (int) (p * PlayerStrategy.DANMAKU_MAX_ON_SCREEN_NO_LIMIT)));   
                } else if (id == R.id.option_danmaku_scroll_speed_factor) {
                    labelSeekbar.setLableText(mTextHolderSppedFactor.getFormatedText(p, p * PlayerStrategy.DANMAKU_DURATION_FACTOR_MAX));
                } else if (id == R.id.option_danmaku_transparency) {
                    // The alpha factor is shown as a whole percentage: if the maximum is 1.0, p
                    // 0.8 shows 80.
                    labelSeekbar.setLableText(mTextHolderTransparency.getFormatedText(p, (int) (p * PlayerStrategy.DANMAKU_ALPHA_FACTOR_MAX * 100)));
                }
            }
        }
    };
    
    public void hideDanmakuOptionsPannel() {
        // Touches the popup only while the flag is set, so it is safe to call before any popup
        // exists; dismiss() also runs the dismiss listener.
        if(mDanmakuOptionsPannelShown) {
            mDanmakuOptionsPannel.clearFocus();
            mPopupWindow.setFocusable(false);
            mPopupWindow.dismiss();
            mDanmakuOptionsPannelShown = false;
        }
    }
    
    /**
     * Reports the flag, which is also cleared when the popup is dismissed by an outside touch.
     */
    public boolean isDanmakuOptionsPannelShowing() {
        return mDanmakuOptionsPannelShown;
    }
    
    /**
     * Starts true so the dismiss listener never resumes playback unless showDanmakuBlockOptions
     * has recorded that it was playing.
     */
    private boolean mPausedBeforePanelShowing = true;
        
    public void showDanmakuBlockOptions() {
        // Without a danmaku player nothing opens. Live playback is never paused; otherwise a
        // running video is paused and that fact is recorded for the dismiss listener.
        if(mDanmakuPlayer != null) {
            mDanmakuBlockPannelShown = true;            
            if(isLivePlaying()) {
                mPausedBeforePanelShowing = false;
            } else {
                if(isPlaying()) {
                    pause();
                    mPausedBeforePanelShowing = false;
                } else {
                    mPausedBeforePanelShowing = true;
                }
                
                // The danmaku layer is paused even when the video was already paused, so the
                // comments listed next stay still on screen.
                if(mDanmakuPlayer != null)
                    mDanmakuPlayer.pause();
            }
            showDanmakuBlockPannel();
        }
    }
    
    @SuppressLint("InflateParams")
    private void showDanmakuBlockPannel() {
        // Builds the block panel on its first showing only; later showings refill the list with
        // fresh items.
        if (mDanmakuBlockPannel == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDanmakuBlockPannel = (SidePannel) inflater.inflate(R.layout.bili_app_player_options_pannel_danmaku_block, null);
            mDanmakuBlockPannel.setTilte(R.string.Player_danmaku_block_pannel_title);
            mDanmakuBlockPannel.setOnCloseButtonCloseListener(new SidePannel.OnCloseButtonClickedListener() {
                @Override
                public void onClick() {
                    hideDanmakuBlockPannel();
                }
            });

            mDanmakuListView = (ListView) mDanmakuBlockPannel.findViewById(R.id.listView);
            if (BuildHelper.isApi10_GingerBreadOrEarlier()) {
                // A cache colour hint of 0 turns off the solid-colour scrolling cache on these
                // older releases, so the list background stays transparent.
                mDanmakuListView.setCacheColorHint(0);
            }

            mDanmakuActivedItemsEmptyView = mDanmakuBlockPannel.findViewById(R.id.emptyView);
            mDanmakuBlockButton = mDanmakuBlockPannel.findViewById(R.id.btn);
            mDanmakuBlockButton.setOnClickListener(mBlockClicked);
        }
                
        // The comments on screen now are listed each time the panel opens; the adapter is created
        // once and later only given the new items.
        List<CommentItem> currentActivedItems = mDanmakuPlayer.getCurrentActivedItems();
        if (mBlockListAdapter == null) {
            mBlockListAdapter = new DanmakuBlockListAdapter(currentActivedItems);
            mBlockListAdapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The block button stays enabled only while at least one row is checked.
                    boolean checkedSome = mBlockListAdapter.isCheckedSome();
                    mDanmakuBlockButton.setEnabled(checkedSome);
                }
            });
            mDanmakuListView.setAdapter(mBlockListAdapter);
        } else {
            mBlockListAdapter.setItems(currentActivedItems);
        }
                
        // A null or empty list shows the empty view instead of rows.
        if (currentActivedItems == null || currentActivedItems.isEmpty()) {
            mDanmakuActivedItemsEmptyView.setVisibility(View.VISIBLE);
        } else {
            mDanmakuActivedItemsEmptyView.setVisibility(View.GONE);
        }

        initPopupWindow(mDanmakuBlockPannel);
        mPopupWindow.setFocusable(true);
        mDanmakuBlockPannel.requestFocus();
        mPopupWindow.setContentView(mDanmakuBlockPannel);
        // Disabled on every showing until a row is checked, even if rows were checked during an
        // earlier showing.
        mDanmakuBlockButton.setEnabled(false);
        // Placed with the same right-edge offset as the settings panel; see the calculation above.
        mPopupWindow.showAtLocation(getRootView(), Gravity.RIGHT, getRootView().getWidth() - mItemsGroup.getRight(), 0);
        mDanmakuBlockPannelShown = true;
    }
    
    /**
     * Adds the checked users to the block ids in PlayerParams, sends the whole collection to the
     * danmaku player as a String array, marks the rows as blocked and saves the ids in the
     * background.
     */
    private View.OnClickListener mBlockClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mBlockListAdapter != null && !mBlockListAdapter.isEmpty()) {
                PlayerParams mPlayerParams = getPlayerParams();
                if (mPlayerParams != null) {
                    HashSet<String> userIds = mBlockListAdapter.getCheckedUserIds();
                    // With nothing checked, nothing is changed or saved.
                    if (!userIds.isEmpty()) {
                        mPlayerParams.mDanmakuBlockUserIds.addAll(userIds);
                        mDanmakuPlayer.setDanmakuOption(IDanmakuPlayer.DanmakuOptionName.BLOCK_USER, mPlayerParams.mDanmakuBlockUserIds.toArray(new String[mPlayerParams.mDanmakuBlockUserIds.size()]));
                        mBlockListAdapter.setBlockedIds(mPlayerParams.mDanmakuBlockUserIds);
                        BlockListStorageUtils.asyncSaveUserIds(v.getContext(), mPlayerParams.mDanmakuBlockUserIds);
                    }
                }
            }
        }
    };

    public void hideDanmakuBlockPannel() {
        // The flag is checked first, so mPopupWindow is not used before any panel has created it.
        // The flag itself and the resume are handled by the dismiss listener that dismiss()
        // triggers.
        if(mDanmakuBlockPannelShown && mPopupWindow.isShowing()) {
            mDanmakuBlockPannel.clearFocus();
            mPopupWindow.setFocusable(false);
            mPopupWindow.dismiss();
        }
    }
}
