/*
 * ViewPager that also reports a HorizontalScrollView as scrollable when its content is wider than
 * the area inside its padding. Drags over that scroll view are then left to it and do not turn
 * pages.
 */
package tv.danmaku.bili.widget.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class BLViewPager extends ViewPager {

    public BLViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BLViewPager(Context context) {
        super(context);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean result = super.canScroll(v, checkV, dx, x, y);
        if (result) {
            return true;
        }

        // e.g. width 300 with 10 padding on each side and content 290: 300 < 310, so it reports
        // scrollable. dx is not consulted, so the answer is the same for either drag direction.
        if (v instanceof HorizontalScrollView) {
            View content = ((HorizontalScrollView) v).getChildAt(0);
            if (v.getWidth() < (content.getWidth() + v.getPaddingLeft() + v.getPaddingRight())) {
                return true;
            }
        }
        return false;
    }
}
