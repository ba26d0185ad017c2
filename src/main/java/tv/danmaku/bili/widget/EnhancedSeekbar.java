/*
 * Makes arrow-key changes on this seek bar end with a stop-tracking callback, the same one a touch
 * drag ends with. The setter keeps its own copy of the listener, and onKeyDown reports to it after
 * the superclass has handled the key.
 */
package tv.danmaku.bili.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

public class EnhancedSeekbar extends SeekBar {

	public EnhancedSeekbar(Context context) {
		super(context);
	}

	public EnhancedSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnhancedSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	/**
	 * A copy of the listener given to setOnSeekBarChangeListener. It stays null until that setter
	 * is called, and reportProgress then does nothing.
	 */
	private OnSeekBarChangeListener mSeekBarChangeListener;
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		super.setOnSeekBarChangeListener(l);
		mSeekBarChangeListener = l;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass handles the key first, so the progress has already moved when
		// onStopTrackingTouch fires.
		boolean ret = super.onKeyDown(keyCode, event);
		reportProgress(keyCode, ret);
		return ret;
	}

	private void reportProgress(int keyCode, boolean ret) {
		// Only the left and right arrow keys report, and only while the bar has focus.
		if (mSeekBarChangeListener != null && this.isFocused()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mSeekBarChangeListener.onStopTrackingTouch(this);
				break;
				
			default:
				break;
			}
		}
	}
	
}
