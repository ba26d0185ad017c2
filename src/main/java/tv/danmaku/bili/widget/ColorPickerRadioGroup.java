/*
 * Turns the checkbox group into a single-choice row of color buttons. Every touch on the group is
 * taken over, and its x coordinate picks a button that is visible and not yet checked;
 * setChildChecked then unchecks the button checked before it. After a layout change, buttons that
 * reach the right edge are made invisible, so touches can no longer select them. The chosen color
 * is read from the checked button's ColorDrawable background.
 */
package tv.danmaku.bili.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.bili.R;

public class ColorPickerRadioGroup extends CheckBoxGroup {
	
	protected int mSlopPixel;
	
	public ColorPickerRadioGroup(Context context) {
		super(context);
	}
	
	public ColorPickerRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if (changed && getMeasuredWidth() != 0) {
			resetCompoundButtonsVisibility();
		}
	}

	@Override
	protected void init(Context ctx) {
		Resources res = ctx.getResources();
		// Runs from the superclass constructor; because mSlopPixel has no field initializer, the
		// value set here is not reset afterwards.
		mSlopPixel = res.getDimensionPixelSize(R.dimen.player_danmaku_input_options_color_radio_btn_margin);
		super.init(ctx);
	}

	// Hides each button that does not fit within the measured width.
	private void resetCompoundButtonsVisibility() {
		for (CompoundButton btn : mCompoundButtonList) {
			// With width 300 and margin 10, a button whose right edge is at 290 is hidden and one
			// at 289 stays visible.
			if (btn.getRight() + mSlopPixel >= getMeasuredWidth()) {
				btn.setVisibility(View.INVISIBLE);
			} else {
				btn.setVisibility(View.VISIBLE);
			}
		}
	}
	
    @SuppressLint("NewApi")
    public int getColor(ColorDrawable colorDrawable) {
	    // ColorDrawable.getColor arrived in API 11, so older platforms draw the drawable into a
	    // 1x1 bitmap and read its single pixel; ARGB_4444 keeps 4 bits per channel, so that path
	    // can return a coarser color.
	    if (BuildHelper.isApi11_HoneyCombOrLater()) {
	        return colorDrawable.getColor();
	    } else {
	        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
	        Canvas canvas = new Canvas(bitmap);
	        colorDrawable.draw(canvas);
	        int color = bitmap.getPixel(0, 0);
	        bitmap.recycle();
	        return color;
	    }
	}

	public int getCheckedColor() {
		// Stays -1 both when nothing is checked and when the checked button's background is not a
		// ColorDrawable.
		int color = -1;
		int checkedId = getCheckedButtonId();
		if (checkedId != -1) {
            View checkBtn = findViewById(checkedId);
            Drawable colorDrawable = checkBtn.getBackground();
            if (colorDrawable != null && colorDrawable instanceof ColorDrawable) {
                color = getColor((ColorDrawable)colorDrawable);
            }
		}
		
		return color;
	}
	
	public int getCheckedButtonId() {
		int id = -1;
		
		// Takes the first checked button in child order; -1, equal to View.NO_ID, means none.
		for (CompoundButton btn : mCompoundButtonList) {
			if (btn.isChecked()) {
				id = btn.getId();
				break;
			}
		}

		return id;
	}

	private CompoundButton mLastCheckedBtn;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mCompoundButtonList != null && mCompoundButtonList.size() > 0) {
			float x = ev.getX();
			for (CompoundButton btn : mCompoundButtonList) {
				// Only x is tested, so a touch at any height counts, and each span is widened by
				// mSlopPixel on both sides, so the earlier button wins where spans overlap.
				// Checked buttons are skipped, so a touch never unchecks, and INVISIBLE buttons
				// fail isShown.
				if (x >= btn.getLeft() - mSlopPixel && x <= btn.getRight() + mSlopPixel && !btn.isChecked() && btn.isShown()) {
					setChildChecked(btn, true);
					break;
				}
			}
		}
		
		// Consuming every event without passing it on means children never get touches; each move
		// event can change the choice, so dragging along the row picks colors.
		return true;
	}

	private void setChildChecked(CompoundButton btn, boolean isChecked) {
		// Only mLastCheckedBtn, the button this method checked last, is cleared here; buttons
		// checked through setCheckedCompoundButtons are not tracked.
		if (mLastCheckedBtn != null && isChecked) {
            mLastCheckedBtn.setChecked(false);
		}
		
		btn.setChecked(isChecked);
		mLastCheckedBtn = btn;
	}
}
