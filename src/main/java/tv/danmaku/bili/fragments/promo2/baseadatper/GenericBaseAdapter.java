package tv.danmaku.bili.fragments.promo2.baseadatper;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters whose rows animate in as the list scrolls. Subclasses pick the
 * interpolator and build the animated row; the scroll listener gives the speed that sets the
 * animation's duration.
 */
public abstract class GenericBaseAdapter extends BaseAdapter {
    protected Context context;
    protected SpeedScrollListener scrollListener;
    protected List<? extends Object> list;
    protected boolean enableAnimation;

    protected Interpolator interpolator;
    protected View v;
    /** positions that have run their animation */
    protected SparseBooleanArray positionsMapper;
    protected int previousPostition = -1;
    protected double speed;
    protected long animDuration;
    /** screen size, the distance rows travel */
    protected int width, height;

    public GenericBaseAdapter(Context context, SpeedScrollListener scrollListener,
                              List<? extends Object> list, boolean enableAnimation) {
        this.context = context;
        this.scrollListener = scrollListener;
        this.list = list;
        this.enableAnimation = enableAnimation;
        positionsMapper = new SparseBooleanArray();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        defineInterpolator();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getAnimatedView(position, convertView, parent, enableAnimation);
    }

    protected abstract void defineInterpolator();

    protected abstract View getAnimatedView(int position, View convertView, ViewGroup parent,
                                            boolean enableAnimation);
}
