/*
 * Stand-in for the update SDK's update description (Umeng update, com.umeng.update.UpdateResponse),
 * which no registry serves. The stand-in never finds an update, so none is ever built; the fields
 * are what showUpdateDialog would show.
 */
package com.umeng.update;

public class UpdateResponse {
    public String version;
    public String updateLog;
}
