/*
 * Turns a drag gesture in the player into screen brightness steps. startChange fixes a starting
 * level. Each change call maps the base class's gesture offset onto one of 16 levels (0 to 15) and
 * applies it through BrightnessHelper. onChangeDirection rebases the start on the last applied
 * level. Every change call shows the level bar, and hideUI hides it.
 */
package tv.danmaku.bili.activities.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import tv.danmaku.android.util.BrightnessHelper;
import tv.danmaku.bili.R;

public class BrightnessController extends MediaLevelController {
    private static final String TAG = "BrightnessController";
    private static final boolean ENABLE_VERBOSE = false;
    /**
     * A relative offset of 1 moves 0.8 * 15 = 12 levels.
     */
    private static final float MOVE_RATE = 0.8f;
    
    /**
     * Set once any change call in the current gesture applies a new level. startChange clears it,
     * and change returns it.
     */
    private boolean mBrightnessLevelChanged;
    
    // 最近一次程序设置的亮度级别, < 0 表示程序尚未设置过亮度.
    private int mLastBrightnessLevel = -1;
    
    /**
     * The level the current gesture is measured from. It holds the maximum until startChange reads
     * the real one.
     */
    private int mBrightnessLevelStart;
    
    private ViewGroup mBrightnessBar;
    private ProgressBar mLevel;
    
    public BrightnessController(Activity hostActivity, ViewGroup brightnessBar) {
        super(hostActivity);
        
        mBrightnessBar = brightnessBar;
        mLevel = (ProgressBar)brightnessBar.findViewById(R.id.brightness_level);
        
        mBrightnessLevelStart = getBrightnessLevelMax();
    }
    
    @Override
    public void startChange() {
        super.startChange();
        
        Activity activity = getActivity();
        if (activity == null)
            return;
        
        mBrightnessLevelStart = getBrightnessLevel(activity);
        // Example: a screen brightness of 0.05 gives floor(0.75) = 0, and with no level applied
        // yet the start becomes 1.
        if (mBrightnessLevelStart < 1 && mLastBrightnessLevel < 0) {
            // 若未设置过亮度, 则起始亮度为 1
            mBrightnessLevelStart = 1;
        }
        
        mBrightnessLevelChanged = false;
    }
    
    @Override
    public boolean change(float diffFactor) {
        super.change(diffFactor);
        
        Activity activity = getActivity();
        if (activity == null)
            return false;
        
        final int maxLevel = getBrightnessLevelMax();
        
        if (maxLevel <= 0) // 没有有效的最大亮度级别
            return false;
        
        {
            float diffRatio = getRelativeDiffFactor(diffFactor);
            // Example with start 10: a relative offset of 0.5 gives floor(10 + 0.8 * 0.5 * 15) =
            // 16, past the maximum of 15.
            int newLevel = (int)Math.floor(mBrightnessLevelStart + MOVE_RATE * diffRatio * maxLevel);
            if ((newLevel > maxLevel || newLevel < 0) && mLastBrightnessLevel >= 0) {
                // 到边界了, 重新开始计算
                mBrightnessLevelStart = mLastBrightnessLevel;
                resetDiffFactorStart(diffFactor);
            }
            
            // Clamped into 0..15 whether or not a rebase happened, so 16 becomes 15.
            newLevel = Math.max(Math.min(newLevel, maxLevel), 0);
            // A level equal to the start is not applied again, but the bar is still shown.
            if (newLevel != mBrightnessLevelStart) {
                // 亮度变化了
                mLastBrightnessLevel = newLevel;
                float brightness = getValueOfBrightnessLevel(newLevel);
                BrightnessHelper.setBrightness(activity, brightness);
                
                mBrightnessLevelChanged = true;
            }
            
            showUI(newLevel, maxLevel);
        }
        
        return mBrightnessLevelChanged;
    }
    
    @Override
    protected void onChangeDirection(MoveDirection newDirection, float newDiffFactorStart) {
        super.onChangeDirection(newDirection, newDiffFactorStart);

        Context context = getContext();
        if (context == null)
            return;
        
        // Only a positive last level rebases the start; level 0, or no level applied yet, leaves
        // the start as it was.
        if (mLastBrightnessLevel > 0) {
            mBrightnessLevelStart = mLastBrightnessLevel;
        }
    }
    
    private final void showUI(int level, int levelMax) {
        mBrightnessBar.setVisibility(View.VISIBLE);
        mLevel.setProgress(level);
        mLevel.setMax(levelMax);
    }
    
    private final int getBrightnessLevelMax() {
        // Fixed at 15, so levels run from 0 to 15.
        return 15;
    }
    
    private final int getBrightnessLevel(Activity activity) {
        
        // Once a level has been applied it is used instead of the screen value, so readings stay
        // on the level grid.
        if(mLastBrightnessLevel >= 0) {
            return mLastBrightnessLevel;
        }
        
        // 读取当前屏幕亮度并换算为亮度级别.
        return (int)Math.floor((BrightnessHelper.getScreenBrightness(activity) * getBrightnessLevelMax()));
    }
    
    private final float getValueOfBrightnessLevel(int level) {
        // 亮度取值范围为 [0, 1]
        return Math.min(Math.max(((float)level / (float)getBrightnessLevelMax()), 0f), 1f);
    }

    /**
     * Returns the current brightness as a fraction in [0, 1], taken from the last applied level or
     * else from the screen value.
     */
    public float getPercentageValue(Activity activity) {
        int brightnessLevel = getBrightnessLevel(activity);
        float brightness = getValueOfBrightnessLevel(brightnessLevel);
        
        return brightness;
    }
    
    public boolean isUIShown() {
        return mBrightnessBar != null && mBrightnessBar.isShown();
    }
    
    public void hideUI() {
        if (mBrightnessBar != null) {
            mBrightnessBar.setVisibility(View.GONE);
        }
    }
}
