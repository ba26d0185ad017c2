/*
 * Adds a lock button to the player. A tap locks the screen through a PlayerLockViewHolder and
 * hides the controllers, or unlocks it if it is already locked. The lock overlay comes from a
 * ViewStub that is inflated on the first tap. Until then the adapter is not lockable, and
 * isLocked, lock and unlock do nothing.
 */
package tv.danmaku.bili.activities.playernew;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.view.PlayerLockViewHolder;

public class LockablePlayerAdapter extends BasePlayerAdapter {
    private PlayerLockViewHolder mLockViewHolder = new PlayerLockViewHolder();
    private Button mLockPlayerButton;
    private ViewStub mLockViewStub;
    private ViewGroup mLockHoverView;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        // The button's clicks go to this adapter's onClick, which handles the lock toggle and then
        // forwards every click to the superclass.
        mLockPlayerButton = (Button) findViewById(R.id.lock_player);
        mLockPlayerButton.setOnClickListener(this);
        super.onActivityCreate(savedInstanceState);
    }

    private void setupViews() {
        // Setup runs only until the overlay exists, because isLockable turns true once
        // mLockHoverView is set. A ViewStub's parent is null after it has inflated, so the
        // getParent check stops a second inflate.
        if (null != mLockPlayerButton && !isLockable()) {
            if (null == mLockViewStub) {
                mLockViewStub = (ViewStub) findViewById(R.id.lock_view);
            }

            if (null != mLockViewStub.getParent()) {
                mLockHoverView = (ViewGroup) mLockViewStub.inflate();
            }

            if (null != mLockHoverView) {
                // The overlay starts hidden, and orientation locking is switched off before
                // initView binds the holder to the overlay.
                mLockHoverView.setVisibility(View.GONE);
                mLockViewHolder.setLockOrientationEnabled(false);
                mLockViewHolder.initView(getActivity(), mLockHoverView);
            }
        }
    }

    private boolean isLockable() {
        // True only when both the button and the inflated overlay exist, so it is false before the
        // first lock tap.
        return null != mLockPlayerButton && null != mLockHoverView;
    }

    private boolean isLocked() {
        boolean ret = false;
        if (isLockable()) {
            ret = mLockViewHolder.isLocked();
        }
        return ret;
    }

    private void lock() {
        if (isLockable()) {
            mLockViewHolder.lockShowAndFade();
        }
    }

    private void unlock() {
        if (isLockable()) {
            mLockViewHolder.unlock();
        }
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void onClick(View view) {
        if (view == mLockPlayerButton) {
            setupViews();

            // On the first tap, setupViews has just made the adapter lockable, so the holder's
            // state is read. When locking, the controllers are hidden before the lock overlay
            // runs.
            if (isLocked()) {
                unlock();
            } else {
                hidePlayerControllers();
                lock();
            }
        }

        super.onClick(view);
    }

}
