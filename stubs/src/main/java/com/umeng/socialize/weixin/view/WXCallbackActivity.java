/*
 * Stand-in for the share SDK's WeChat callback screen (Umeng social SDK,
 * com.umeng.socialize.weixin.view.WXCallbackActivity), which no registry serves. WeChat would open
 * it with the result of a share; there is no WeChat here, so it has nothing to hand on and closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
