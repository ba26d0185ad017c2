/*
 * Stand-in for the feedback SDK's user description (Umeng feedback, com.umeng.fb.model.UserInfo),
 * which no registry serves.
 */
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {
    private Map<String, String> mRemark;

    public void setRemark(Map<String, String> remark) {
        mRemark = remark;
    }

    public Map<String, String> getRemark() {
        return mRemark;
    }
}
