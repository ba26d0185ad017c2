/*
 * Describes one pager page: a tag for lookup, a title, and a way to build its fragment, each given
 * a Context.
 */
package tv.danmaku.bili.fragments.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface AppPagerFragmentFactory {
    /**
     * 返回Fragment标签
     */
    public String getTag(Context context);

    /**
     * 返回页面标题
     */
    public String getPageTitle(Context context);

    /**
     * 创建Fragment
     */
    public Fragment newInstance(Context context, Bundle args);
}
