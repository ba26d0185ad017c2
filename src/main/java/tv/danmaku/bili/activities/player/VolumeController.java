/*
 * Turns drag gestures tracked by MediaLevelController into stream volume changes and shows the
 * level in an on-screen bar. startChange takes a snapshot of the current volume, change maps the
 * gesture factor to an offset from that snapshot, and changeVolume clamps, applies and displays
 * the result. The snapshot is taken again whenever the gesture changes direction or overshoots the
 * range, so later movement counts from the volume actually set. The maximum is read from the audio
 * system and cached.
 */
package tv.danmaku.bili.activities.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import tv.danmaku.android.AudioManagerHelper;
import tv.danmaku.android.BuildHelper;
import tv.danmaku.bili.R;

//==================================================================================
public final class VolumeController
    extends MediaLevelController
{
    //----------------------------------------------------------
    //  constants
    //----------------------------------------------------------
    private static final String TAG = "VolumeController";
    private static final boolean ENABLE_VERBOSE = false;

	/**
	 * Scales the gesture so that a relative factor of 1 spans one and a half times the full volume
	 * range.
	 */
	private static final float MOVE_RATE = 1.5f;

	//----------------------------------------------------------
	//  attributes
	//----------------------------------------------------------

    /**
     * current stream type
     */
	private int mStreamType;
    /**
     * volume bar which containing the volume level
     */
	private ViewGroup mVolumeBar;
	/**
	 * current volume
	 */
	private ProgressBar mLevel;
    /**
     * Max volume of current stream type
     */
	private int mVolumeMax;
    /**
     * Volume when a change starts or its direction changes.
     */
	private int mVolumeStart;
    /**
     * whether volume changed in last volume changing
     */
	private boolean mVolumeChanged;
	
	//----------------------------------------------------------
	//  constructors
	//----------------------------------------------------------
	public VolumeController(Activity activity,
	        int streamType, ViewGroup volumeBar)
	{
	    super(activity);
	    
	    mStreamType = streamType;
	    mVolumeBar = volumeBar;
		
		mLevel = (ProgressBar)volumeBar.findViewById(R.id.volume_level);
		
		// re-apply the current stream volume
        final int volumeLevel = AudioManagerHelper.getStreamVolume(activity, mStreamType);
        // Writes the current level back with no flags, so no system volume UI is shown.
        AudioManagerHelper.setStreamVolume(activity, mStreamType, volumeLevel, 0);
	}


	//----------------------------------------------------------
	//	overrides for/from super
	//----------------------------------------------------------
	@Override
	public final void startChange() {
	    super.startChange();
	    
        final Context context = getContext();
        if (context == null)
            return;
        
        // Every offset computed in change is added to this value, and mVolumeChanged restarts at
        // false for the new gesture.
        mVolumeStart = AudioManagerHelper.getStreamVolume(context, mStreamType);
        mVolumeChanged = false;
	}
	
    @Override
	public final boolean change(float diffFactor) {
	    super.change(diffFactor);
	    
        final Context context = getContext();
        if (context == null)
            return false;

        final int volumeMax = getVolumeMax(context);
        if (volumeMax <= 0) // FIXME, sync with Setting音量 ?
            return false;

        final float relativeDiffFactor = getRelativeDiffFactor(diffFactor);
        
        // Example: with a maximum of 15, a relative factor of 0.2 gives floor(1.5 * 0.2 * 15) =
        // floor(4.5) = 4, so a gesture that started at volume 7 asks for 11. Math.floor rounds
        // negative offsets down, so a factor of -0.2 gives -5.
        final int volumeDiff = (int)Math.floor(MOVE_RATE * relativeDiffFactor * volumeMax);
		
		final int level = mVolumeStart + volumeDiff;
		// On overshoot, say a start of 13 plus 4 = 17 with a maximum of 15, the start is read
		// again from the stream and resetDiffFactorStart is called with the current factor, so
		// further movement is measured from here. This call still passes 17, which changeVolume
		// clamps to 15.
		if (level > mVolumeMax || level < 0) {
            mVolumeStart = AudioManagerHelper.getStreamVolume(context, mStreamType);
            resetDiffFactorStart(diffFactor);
		}
		
		return changeVolume(context, level, volumeMax);
	}

	/**
	 * Starts a fresh change so diff is added to the stream's current volume; for example, volume 5
	 * with diff -2 sets 3, and diff -9 clamps to 0.
	 */
	public boolean changeVolumeDiff(int diff) {
        final Context context = getContext();
        if (context == null)
            return false;
        
        this.startChange();
        return changeVolume(context, mVolumeStart + diff);
	}
	public boolean changeVolume(Context context, int newVolume) {
        final int volumeMax = getVolumeMax(context);
        return changeVolume(context, newVolume, volumeMax);
	}

	/**
	 * Returns false without showing the bar when the maximum is not positive. Otherwise the bar is
	 * shown even when the clamped value equals the start volume. The return value reports whether
	 * any call since startChange changed the volume, not only this one.
	 */
	public boolean changeVolume(Context context, int newVolume, int volumeMax) {
        if (volumeMax <= 0) // FIXME : Re Get ?
            return false;
        
        newVolume = Math.max(newVolume, 0);
        newVolume = Math.min(newVolume, volumeMax);
        if (newVolume != mVolumeStart) {
            setVolume(context, newVolume, 0);
            
            // On API 18 and later, if reading the stream back does not give the requested level,
            // the same level is set again with FLAG_SHOW_UI so that the system volume UI appears.
            if (BuildHelper.isApi18_JellyBeanMr2OrLater()
                    && AudioManagerHelper.getStreamVolume(context, mStreamType) != newVolume)
            {
                setVolume(context, newVolume, AudioManager.FLAG_SHOW_UI);
            }

            mVolumeChanged = true;
        }
        showUI(newVolume, volumeMax);
		return mVolumeChanged;
    }
	
	private void setVolume(Context context, int newVolume, int flags) {
	    AudioManagerHelper.setStreamVolume(context, mStreamType, newVolume, flags);
	}
	
	@Override
	protected void onChangeDirection(MoveDirection newDirection, float newStartBeforeDirection) {
	    super.onChangeDirection(newDirection, newStartBeforeDirection);
	    
        final Context context = getContext();
        if (context == null)
            return;
        
        mVolumeStart = AudioManagerHelper.getStreamVolume(context, mStreamType);
	}

	private final void showUI(int level, int max) {
        mVolumeBar.setVisibility(View.VISIBLE);
        mLevel.setProgress(level);
        mLevel.setMax(max);
	}

    /**
     * Only a non-zero maximum is kept; a zero result is queried again on the next call.
     */
    private final int getVolumeMax(Context context) {
        if (mVolumeMax == 0) {
            mVolumeMax = AudioManagerHelper.getStreamMaxVolume(context, mStreamType);
        }
        return mVolumeMax;
    }
    
    /**
     * isShown also requires the bar to be attached and every ancestor to be visible, not only the
     * bar's own visibility.
     */
    public boolean isUIShown() {
        return mVolumeBar != null && mVolumeBar.isShown();
    }
    
    public void hideUI() {
        if (mVolumeBar != null) {
            mVolumeBar.setVisibility(View.GONE);
        }
    }
}
