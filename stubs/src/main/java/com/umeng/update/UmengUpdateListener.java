/*
 * Stand-in for the update SDK's result callback (Umeng update, com.umeng.update.UmengUpdateListener),
 * which no registry serves. Status: 0 update found, 1 no update, 2 not on Wi-Fi, 3 time out.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
