/*
 * Stacks a SeekBar with 1000 steps above a TextView label and converts between the bar's integer
 * progress and a fraction from 0 to 1. Each constructor must run init before any setter, because
 * every setter uses the two children that init creates.
 */
package tv.danmaku.bili.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A SeekBar with a text label under it. The SeekBar is a direct child, so listeners can find this
 * view through seekBar.getParent(); the position is read and set as a fraction 0..1.
 */
public class LabelSeekbar extends LinearLayout {
    /**
     * This is the number of steps, so a fraction is kept to the nearest thousandth.
     */
    private static final int MAX = 1000;

    private TextView mLabel;
    private SeekBar mSeekBar;

    public LabelSeekbar(Context context) {
        super(context);
        init(context);
    }

    public LabelSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        mSeekBar = new SeekBar(context);
        mSeekBar.setMax(MAX);
        addView(mSeekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLabel = new TextView(context);
        addView(mLabel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setProgress(float percentage) {
        // The value is clamped first and then rounded: 1.7 becomes 1000, -0.2 becomes 0, and
        // 0.4567 becomes Math.round(456.7) = 457.
        mSeekBar.setProgress(Math.round(Math.max(0f, Math.min(1f, percentage)) * MAX));
    }

    public float getPercentage() {
        // The cast makes this a float division, because integer division would give only 0 or 1;
        // for example, a progress of 457 gives 0.457.
        return (float) mSeekBar.getProgress() / MAX;
    }

    public void setLableText(String text) {
        mLabel.setText(text);
    }

    public void setSeekbarVisibility(int visibility) {
        mSeekBar.setVisibility(visibility);
    }

    public void setLabelTextGravity(int gravity) {
        mLabel.setGravity(gravity);
    }
}
