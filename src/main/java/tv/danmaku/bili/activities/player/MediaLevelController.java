package tv.danmaku.bili.activities.player;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Base of the gesture-driven level controllers (brightness, volume). A gesture reports a diff
 * factor, the drag distance relative to the view; levels follow the diff measured from a start
 * point, which moves to where the drag turns back.
 */
public abstract class MediaLevelController {

    public static enum MoveDirection {
        NONE, INCREASE, DECREASE
    }

    private WeakReference<Activity> mWeakActivity;
    private float mDiffFactorStart;
    private float mLastDiffFactor;
    private MoveDirection mDirection = MoveDirection.NONE;

    public MediaLevelController(Activity activity) {
        mWeakActivity = new WeakReference<Activity>(activity);
    }

    public final Activity getActivity() {
        return mWeakActivity.get();
    }

    public final Context getContext() {
        return mWeakActivity.get();
    }

    public void startChange() {
        mDiffFactorStart = 0;
        mLastDiffFactor = 0;
        mDirection = MoveDirection.NONE;
    }

    /**
     * Returns whether the level changed; this base only tracks the direction of the drag.
     */
    public boolean change(float diffFactor) {
        MoveDirection direction = mDirection;
        if (diffFactor > mLastDiffFactor) {
            direction = MoveDirection.INCREASE;
        } else if (diffFactor < mLastDiffFactor) {
            direction = MoveDirection.DECREASE;
        }
        if (direction != mDirection) {
            if (mDirection != MoveDirection.NONE) {
                onChangeDirection(direction, mLastDiffFactor);
            }
            mDirection = direction;
        }
        mLastDiffFactor = diffFactor;
        return false;
    }

    protected void onChangeDirection(MoveDirection newDirection, float newDiffFactorStart) {
        resetDiffFactorStart(newDiffFactorStart);
    }

    protected final float getRelativeDiffFactor(float diffFactor) {
        return diffFactor - mDiffFactorStart;
    }

    protected final void resetDiffFactorStart(float diffFactorStart) {
        mDiffFactorStart = diffFactorStart;
    }
}
