/*
 * Shows an options menu in a PopupWindow placed by an anchor view. initViews stores the activity,
 * anchor and inflater. show() inflates the menu and builds the popup on first use, then displays
 * it. dismiss() and release() take it down, and release() also detaches the menu view.
 */
package tv.danmaku.bili.activities.player.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import tv.danmaku.bili.R;

public class PlayerOptionsPannelMenuHolder {

    Context mContext;
    private PopupWindow mPopupWindow;
    private LayoutInflater mLayoutInflater;
    private View mOptionMenuView;
    private View mAnchor;

    public PlayerOptionsPannelMenuHolder() {

    }

    /**
     * With a null activity nothing is stored; the inflater stays null and show() does nothing.
     */
    public void initViews(Activity ctx, View anchor) {
        if (ctx != null) {
            mContext = ctx;
            mAnchor = anchor;

            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public void show() {
        if (mLayoutInflater != null) {
            // The menu view and popup are made once and reused by later calls.
            if (mPopupWindow == null) {
                if (mOptionMenuView == null) {
                    mOptionMenuView = mLayoutInflater.inflate(R.layout.bili_app_player_options_menu_items, null);
                }
                mPopupWindow = new PopupWindow(mOptionMenuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // A background drawable, transparent here, lets touches outside the popup dismiss
                // it, since older Android versions need one for that.
                mPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                mPopupWindow.setOutsideTouchable(true);
            }
            mPopupWindow.setFocusable(true);
            mOptionMenuView.requestFocus();
            // Shown with right gravity in the anchor's window, offset horizontally by the anchor's
            // right edge and vertically by its measured height.
            mPopupWindow.showAtLocation(mAnchor, Gravity.RIGHT, mAnchor.getRight(), mAnchor.getMeasuredHeight());
        }
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mOptionMenuView.clearFocus();
            mPopupWindow.setFocusable(false);
            mPopupWindow.dismiss();
        }
    }

    public void release() {
        dismiss();
        if (mPopupWindow != null) {
            mPopupWindow.setContentView(null);
        }
    }

    /**
     * Takes effect only after initViews has stored an anchor.
     */
    public void setOnAnchorClickListener(View.OnClickListener onClickListener) {
        if (mAnchor != null) {
            mAnchor.setOnClickListener(onClickListener);
        }
    }

}
