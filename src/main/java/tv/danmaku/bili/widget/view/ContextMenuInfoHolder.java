/*
 * Contract for views that take their context-menu info from outside, as BLFrameLayout does.
 */
package tv.danmaku.bili.widget.view;

import android.view.ContextMenu;

public interface ContextMenuInfoHolder {
	public void setContextMenuInfo(ContextMenu.ContextMenuInfo menuInfo);
}
