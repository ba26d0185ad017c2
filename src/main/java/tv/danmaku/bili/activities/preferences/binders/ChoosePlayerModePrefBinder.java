/*
 * Binds the play-mode radio group on a preference screen. The constructor finds the group by key,
 * seeds it with the default mode when nothing is set, drops two modes on low-profile devices, and
 * writes the summary for the third-party player item. Picking that item launches a system activity
 * picker for a result. The hosting activity must pass that result to onActivityResult, which
 * stores the picked component through Choose3rdPlayerPrefBinder and refreshes the summary. The
 * static helpers read the stored mode and replace unparsable or unlisted values with the default.
 */
package tv.danmaku.bili.activities.preferences.binders;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceActivity;

import java.lang.ref.WeakReference;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.widget.RadioButtonPreference;
import tv.danmaku.bili.widget.RadioGroupPreference;

public class ChoosePlayerModePrefBinder {
	private final static String TAG = ChoosePlayerModePrefBinder.class.getSimpleName();
	private RadioGroupPreference mPreference;
	/**
	 * Held weakly, so the binder does not keep the activity alive; each callback returns early
	 * once the activity has been collected.
	 */
	private WeakReference<PreferenceActivity> mWeakActivity;
	/**
	 * Request code used when launching the picker; results carrying it are the ones meant for
	 * onActivityResult.
	 */
	private int mActivityRequestCode;

	public static ChoosePlayerModePrefBinder setupPrefBinder(PrefBinderEnv binderEnv, int activityRequestCode) {
		return new ChoosePlayerModePrefBinder(binderEnv, activityRequestCode);
	}

	protected ChoosePlayerModePrefBinder(PrefBinderEnv binderEnv, int activityRequestCode) {
		mWeakActivity = new WeakReference<PreferenceActivity>(binderEnv.mPrefActivity);
		mActivityRequestCode = activityRequestCode;

		// The cast throws ClassCastException if the preference under this key is not a
		// RadioGroupPreference.
		mPreference = (RadioGroupPreference) binderEnv.mPrefActivity.findPreference(getPrefKey(binderEnv.mPrefActivity));
		Assure.checkNotNull(mPreference);
		mPreference.setOnPreferenceRadioItemClickListener(mOnPreferenceRadioItemClickListener);

		// 0, passed as the fallback, marks that no mode is stored; in that case the strategy's
		// default mode is written in so that an item is selected.
		final int currentPlayMode = mPreference.getRadioValueAsInteger(0);
		if (currentPlayMode == 0) {
			final int initPlayMode = PlayerStrategy.getDefaultPlayMode();
			mPreference.setRadioValue(String.valueOf(initPlayMode));
		}

		// Low-profile devices lose the flash player and redirect-to-web choices before the summary
		// is drawn.
		if (binderEnv.mIsLowProfileDevice) {
			mPreference.removeByRadioValue(PlayerStrategy.USE_FLASH_PLAYER);
			mPreference.removeByRadioValue(PlayerStrategy.USE_REDIRECT_TO_WEB);
		}

		refresh(binderEnv.mPrefActivity, binderEnv.mSharedPreferences);
	}

	private RadioGroupPreference.OnPreferenceRadioItemClickListener mOnPreferenceRadioItemClickListener = new RadioGroupPreference.OnPreferenceRadioItemClickListener() {
		@Override
		public boolean onPreferenceRadioItemClick(RadioGroupPreference radioGroup, RadioButtonPreference radioItem) {
			final Activity activity = mWeakActivity.get();

			if (activity != null) {
				try {
					// A non-numeric radio value throws NumberFormatException, which is caught
					// below and ignored, so that item is handled with no picker.
					final int radioValue = Integer.valueOf(radioItem.getRadioValue());
					/* 5: third-party player */
					if (radioValue == PlayerStrategy.USE_3RD_PLAYER) {
						// The view intent is never started itself; it only tells
						// ACTION_PICK_ACTIVITY which activities to list, namely those able to view
						// a video/flv URI.
						final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
						final Uri videoUri = Uri.parse("http://player.example/video.flv");
						viewIntent.setDataAndType(videoUri, "video/flv");

						final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
						pickIntent.putExtra(Intent.EXTRA_INTENT, viewIntent);
						pickIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.pref_title_choose_3rd_player));
						try {
							activity.startActivityForResult(pickIntent, mActivityRequestCode);
						} catch (ActivityNotFoundException e) {
							// When no picker can be started, the user gets a short toast and
							// nothing is stored.
							ToastHelper.showToastShort(activity, R.string.pref_not_3rd_player_found);
						}
					}
				} catch (NumberFormatException e) {
					//ignore
				}
			}

