/*
 * Builds a horizontal row of a floor label, an icon and a count label in code. The constructor
 * runs init, which creates each child with this layout's attribute set, gives it a fixed id, and
 * adds them in the order floor, icon, count. The count starts at 0. The public setters then change
 * the two texts or tint the icon.
 */
package tv.danmaku.bili.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.danmaku.bili.R;

public class BLRatingView extends LinearLayout {

    private TextView mFloorText;
    private ImageView mIcon;
    private TextView mCountText;

    private int mRatingCount;

    public BLRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);

        // Passing attrs to each child means attributes written on this view in XML are also
        // applied to the icon and to both text views.
        mIcon = new ImageView(context, attrs);
        mIcon.setId(R.id.icon);

        mFloorText = new TextView(context, attrs);
        mFloorText.setId(R.id.text1);
        mCountText = new TextView(context, attrs);
        mCountText.setId(R.id.text2);

        // addViewInLayout adds a child without requesting a layout, which is why requestLayout and
        // invalidate are called once after all three are added.
        addViewInLayout(mFloorText, 0, generateDefaultLayoutParams(), true);
        addViewInLayout(mIcon, 1, generateDefaultLayoutParams(), true);
        addViewInLayout(mCountText, 2, generateDefaultLayoutParams(), true);

        this.requestLayout();
        this.invalidate();

        setRatingCount(0);
    }

    public void setColorFilter(int color) {
        mIcon.setColorFilter(color);
    }

    public final void clearColorFilter() {
        mIcon.clearColorFilter();
    }

    public void setRatingCount(int count) {
        this.mRatingCount = count;
        invalidateCount();
    }

    private void invalidateCount() {
        // The count is shown as a plain decimal number, e.g. 42 becomes "42".
        mCountText.setText(String.valueOf(mRatingCount));
    }

    public void setFloor(int floor) {
        // e.g. setFloor(12) shows "#12".
        mFloorText.setText("#" + floor);
    }

}
