/*
 * Activity that inherits all of its behavior from the Umeng WeChat callback activity, adding
 * nothing.
 */
package tv.danmaku.bili.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{

}
