/*
 * A RelativeLayout that keeps whatever ContextMenuInfo it is handed and reports it as its own, so
 * a context menu built for this view gets that info.
 */
package tv.danmaku.bili.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.RelativeLayout;

public class BLRelativeLayout extends RelativeLayout implements ContextMenuInfoHolder  {

	public BLRelativeLayout(Context context) {
		super(context);
	}

	public BLRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BLRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Null until setContextMenuInfo is called, then kept until replaced.
	 */
	private ContextMenu.ContextMenuInfo mContextMenuInfo;

	@Override
	public void setContextMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
		this.mContextMenuInfo = menuInfo;
	}

	/**
	 * Returns the stored info in place of View's default.
	 */
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return mContextMenuInfo;
	}

}
