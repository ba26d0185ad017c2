/*
 * A list adapter base that animates each row the first time it appears while the list moves down.
 * Subclasses supply the plain row from getRowView, and getAnimatedView starts that row one height
 * below its place, transparent and rotated 50 degrees. Even positions enter from the left and odd
 * ones from the right. After a 500 ms delay the row moves into place with a decelerating
 * interpolator.
 */
package tv.danmaku.bili.fragments.promo2.baseadatper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.List;

public abstract class GNowListAdapter extends GenericBaseAdapter {


    public GNowListAdapter(final Context context, final SpeedScrollListener scrollListener, final List<? extends Object> list, final boolean enableAnimation) {
        super(context, scrollListener, list, enableAnimation);
    }

    protected void defineInterpolator() {
        interpolator = new DecelerateInterpolator();
    }

    protected abstract View getRowView(int position, View convertView, ViewGroup parent);

    @Override
    protected View getAnimatedView(int position, View convertView, ViewGroup parent, boolean enableAnimation) {

        v = getRowView(position, convertView, parent);

        if (!enableAnimation) {
            return v;
        }

        if (v == null) {

            return v;
        }
        // positionsMapper marks rows that have already animated, so each position animates at most
        // once. A position at or below previousPostition, as when scrolling back up, is not
        // animated.
        if (positionsMapper.get(position)) {
            return v;
        }
        if (position > previousPostition) {
            speed = scrollListener.getSpeed();
            // A speed below 1 counts as zero and gives 1000 ms; any other speed gives 15000/speed
            // ms, capped at 1000. Speed 30 gives 500 ms, and speed 10 gives 1500, which is cut to
            // 1000.
            long duration = (int) speed == 0 ? 1000 : (long) ((1 / speed) * 15000);
            if (duration > 1000) {
                duration = 1000;
            }
            animDuration = duration;

            previousPostition = position;

            v.setTranslationY(height);
            v.setPivotX(width / 2);
            v.setPivotY(height / 2);
            v.setAlpha(0);
            if (position % 2 == 0) {
                v.setTranslationX(-(width / 1.2f));
                v.setRotation(50);
            } else {
                v.setTranslationX((width / 1.2f));
                v.setRotation(-50);
            }
            v.animate().rotation(0).translationX(0).translationY(0).setDuration(animDuration).alpha(1).setInterpolator(interpolator).setStartDelay(500).start();
            positionsMapper.put(position, true);
        }
        return v;
    }
}
