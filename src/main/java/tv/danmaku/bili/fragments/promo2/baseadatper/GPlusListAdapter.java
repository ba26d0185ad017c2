/*
 * A list adapter base that animates each newly reached row with a tilt-and-grow entrance.
 * getRowView supplies the row. On its first appearance while moving down, the row starts one
 * height below its place, tilted 45 degrees on the X axis and scaled to 0.7 wide by 0.55 tall,
 * then returns to normal with a decelerating interpolator and no start delay.
 */
package tv.danmaku.bili.fragments.promo2.baseadatper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.List;

public abstract class GPlusListAdapter extends GenericBaseAdapter
{
    public GPlusListAdapter(final Context context, final SpeedScrollListener scrollListener,
                            final List<? extends Object> list, final boolean enableAnimation)
    {
        super(context, scrollListener, list, enableAnimation);
    }


    @Override
    protected void defineInterpolator()
    {
        interpolator = new DecelerateInterpolator();
    }


    protected abstract View getRowView(int position, View convertView, ViewGroup parent);


    @Override
    public View getAnimatedView(int position, View convertView, ViewGroup parent,
                                   boolean enableAnimation)
    {
        v = getRowView(position, convertView, parent);
        if (!enableAnimation)
        {
            return v;
        }
        if (v == null)
        {
            return v;
        }
        // Each position animates only once, since positionsMapper records it. Positions at or
        // below previousPostition are skipped.
        if (positionsMapper.get(position))
        {
            return v;
        }
        if (position > previousPostition)
        {
            speed = scrollListener.getSpeed();
            // Zero speed, or any speed below 1, gives 1000 ms; otherwise 15000/speed ms, capped at
            // 1000. Speed 60 gives 250 ms.
            long duration = (int) speed == 0 ? 1000 : (long) ((1 / speed) * 15000);
            if (duration > 1000)
            {
                duration = 1000;
            }
            animDuration = duration;

            previousPostition = position;

            v.setTranslationX(0);
            v.setTranslationY(height);
            v.setRotationX(45);
            v.setScaleX(0.7f);
            v.setScaleY(0.55f);
            v.animate().rotationX(0).rotationY(0).translationX(0).translationY(0)
                    .setDuration(animDuration).scaleX(1f).scaleY(1f).setInterpolator(interpolator)
                    .setStartDelay(0).start();
            positionsMapper.put(position, true);
        }
        return v;
  }
}
