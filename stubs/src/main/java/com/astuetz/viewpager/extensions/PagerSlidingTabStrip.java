/*
 * Stand-in for the sliding tab strip (com.astuetz.viewpager.extensions.PagerSlidingTabStrip), which
 * no registry serves. A small working widget: a horizontally scrolling row of text tabs, one per
 * page of the ViewPager (titled by PagerAdapter.getPageTitle); tapping a tab selects its page; an
 * indicator under the current tab follows the pager as it scrolls, over a thin underline across
 * the strip. Page change events of the pager are passed on to the listener set on the strip.
 * Colours, sizes and text style come from setters (defaults in code).
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout mTabsContainer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private int mCurrentPosition;
    private float mCurrentPositionOffset;

    private int mIndicatorColor = 0xFF666666;
    private int mUnderlineColor = 0x1A000000;
    private final int mIndicatorHeight;
    private final int mUnderlineHeight;
    private final int mTabPadding;
    private final float mTextSizePx;
    private int mTabBackgroundResId;
    private Typeface mTypeface;
    private int mTypefaceStyle = Typeface.BOLD;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
            if (mDelegatePageListener != null)
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            updateSelectedTab(position);
            if (mDelegatePageListener != null)
                mDelegatePageListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
                mCurrentPosition = mPager.getCurrentItem();
                mCurrentPositionOffset = 0;
                scrollToTab(mCurrentPosition, 0);
                invalidate();
            }
            if (mDelegatePageListener != null)
                mDelegatePageListener.onPageScrollStateChanged(state);
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    /**
     * attrs go only to HorizontalScrollView, whereas the library's strip reads its own XML
     * attributes for colours, heights, padding and more; here these come only from setters and the
     * defaults in code.
     */
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        mIndicatorHeight = dp(3);
        mUnderlineHeight = dp(1);
        mTabPadding = dp(16);
        mTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        if (pager.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        if (mPager != null)
            mPager.removeOnPageChangeListener(mPageListener);
        mPager = pager;
        pager.addOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        if (mPager == null || mPager.getAdapter() == null)
            return;
        PagerAdapter adapter = mPager.getAdapter();
        int count = adapter.getCount();
        // Every tab is a TextView, whereas the library builds image tabs when the adapter
        // implements its IconTabProvider.
        for (int i = 0; i < count; i++) {
            final int position = i;
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            // Titles are shown as given, whereas the library upper-cases tab text unless
            // textAllCaps is turned off.
            tab.setText(title != null ? title : "");
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setFocusable(true);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPager != null)
                        mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        updateTabStyles();
        mCurrentPosition = mPager.getCurrentItem();
        mCurrentPositionOffset = 0;
        updateSelectedTab(mCurrentPosition);
        scrollToTab(mCurrentPosition, 0);
        invalidate();
    }

    public void setTypeface(Typeface typeface, int style) {
        mTypeface = typeface;
        mTypefaceStyle = style;
        updateTabStyles();
    }

    public void setIndicatorColorResource(int resId) {
        mIndicatorColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        mUnderlineColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    /** 0 means no background for the tabs. */
    public void setTabBackground(int resId) {
        mTabBackgroundResId = resId;
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            if (mTabBackgroundResId != 0)
                tab.setBackgroundResource(mTabBackgroundResId);
            else
                tab.setBackground(null);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizePx);
            tab.setTypeface(mTypeface, mTypefaceStyle);
        }
    }

    private void updateSelectedTab(int position) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++)
            mTabsContainer.getChildAt(i).setSelected(i == position);
    }

    private void scrollToTab(int position, float offset) {
        if (position < 0 || position >= mTabsContainer.getChildCount())
            return;
        View tab = mTabsContainer.getChildAt(position);
        int target = tab.getLeft() + (int) (offset * tab.getWidth());
        // Keeps the current tab a little in from the left edge, so its neighbour stays in sight.
        if (position > 0 || offset > 0)
            target -= dp(48);
        scrollTo(Math.max(0, target), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mTabsContainer.getChildCount();
        if (isInEditMode() || count == 0)
            return;
        int height = getHeight();

        mPaint.setColor(mUnderlineColor);
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);

        int position = Math.min(mCurrentPosition, count - 1);
        View current = mTabsContainer.getChildAt(position);
        float left = current.getLeft();
        float right = current.getRight();
        if (mCurrentPositionOffset > 0f && position < count - 1) {
            View next = mTabsContainer.getChildAt(position + 1);
            left += mCurrentPositionOffset * (next.getLeft() - left);
            right += mCurrentPositionOffset * (next.getRight() - right);
        }
        mPaint.setColor(mIndicatorColor);
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
