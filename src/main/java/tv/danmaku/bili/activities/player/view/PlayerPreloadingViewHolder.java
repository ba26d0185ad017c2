/*
 * Drives the preloading overlay: initView looks up the child views and attaches a StageEventEcho
 * to the scrolling status bar, and callers then show or hide the overlay, run its frame animation,
 * append status text and toggle the refresh and retry controls or tips. startRerfreshingAnimation
 * spins the refresh button and hides its tips; stopRefreshinAnimation clears the spin and shows
 * them again, and showRefresh(int) schedules that stop after 1000 ms. Random tips pick a
 * string-array group by weight, then a string within it. The last pick is kept in a static field
 * shared by every holder. Only show, hide, isShown and getView are usable before initView.
 */
package tv.danmaku.bili.activities.player.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import tv.danmaku.android.ResourcesHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.event.StageEventEcho;

public final class PlayerPreloadingViewHolder {

    private TextView     mRefreshTips;
    private Button       mRetryTips;
    private TextView     mRandomTips;
    private TextView     mStatusBar;
    private TextView     mPressBackToExit;
    private StageEventEcho mEventEcho;

    private View         mRefreshButton;
    private View         mBackButton;
    private ImageView    mTvChan;

    /**
     * Set on the first start and never cleared in this class, so the drawable is started at most
     * once per holder.
     */
    private boolean      mTvChanAnimationStarted;
    private AnimationDrawable mTvChanAnimDrawable;

    private ViewGroup    mRootView;
    private static final Random RANDOM = new Random();

    /**
     * Must run before any method that touches child views. The casts assume the layout has these
     * ids with matching view types, and the tv_chan ImageView must hold an AnimationDrawable or
     * the cast of its drawable fails.
     */
    public void initView(ViewGroup rootView) {
        mRootView = rootView;

        mRefreshButton = mRootView.findViewById(R.id.refresh);

        mRetryTips = (Button) mRootView.findViewById(R.id.retry_tips);
        mRefreshTips= (TextView) mRootView.findViewById(R.id.refresh_tips);
        mBackButton    = mRootView.findViewById(R.id.back);

        mStatusBar = (TextView) mRootView.findViewById(R.id.video_preloading_status_bar);
        // ScrollingMovementMethod lets the status bar scroll once appended text grows past its
        // height.
        mStatusBar.setMovementMethod(ScrollingMovementMethod.getInstance());

        mTvChan         = (ImageView) mRootView.findViewById(R.id.tv_chan_animation);
        mTvChanAnimDrawable = (AnimationDrawable) mTvChan.getDrawable();
        mPressBackToExit = (TextView) mRootView.findViewById(R.id.press_back_to_exit);

        mRandomTips = (TextView) mRootView.findViewById(R.id.random_tips);
        // The echo writes stage events into the same status bar that appendText appends to.
        mEventEcho = new StageEventEcho(mStatusBar);
    }

    public View getView() {
        return mRootView;}

    public void show() {
        // The null check makes show, hide and isShown do nothing before initView instead of
        // throwing.
        if (null != mRootView) {mRootView.setVisibility(View.VISIBLE);}
    }

    public void hide() {
        if (null != mRootView) {mRootView.setVisibility(View.GONE);}
    }

    public boolean isShown() {
        return null != mRootView ? mRootView.isShown() : false;
    }

    public StageEventEcho getStageEventEcho() {
        return mEventEcho;
    }

    public void setOverlayOnTouchListener(View.OnTouchListener listener) {
        mRootView.findViewById(R.id.preloading_overlay).setOnTouchListener(listener);
    }

    public void setOnBackClickedListener(View.OnClickListener listener) {
        mBackButton.setOnClickListener(listener);
    }

    public void setOnRefreshClickedListener(View.OnClickListener listener) {
        mRefreshButton.setOnClickListener(listener);
    }

    public void startTvChanAnimation() {
        // Hiding the refresh controls first means they disappear whenever loading animates again.
        hideRefresh();
        if (!mTvChanAnimationStarted) {
            mTvChanAnimDrawable.start();
            mTvChanAnimationStarted = true;
        }

    }

    public void stopTvChanAnimation() {
        mTvChanAnimDrawable.stop();
    }

    public String getString(int strId) {
        Context context = mRootView.getContext();
        return context == null ? null : context.getString(strId);
    }

    public void appendText(int strId) {
        mStatusBar.append(getString(strId));
    }

    public void appendText(String text) {
        mStatusBar.append(text);
    }

    public void showPressBackToExit() {
        mPressBackToExit.setText(R.string.PreloadingView_press_back_to_exit);
        mPressBackToExit.setVisibility(View.VISIBLE);
    }

