/*
 * Lets the user switch between the entries of a multi-page video from inside the player. A button,
 * shown only when there are at least two ResolveParams, opens a side panel in the popup window.
 * The panel holds a grid of page titles whose column count is worked out once from the widest
 * title and then cached. Choosing a different page points the shared PlayerContext at that entry,
 * clears its start times and media resource, starts a new resolve, and records the choice in page
 * history. It also flags the danmaku player to be reset on the next onPrepared.
 */
package tv.danmaku.bili.activities.playernew;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.view.PageListAdapter;
import tv.danmaku.bili.activities.videopagelist.VideoPageHistoryDBStorage;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.widget.SidePannel;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PageSelectorPlayerAdapter extends OptionsMenuPlayerAdapter {
    private PageListAdapter mPageListAdapter;
    private int mPageListColumnCount;
    private TextView mPageListButton;
    private GridView mPageListView;
    private SidePannel mPageListPannel;
    private boolean mPageListPannelShown;
    /**
     * A value of -1 means not yet known. showPageListPannel then falls back to the context's page
     * position or to a match on page number.
     */
    private int mPageListSelectedPosition = -1;
    /**
     * Set by playResolveParam and consumed by the next onPrepared, before the superclass handles
     * the prepare.
     */
    private boolean mIsRequestResetDanmakuPlayer;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        if (isSelectable()) {
            // 选分集
            mPageListButton = (TextView) findViewById(R.id.page_list_selector);
            if (null != mPageListButton) {
                mPageListButton.setVisibility(View.VISIBLE);
                mPageListButton.setOnClickListener(this);
            }
        }

    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        if (mIsRequestResetDanmakuPlayer){
            // Cleared before the reset, so one request causes exactly one reset.
            mIsRequestResetDanmakuPlayer = false;
            resetDanmakuPlayer();
        }
        super.onPrepared(mp);
    }

    private boolean isSelectable() {
        PlayerContext context = getPlayerContext();
        // Needs at least two entries. With a single page the button stays hidden and the panel
        // never opens.
        return context != null && context.mParams != null && context.mParams.mResolveParamsArray != null
                && context.mParams.mResolveParamsArray.length > 1;
    }


    public void hidePageListPannel() {
        if (mPageListPannelShown) {
            // Undoes the focus settings that showPageListPannel applied, then dismisses the popup.
            mPageListPannel.clearFocus();
            mPopupWindow.setFocusable(false);
            mPopupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // The superclass handles the click first. The list button then opens the panel and hides
        // the controllers.
        super.onClick(view);
        if (view == mPageListButton) {
            showPageListPannel();
            hidePlayerControllers();
        }
    }

    private void showPageListPannel() {
        PlayerContext mPlayerContext = getPlayerContext();
        if (isSelectable()){
            final float kPageListPannelWidthDp = 300;
            // Converts 300 dp to pixels for the current density, for example 600 px at a density
            // of 2.0.
            float pannelWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, kPageListPannelWidthDp,
                    getContext().getResources().getDisplayMetrics());

            int columnCount = mPageListColumnCount;
            ResolveParams[] rArray = mPlayerContext.mParams.mResolveParamsArray;
            {
                // The count is worked out only when nothing is cached, so later openings reuse the
                // first result.
                if (columnCount <= 0) {
                    if (rArray != null) {
                        Paint p = new Paint();
                        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                                getContext().getResources().getDisplayMetrics());
                        float itemPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getContext().getResources().getDisplayMetrics());
                        p.setTextSize(textSize);
                        float maxWidth = 0;
                        // Only the first 200 titles are measured, and an empty title counts as
                        // width zero.
                        for (int i = 0; i < rArray.length && i < 200; i++) {
                            float measureTitleWidth = 0;
                            if (!TextUtils.isEmpty(rArray[i].mPageTitle)) {
                                measureTitleWidth = p.measureText(rArray[i].mPageTitle);
                            }
                            maxWidth = Math.max(measureTitleWidth, maxWidth);
                        }
                        // Panel width divided by the widest title plus 15 dp of padding,
                        // truncated. For example, 600 / (170 + 30) = 3.
                        columnCount = (int) (pannelWidth / (maxWidth + itemPadding));
                        if (rArray.length < columnCount) {
                            // This caps the count at the number of pages, so 2 pages with 3
                            // fitting columns give 2. The count is then clamped to 1..4: a title
                            // wider than the panel gives 0, which becomes 1, and 6 becomes 4.
                            columnCount = columnCount - (columnCount - rArray.length);
                        }
                        columnCount = Math.max(1, columnCount);
                        columnCount = Math.min(4, columnCount);
                    } else {
                        columnCount = 1;
                    }
                    mPageListColumnCount = columnCount;
                }
            }
            // Multi-column grids center their titles, while a single column aligns them left and
            // centers them vertically.
            int gravity = columnCount > 1 ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.LEFT;

            // The cached selection wins, then the context's page position. If both are -1, the
            // loop below matches on page number, and with no match the position stays -1.
            int selectedPosition = mPageListSelectedPosition == -1 ? mPlayerContext.mPagePosition : mPageListSelectedPosition;
                  /**
                   * use ResolveParams.mPage to find page list position
                   */
            if (selectedPosition == -1 && rArray != null) {
                  int page = mPlayerContext.mParams.mResolveParams.mPage;
                  for (int i = 0; i < rArray.length; i++) {
                        if (rArray[i].mPage == page) {
                              selectedPosition = i;
                              break;
                        }
                  }
            }

            mPageListSelectedPosition = selectedPosition;
            // The panel and grid are built once and reused. numColumns is set only here, so the
            // grid keeps its first column count.
            if (mPageListPannel == null) {
                LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mPageListPannel = (SidePannel) inflator.inflate(R.layout.bili_app_player_options_pannel_pagelist, null);
                // 设置标题和关闭按钮
                mPageListPannel.setTilte(R.string.Player_page_list_selector_pannel_title);
                mPageListPannel.setOnCloseButtonCloseListener(new SidePannel.OnCloseButtonClickedListener() {
                    @Override
                    public void onClick() {
                        hidePageListPannel();
                    }
                });

                mPageListView = new GridView(getContext());
                mPageListView.setNumColumns(columnCount);
                mPageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onPageListItemClick(position);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) pannelWidth,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                mPageListView.setLayoutParams(lp);

                mPageListPannel.addView(mPageListView);

                // hide cache color hack in 2.3.x
                if (BuildHelper.isApi10_GingerBreadOrEarlier()) {
                    mPageListView.setCacheColorHint(0);
                }
            }

            ResolveParams[] pagelistItems = mPlayerContext.mParams.mResolveParamsArray;
            // The adapter is created on the first opening; later openings only hand it the current
            // array.
            if (mPageListAdapter == null) {
                mPageListAdapter = new PageListAdapter(getContext(), pagelistItems);
                mPageListView.setAdapter(mPageListAdapter);
            } else {
                mPageListAdapter.setItems(pagelistItems);
            }

            // 设置分集
            mPageListView.setSelection(selectedPosition - 1);
            // The adapter gets the same gravity and column count the grid uses, so its items line
            // up with the layout.
            mPageListAdapter.setItemGravity(gravity);
            mPageListAdapter.setSelectedPosition(selectedPosition);
            mPageListAdapter.setNumColumn(columnCount);

            // The popup becomes focusable so the panel can take focus. It is placed at the right
            // edge: x = root width minus panel width, for example 1920 − 600 = 1320.
            initPopupWindow(mPageListPannel);
            mPopupWindow.setFocusable(true);
            mPageListPannel.requestFocus();
            mPopupWindow.setContentView(mPageListPannel);
            mPopupWindow.showAtLocation(getRootView(), Gravity.LEFT,
                    getRootView().getWidth() - (int) pannelWidth, 0);
            mPageListPannelShown = true;
        }
    }

    protected void requestResetDanmakuPlayer() {
        mIsRequestResetDanmakuPlayer = true;
    }

    /**
     * Out-of-range positions and a tap on the page already selected are ignored. Any other choice
     * closes the panel and switches page.
     */
    protected void onPageListItemClick(int postion) {
        final PlayerContext mParamsHolder = getPlayerContext();
        if (null != mParamsHolder && null != mParamsHolder.mParams && null != mParamsHolder.mParams.mResolveParamsArray
                && postion >= 0 && postion < mParamsHolder.mParams.mResolveParamsArray.length && mPageListSelectedPosition != postion) {
            hidePageListPannel();
            playResolveParam(postion, mParamsHolder);
        }
    }

    protected void playResolveParam(int position, final PlayerContext mParamsHolder) {
        final PlayerParams params = mParamsHolder.mParams;
        final ResolveParams[] rArray = params.mResolveParamsArray;
        if (null != rArray && rArray.length > 0 && position >= 0 && position < rArray.length) {
            // Flagging first means the onPrepared that follows this resolve resets the danmaku
            // player.
            requestResetDanmakuPlayer();

            mParamsHolder.mPagePosition = position;
            // Start times go to -1 and the media resource is cleared, so the resolve below starts
            // from the newly chosen entry alone.
            mParamsHolder.mStartTimeMS = -1;
            mParamsHolder.mResetStartTimeMS = -1;
            mParamsHolder.mParams.mResolveParams = rArray[position];
            mParamsHolder.mParams.mMediaResource = null;
            showBufferingView();
            executeResolverTask(getContext(), null);
            // The highlight moves at once, so reopening the panel shows the new page even before
            // it has loaded.
            setPageListSelectedPosition(position);

            //update the position history.
            VideoPageHistoryDBStorage storage = new VideoPageHistoryDBStorage(getContext());
            // Records the chosen entry's avid and page number in page history.
            storage.asyncWriteHistory(rArray[position].mAvid, rArray[position].mPage);
        }
    }

    public void setPageListSelectedPosition(int position) {
        // Safe to call before the panel exists. The value is stored and used when the panel first
        // opens.
        mPageListSelectedPosition = position;
        if (mPageListAdapter != null) {
            mPageListAdapter.setSelectedPosition(position);
        }
    }

}
