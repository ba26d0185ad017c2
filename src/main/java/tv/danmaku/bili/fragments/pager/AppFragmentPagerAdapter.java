package tv.danmaku.bili.fragments.pager;

import android.content.Context;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pager adapter built from factories. Each position's fragment is created on demand and recorded
 * by identity, so getItemPosition can tell live fragments from dropped ones.
 */
public class AppFragmentPagerAdapter extends FixedFragmentStatePagerAdapter {
    /** 页面列表 */
    protected ArrayList<AppFragmentPagerItem> mPagerList = new ArrayList<AppFragmentPagerItem>();
    /** 创建的item对象和position的映射表 */
    protected IdentityHashMap<Fragment, java.lang.Integer> mMapItemToPosition = new IdentityHashMap<Fragment, java.lang.Integer>();
    private Context mAppContext;

    public AppFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // Holds the application context, so factories and width resources never keep an activity.
        mAppContext = context.getApplicationContext();
    }

    /**
     * 为Item创建工厂
     *
     * @param factory
     * @param pageWidth
     */
    public final void addFragmentFactoryWithWidth(AppPagerFragmentFactory factory, float pageWidth) {
        // Appending does not notify. Callers must call notifyDataSetChanged after adding pages to
        // a pager that is already attached.
        mPagerList.add(new AppFragmentPagerItem(factory, pageWidth));
    }

    /**
     * 在指定位置插入Item工厂
     *
     * @param position 位置
     * @param factory  Item工厂
     * @param pageWidth
     */
    public final void addFragmentFactoryWithWidth(int position, AppPagerFragmentFactory factory, float pageWidth) {
        mPagerList.add(position, new AppFragmentPagerItem(factory, pageWidth));
        // Fragments created for this position and all later positions are dropped and rebuilt.
        for (Iterator<Map.Entry<Fragment, Integer>> it = mMapItemToPosition.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue() >= position) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 为Item创建工厂
     *
     * @param factory
     * @param pageWidthId
     */
    public final void addFragmentFactoryWithWidthId(AppPagerFragmentFactory factory, int pageWidthId) {
        mPagerList.add(new AppFragmentPagerItem(factory, pageWidthId));
    }

    /**
     * 为Item创建工厂
     *
     * @param factory
     */
    public final void addFragmentFactory(AppPagerFragmentFactory factory) {
        addFragmentFactoryWithWidth(factory, 1.0f);
    }

    /**
     * 在指定位置插入Item工厂
     *
     * @param position 位置
     * @param factory  Item工厂
     */
    public final void addFragmentFactory(int position, AppPagerFragmentFactory factory) {
        addFragmentFactoryWithWidth(position, factory, 1.0f);
    }

    /**
     * Removes every entry whose mapped position equals pos, and notifies only if one was removed.
     * If no fragment was created for pos, nothing happens.
     */
    public final void notifyItemChanged(int pos) {
        boolean removed = false;
        for (Iterator<Map.Entry<Fragment, Integer>> it = mMapItemToPosition.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().equals(pos)) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mMapItemToPosition.remove(object);
        super.destroyItem(container, position, object);
    }

    /**
     * 清空页面
     */
    public final void clear() {
        mPagerList.clear();
        mMapItemToPosition.clear(); // 清空映射
        notifyDataSetChanged();
    }

    /**
     * 设置宽度
     *
     * @param position
     * @param pageWidth
     */
    public final void setWidth(int position, float pageWidth) {
        mPagerList.get(position).setPageWidth(pageWidth);
    }

    /**
     * 设置宽度
     *
     * @param position
     * @param pageWidthId
     */
    public final void setWidthId(int position, int pageWidthId) {
        mPagerList.get(position).setPageWidthId(pageWidthId);
    }

    @Override
    public final int getCount() {
        return mPagerList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        Integer position = mMapItemToPosition.get(object);

        // A fragment missing from the map, because notifyItemChanged, an insert, destroyItem or
        // clear removed it, is reported as gone. The pager then destroys it and requests a new one. All other fragments
        // stay in place.
        if (position == null) {
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }

    @Override
    public final Fragment getItem(int position) {
        // Factories always receive null args. Every call creates a new fragment and records its
        // position.
        Fragment item = mPagerList.get(position).mFactory.newInstance(mAppContext, null);
        mMapItemToPosition.put(item, position); // 记录下位置
        return item;
    }

    public final AppPagerFragmentFactory getFactory(int position) {
        return mPagerList.get(position).mFactory;
    }

    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final float getPageWidth(int position) {
        return mPagerList.get(position).getPageWidth(mAppContext);
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return getFactory(position).getPageTitle(mAppContext);
    }

    /**
     * 获取Item的tag
     *
     * @param position
     * @return
     */
    public final String getItemTag(int position) {
        return getFactory(position).getTag(mAppContext);
    }

    /**
     * 通过tag获取pager item的位置
     *
     * @param tag
     * @return
     */
    public final int getItemByTag(String tag) {
        // Returns the first page whose tag matches, ignoring case. A null or empty tag, or no
        // match, gives -1. Pages with empty tags never match.
        if (!TextUtils.isEmpty(tag)) {
            int i = 0;
            for (AppFragmentPagerItem item : mPagerList) {
                String itemTag = item.mFactory.getTag(mAppContext);

                if (!TextUtils.isEmpty(itemTag) && tag.equalsIgnoreCase(itemTag)) {
                    return i;
                }

                ++i;
            }
        }

        return -1;
    }
}
