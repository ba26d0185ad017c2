/*
 * Watches connectivity once the player is prepared. When the active network is metered it shows a
 * tip with an action button, and it dismisses the tip when the network is not metered. The
 * receiver is registered in onPrepared and replaces any earlier one. It is skipped for downloaded
 * content and unregistered on destroy. A metered report sets a pending flag and posts the tip 1 s
 * later, while a non-metered report clears the flag, so a tip cancelled within that second never
 * appears.
 */
package tv.danmaku.bili.activities.playernew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.playernew.view.ToastTipsViewHolder;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class NetworkStatePlayerAdapter extends BasePlayerAdapter {
    private ToastTipsViewHolder mToastTipsViewHolder = new ToastTipsViewHolder();
    private NetworkStateReceiver mNetworkStateReceiver;
    private boolean mMeteredTipPending;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        super.onPrepared(mp);
        registNetworkReceiver();
    }

    /**
     * Repeated metered reports can post several runnables. Each one checks the flag and isShow
     * again, so a runnable that finds the tip already up does nothing.
     */
    public void onMeteredNetworkOn() {
        if (!mToastTipsViewHolder.isShow()) {
            mMeteredTipPending = true;
            postDelay(mShowToastTipsRunnable, 1000);
        }
    }

    public void onMeteredNetworkOff() {
        // Clearing the flag stops any tip still waiting in its 1 s delay, as well as dismissing
        // one already shown.
        mMeteredTipPending = false;
        mToastTipsViewHolder.dismiss();
    }

    private void registNetworkReceiver() {
        if (getActivity() != null && !isOfflineMode()) {
            // The old receiver is removed first, so a repeated onPrepared does not leave two
            // receivers registered.
            if (mNetworkStateReceiver != null) {
                unregisterNetworkReceiver();
            }
            mNetworkStateReceiver = new NetworkStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(mNetworkStateReceiver, filter);
        }
    }

    private boolean isOfflineMode() {
        // Downloaded content counts as offline, which means no receiver is registered and no tip
        // is shown.
        return getPlayerContext() != null && getPlayerContext().mIsDownloaded;
    }

    private void unregisterNetworkReceiver() {
        if (getActivity() != null && mNetworkStateReceiver != null) {
            getActivity().unregisterReceiver(mNetworkStateReceiver);
            // Setting the field to null makes a later unregister a no-op and tells
            // registNetworkReceiver that nothing is registered.
            mNetworkStateReceiver = null;
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        unregisterNetworkReceiver();
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Every click delivered here finishes the host activity, not only the tip's button, and
        // super.onClick is not called.
        if (getActivity() != null)
            getActivity().finish();
    }

    private Runnable mShowToastTipsRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again when the post fires. A non-metered report during the delay, a tip
            // already showing, or offline mode cancels it. initView binds the holder to
            // controller_root each time the tip is shown.
            if (mMeteredTipPending && !mToastTipsViewHolder.isShow() && !isOfflineMode()) {
                mToastTipsViewHolder.initView(getActivity(), (ViewGroup) findViewById(R.id.controller_root));
                mToastTipsViewHolder.setPositiveButton(R.string.PlayerReactTips_wifi_state_off_action,
                        NetworkStatePlayerAdapter.this);
                mToastTipsViewHolder.show(R.string.PlayerReactTips_wifi_state_off);
            }
        }
    };

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each connectivity broadcast looks at the active network again, whatever kind of
            // change triggered it.
            boolean isMetered = ConnectivityManagerHelper.isActiveNetworkMetered(context);
            if (isMetered) {
                onMeteredNetworkOn();
            } else {
                onMeteredNetworkOff();
            }
        }
    }
}