    /**
     * Removing pending callbacks first keeps a single restore queued, so repeated calls restart
     * the 1000 ms wait instead of stacking runnables. When it fires, any spin started by
     * startRerfreshingAnimation stops and the controls show again.
     */
    public void showRefresh(int textId) {
        mRefreshButton.removeCallbacks(mStopRefreshingRunable);
        mRefreshButton.postDelayed(mStopRefreshingRunable, 1000);

        mRefreshTips.setText(textId);

        mRefreshButton.setVisibility(View.VISIBLE);
        mRetryTips.setVisibility(View.VISIBLE);
        mRefreshTips.setVisibility(View.VISIBLE);
    }

    public void showRefresh() {
        // Unlike the overload, this stops the frame animation and schedules nothing.
        stopTvChanAnimation();

        mRetryTips.setVisibility(View.VISIBLE);
        mRefreshButton.setVisibility(View.VISIBLE);
        mRefreshTips.setVisibility(View.VISIBLE);
    }

    public void hideRefresh() {
        // Stopping the spin also makes the three controls visible, so the INVISIBLE calls must
        // come after it. The net result is hidden controls with no animation.
        stopRefreshinAnimation();

        mRetryTips.setVisibility(View.INVISIBLE);
        mRefreshButton.setVisibility(View.INVISIBLE);
        mRefreshTips.setVisibility(View.INVISIBLE);
    }
    Runnable mStopRefreshingRunable = new Runnable() {
        @Override
        public void run() {
            stopRefreshinAnimation();
        }
    };

    public void showTips(int textId) {
        final String text = getString(textId);
        showTips(text);
    }

    public void showTips(String text) {
        mRandomTips.setText(text);
        mRandomTips.setVisibility(View.VISIBLE);
    }

    public void hidTips() {
        mRandomTips.setVisibility(View.GONE);
    }

    /**
     * Holds the group index and string index last shown, with -1 meaning nothing shown yet. It is
     * static, so every holder shares it.
     */
    private static int [] LASTRND = {-1, -1};

    /**
     * Each params entry is {string-array resource id, weight}. The method returns without showing
     * anything when there is no context or no entry.
     */
    public void showRandomTips(int[]...params) {
        Context context = mRootView.getContext();
        if (null == context || params.length < 1) {return;}

        int index = getRandomIndex(params); //随机类别标号
        int strArray = params[index][0]; //随机类别所对应的还是标示
        //根据得到的资源ID获取该分组字符串数组
        String[] array = ResourcesHelper.getStringArray(context, strArray);
        int len = array.length;
        if (null == array || len == 0) {return;}
        int rndIndex = random(len); //在该组随机下标
        // When the same group as last time is drawn, the string index is drawn again until it
        // differs from the last one shown.
        if (index == LASTRND[0]) {
            while (rndIndex == LASTRND[1]) {
                rndIndex = random(len);
            }
        }
        LASTRND[0] = index;
        LASTRND[1] = rndIndex;

        showTips(array[rndIndex]);
    }


    private static int random(int n) {
        return RANDOM.nextInt(n);
    }

    /*
     * 权重随机算法
     */
    private static int getRandomIndex(int[]... weightsWithIndex) {
        // Weighted pick: each entry owns a slice of 0..1000 proportional to its weight. With
        // weights 1 and 3 the sum is 4, giving slices [0,250] and [250,1000], so RND 600 returns
        // index 1.
        int sumOfWeight = 0; //权重总和
        final int len = weightsWithIndex.length;
        for (int i = 0; i < len; ++i) {
            sumOfWeight += weightsWithIndex[i][1];
        }

        final int MAX_RANDOM = 1000; //最大随机范围
        int index = 0; //返回的索引值
        final int RND = RANDOM.nextInt(MAX_RANDOM);

        int[][] rndMap = new int[len][2];
        int begin = 0;
        int end   = 0;
        for (int i = 0; i < len; ++i) {
            // Integer division rounds each slice down. With three weights of 1 the slices are
            // [0,333], [333,666] and [666,999].
            int current = weightsWithIndex[i][1] * MAX_RANDOM / sumOfWeight;
            end = begin + current;
            rndMap[i] = new int[] {begin, end};
            // Ends are inclusive and slices are checked in order, so a boundary value such as 250
            // goes to the earlier entry. A RND past the last slice, lost to rounding, leaves index
            // at 0.
            if (RND >= rndMap[i][0] && RND <= rndMap[i][1]) {
                index = i;
                break;
            } else {
                begin = end;
            }
        }
        return index;
    }

    public void startRerfreshingAnimation() {
        mRefreshButton.startAnimation(AnimationUtils.loadAnimation(mRefreshButton.getContext(), R.anim.rotate));
        mRefreshTips.setVisibility(View.GONE);
        mRetryTips.setVisibility(View.GONE);
    }

    public void stopRefreshinAnimation() {
        mRefreshButton.clearAnimation();
        mRefreshButton.setVisibility(View.VISIBLE);
        mRefreshTips.setVisibility(View.VISIBLE);
        mRetryTips.setVisibility(View.VISIBLE);
    }
}
