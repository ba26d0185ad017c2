package tv.danmaku.bili.view.animation;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Picks an interpolator for each step from the TreeMap, whose keys iterate in ascending order, and
 * rescales the input into that step's range.
 */
public class StepInterpolator implements Interpolator {

	private TreeMap<Float, Interpolator> mStepArray = new TreeMap<Float, Interpolator>();

	private Set<Map.Entry<Float, Interpolator>> mEntrySet;

	private Interpolator mLastInterpolator;

	public StepInterpolator(final Interpolator lastInterpolator) {
		mLastInterpolator = lastInterpolator;
	}

	public float getInterpolation(float input) {
		float upperBound = 0;
		float lowerBound = 0;
		Interpolator interpolator = null;
		boolean found = false;

		Set<Map.Entry<Float, Interpolator>> entrySet = getEntrySet();
		for (Iterator<Map.Entry<Float, Interpolator>> iter = entrySet.iterator();
				iter.hasNext(); ) {
			final Map.Entry<Float, Interpolator> entry = iter.next();
			lowerBound = upperBound;
			upperBound = entry.getKey();
			interpolator = entry.getValue();

			// The first step whose upper bound is at or above the input is used. The lower bound
			// starts at 0.
			if (input <= upperBound) {
				found = true;
				break;
			}
		}

		// Past the last step (or with no steps added), mLastInterpolator covers the rest up to 1;
		// with no steps an input of 0.5 gives a ratio of 0.5.
		if (!found) {
			lowerBound = upperBound;
			upperBound = 1;
			interpolator = mLastInterpolator;
		}

		final float ratio = (input - lowerBound) / (upperBound - lowerBound);
		return interpolator.getInterpolation(ratio);
	}
	
	public final void addStep(final float upperBound,
			final Interpolator interpolator) {
		if (interpolator == null) {
			throw new NullPointerException();
		}
		mStepArray.put(upperBound, interpolator);
	}
	
	public final void addStep(final float upperBound,
			final Context context, int resId) {
		final Interpolator interpolator = AnimationUtils.loadInterpolator(
				context, resId);
		addStep(upperBound, interpolator);
	}
	
	/**
	 * This caches a live view of the map, so steps added later still show up.
	 */
	private final Set<Map.Entry<Float, Interpolator>> getEntrySet() {
		if (mEntrySet != null) {
			return mEntrySet;
		}
		mEntrySet = mStepArray.entrySet();
		return mEntrySet;
	}
	
}
