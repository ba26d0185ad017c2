/*
 * Keeps a LinearLayout's direct CompoundButton children in step with one list of wanted checked
 * ids. The buttons are collected once, on the first attach to a window, and each is given the
 * group as its checked-change listener. setCheckedCompoundButtons fills the id list, and
 * resetCompoundButtonState applies it to every collected button. getCheckedCompoundButtonIds
 * refills the same list from the buttons' live states. Each toggle of a child is passed on to the
 * group's own listener together with the button's id.
 */
package tv.danmaku.bili.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxGroup extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Holds direct children only, not nested ones, and stays empty until the first attach, so set
	 * calls made before then touch no button.
	 */
	protected List<CompoundButton> mCompoundButtonList = new ArrayList<CompoundButton>();
	private ArrayList<Integer> mCheckedIds;

	public CheckBoxGroup(Context context) {
		super(context);
		init(context);
	}

	public CheckBoxGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	protected void init(Context ctx) {
		mCheckedIds = new ArrayList<Integer>();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Collecting only when the list is empty means a re-attach does not rescan, so children
		// added after the first attach are never picked up.
		if (mCompoundButtonList.isEmpty()) {
			initCompoundButtonsList();
		}
	}

	private void initCompoundButtonsList() {
		mCompoundButtonList.clear();

		View view = null;
		for (int i = 0; i < getChildCount(); i++) {
			view = getChildAt(i);
			if (view instanceof CompoundButton) {
				mCompoundButtonList.add((CompoundButton) view);
				((CompoundButton) view).setOnCheckedChangeListener(this);
			}
		}
		
		// Applies ids stored before attach: after an early setCheckedCompoundButtons(new
		// int[]{5}), the child with id 5 is checked now and every other child is unchecked.
		resetCompoundButtonState();
	}

	public Integer[] getCheckedCompoundButtonIds() {
		// Reuses mCheckedIds as scratch, so this overwrites any ids stored by
		// setCheckedCompoundButtons with the buttons' live states.
		mCheckedIds.clear();
		for (CompoundButton view: mCompoundButtonList) {
            if (view.isChecked()) {
                mCheckedIds.add(view.getId());
            }
        }
		// Callers must test for null, since nothing checked gives null rather than an empty array.
		if (mCheckedIds.isEmpty()) {
			return null;
		} else {
            Integer[] arrayCheckedIds = new Integer[mCheckedIds.size()];
			return mCheckedIds.toArray(arrayCheckedIds);
		}
	}

	public void setCheckedCompoundButtons(List<Integer> buttonIds) {
		mCheckedIds.clear();
		
		// A null or empty list unchecks every collected button.
		if (buttonIds == null || buttonIds.size() == 0) {
			resetCompoundButtonState();
			return;
		}
		
		for (int id: buttonIds) {
			mCheckedIds.add(id);
		}
		resetCompoundButtonState();
	}
	
	public void setCheckedCompoundButtons(int[] buttonIds) {
		mCheckedIds.clear();
		
		if (buttonIds == null || buttonIds.length == 0) {
			resetCompoundButtonState();
			return;
		}
		
		for (int id: buttonIds) {
			mCheckedIds.add(id);
		}
		resetCompoundButtonState();
	}

	/**
	 * Each setChecked that changes a state also calls back onCheckedChanged, so the group listener
	 * hears these programmatic changes too; buttons sharing an id all follow that id.
	 */
	private void resetCompoundButtonState() {
		for (CompoundButton btn : mCompoundButtonList) {
			btn.setChecked(mCheckedIds.contains(btn.getId()));
		}
	}

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(CheckBoxGroup group, CompoundButton button, int id, boolean isChecked);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(this, buttonView, buttonView.getId(), isChecked);
		}
	}

	private OnCheckedChangeListener mOnCheckedChangeListener;
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}
}
