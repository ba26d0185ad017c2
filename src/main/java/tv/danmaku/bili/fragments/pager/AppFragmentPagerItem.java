/*
 * Holds one pager page's fragment factory and its width, given either directly as a fraction or as
 * a string resource id that is read and parsed when asked for. mUsePageWidthId selects the source,
 * and each setter switches it. Resource values are clamped to 0.1–1.0 and fall back to 1.0 when
 * unparsable, while direct values are returned as given.
 */
package tv.danmaku.bili.fragments.pager;

import android.content.Context;
import android.content.res.Resources;

import tv.danmaku.android.util.DebugLog;

public class AppFragmentPagerItem {
    public AppFragmentPagerItem(AppPagerFragmentFactory factory, float pageWidth) {
        mFactory = factory;
        mPageWidth = pageWidth;
    }

    public AppFragmentPagerItem(AppPagerFragmentFactory factory, int pageWidthId) {
        mFactory = factory;
        mPageWidthId = pageWidthId;
        // The field initializer for mUsePageWidthId runs before this body, so the true set here
        // stays.
        mUsePageWidthId = true;
    }

    /**
     * 获取项目页面工厂
     */
    public AppPagerFragmentFactory mFactory;

    /**
     * 获取页面宽度(0.0 ~ 1.0)
     */
    private float mPageWidth;

    /**
     * 获取页面宽度ID
     */
    private int mPageWidthId;

    /**
     * 是否使用宽度ID
     */
    private boolean mUsePageWidthId = false;

    /**
     * Same parsing as the resource branch of getPageWidth, but usable without an item. "1.5" gives
     * 1.0, "0.05" gives 0.1, and "abc" is caught and gives 1.0.
     */
    public static float getPageWidthByResId(Context context, int resId) {
        Resources res = context.getResources();
        float pageWidth = 1.0f;

        try {
            String value = res.getString(resId);
            pageWidth = Float.valueOf(value);
            pageWidth = Math.max(0.1f, pageWidth);
            pageWidth = Math.min(1.0f, pageWidth);
        } catch (NumberFormatException e) {
            DebugLog.printStackTrace(e);
        }

        return pageWidth;
    }

    /**
     * 设置页面宽度
     *
     * @param pageWidth 页面宽度
     */
    public final void setPageWidth(float pageWidth) {
        mPageWidth = pageWidth;
        mUsePageWidthId = false;
    }

    /**
     * 设置页面宽度ID
     *
     * @param pageWidthId 页面宽度ID
     */
    public final void setPageWidthId(int pageWidthId) {
        mPageWidthId = pageWidthId;
        mUsePageWidthId = true;
    }

    public final float getPageWidth(Context context) {
        float width;

        if (mUsePageWidthId) {
            Resources res = context.getResources();
            width = 1.0f;

            try {
                String value = res.getString(mPageWidthId);
                width = Float.valueOf(value);
                width = Math.max(0.1f, width);
                width = Math.min(1.0f, width);
            } catch (NumberFormatException e) {
                DebugLog.printStackTrace(e);
            }
        } else {
            // No clamping on this path: after setPageWidth(2f) this returns 2.0.
            width = mPageWidth;
        }

        return width;
    }
}
