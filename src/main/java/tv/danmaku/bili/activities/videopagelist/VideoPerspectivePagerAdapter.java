/*
 * Fragment pager adapter that can drop a page by index. getItemPosition answers POSITION_NONE for
 * RelatedVideoListFragment, so the ViewPager rebuilds those fragments on every
 * notifyDataSetChanged, while others keep the base answer.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import tv.danmaku.bili.fragments.pager.AppFragmentPagerAdapter;

public class VideoPerspectivePagerAdapter extends AppFragmentPagerAdapter {
    public VideoPerspectivePagerAdapter(FragmentManager fm, Context context) {
        super(fm,context);
    }
    
    public void removeItem(int position) {
        mPagerList.remove(position);
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemPosition(Object object) {
        int itemPosition = object instanceof RelatedVideoListFragment ? POSITION_NONE : super.getItemPosition(object);
        return itemPosition;
    }
}// class VideoPerspectivePagerAdapter