			// The listener returns false on every path, including after launching the picker.
			return false;
		}
	};

	/**
	 * Reads the default shared preferences, stores the component from data through
	 * Choose3rdPlayerPrefBinder, and then redraws the summary so the new label shows at once.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final Activity activity = mWeakActivity.get();

		if (activity != null) {
			final SharedPreferences sharedPreferences = BiliPreferences.getDefaultSharedPreferences(activity);

			if (mPreference != null) {
				final ComponentName component = data.getComponent();
				if (component != null) {
					DebugLog.v(TAG, String.format("choose 3rd %s %s", component.getPackageName(), component.getClassName()));
				}

				Choose3rdPlayerPrefBinder.setPrefValue(activity, sharedPreferences, component);
				refresh(activity, sharedPreferences);
			}
		}
	}

	/**
	 * Touches only the third-party item's summary: it shows the "none" text when no complete
	 * component is stored, and otherwise a prefix followed by the activity label.
	 */
	private void refresh(Context context, SharedPreferences sharedPreferences) {
		final String activityLabel = Choose3rdPlayerPrefBinder.getPrefValueAsString(context, sharedPreferences);

		if (activityLabel == null) {
			final String label = context.getString(R.string.pref_summary_current_3rd_player_none);
			mPreference.setRadioSummary(PlayerStrategy.USE_3RD_PLAYER, label);
		} else {
			final String prefLabel = context.getString(R.string.pref_summary_current_3rd_player) + activityLabel;
			mPreference.setRadioSummary(PlayerStrategy.USE_3RD_PLAYER, prefLabel);
		}
	}

	/**
	 * The mode is stored as a string; a missing key yields "0", which is then checked by
	 * parsePrefValue like any other value.
	 */
	public static int getPrefValue(Context context, SharedPreferences pref) {
		final String choosePlayMode = pref.getString(getPrefKey(context), "0");
		return parsePrefValue(choosePlayMode);
	}

	public final static String getPrefKey(Context context) {
		return context.getString(R.string.pref_key_choose_play_mode);
	}

	/**
	 * Example: "abc" throws NumberFormatException and becomes the default mode. A number that
	 * matches none of the six listed cases also becomes the default, so callers only get a listed
	 * mode or the default.
	 */
	public final static int parsePrefValue(String prefValue) {
		int choosePlayMode;

		//init
		try {
			choosePlayMode = Integer.valueOf(prefValue);
		} catch (NumberFormatException e) {
			choosePlayMode = PlayerStrategy.getDefaultPlayMode();
		}

		//check support play mode
		switch (choosePlayMode) {
			case PlayerStrategy.USE_3RD_PLAYER:
			case PlayerStrategy.USE_AUTO_PLAYER:
			case PlayerStrategy.USE_ANDROID_PLAYER:
			case PlayerStrategy.USE_VLC_PLAYER:
			case PlayerStrategy.USE_IJK_PLAYER:
			case PlayerStrategy.USE_OLDER_VERSION_PLAYER:
				break;

			default:
				choosePlayMode = PlayerStrategy.getDefaultPlayMode();
				break;
		}

		return choosePlayMode;
	}
}
