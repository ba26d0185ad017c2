/*
 * Stand-in for the update SDK's update description (Umeng update, com.umeng.update.UpdateResponse),
 * which no registry serves: the newer version the update server names, as showUpdateDialog shows
 * it.
 */
package com.umeng.update;

public class UpdateResponse {
    public String version;
    public String updateLog;
}
