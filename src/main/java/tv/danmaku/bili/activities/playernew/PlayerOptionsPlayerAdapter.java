/*
 * Adds a playback-options side panel and completion handling to the player adapter chain.
 * onActivityCreate may apply a stored screen orientation. A click on mItemPlayer hides the
 * controllers and opens the panel, which is inflated and wired only once and reused afterwards.
 * Each panel control writes into PlayerParams and saves the value through
 * PlayerStrategy.saveParamToPreferences. onCompletion reads mPlayerCompletionAction to pause,
 * replay, move to the next part or finish. Two parallel arrays map completion actions to
 * radio-button ids and back.
 */
package tv.danmaku.bili.activities.playernew;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import tv.danmaku.bili.OrientationHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerContext;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.activities.preferences.BiliPreferences;
import tv.danmaku.bili.activities.preferences.binders.KeepPlayerInBackgroundPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.ScreenOrientationSensorPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.SimplePrefBinder;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.widget.RadioGridGroup;
import tv.danmaku.bili.widget.SidePannel;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.media.resource.PlayIndex;

public class PlayerOptionsPlayerAdapter extends PageSelectorPlayerAdapter {

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);

		Activity activity = getActivity();
		PlayerContext playerContext = getPlayerContext();
		if (playerContext != null) {
			final SharedPreferences pref =
                    BiliPreferences.getDefaultSharedPreferences(activity);
			boolean screenOrientationSensor =
                    ScreenOrientationSensorPrefBinder.getPrefValue(activity, pref);
			// Only acts when sensor-driven orientation is off and the params carry an explicit
			// orientation. The call is queued with zero delay, so it runs after onActivityCreate
			// returns instead of inside it.
			if (!screenOrientationSensor &&
                    playerContext.mParams.mPlayerOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				postDelay(new Runnable() {
					@Override
					public void run() {
						// Activity and context are read again when the runnable runs, not captured
						// from the enclosing call.
						Activity activity = getActivity();
						PlayerContext playerContext = getPlayerContext();
						activity.setRequestedOrientation(playerContext.mParams
								.mPlayerOrientation);
					}
				}, 0);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the options item is handled here; every other view goes to the superclass.
		if (mItemPlayer == v) {
			hidePlayerControllers();
			showPlayerOptionsPannel();
		} else
			super.onClick(v);
	}

	private void showPlayerOptionsPannel() {
		// Views and listeners are created on the first call only; later calls reuse the same panel
		// and just refresh its values.
		if (mPlayerOptionsPannel == null) {
			View view = getRootView();
			LayoutInflater inflater = (LayoutInflater) view.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPlayerOptionsPannel = (SidePannel) inflater.inflate(
					R.layout.bili_app_player_options_pannel, null);
			mPlayerOptionsPannel
					.setTilte(R.string.Player_playback_options_pannel_title);
			mPlayerOptionsPannel
					.setOnCloseButtonCloseListener(new SidePannel.OnCloseButtonClickedListener() {
						@Override
						public void onClick() {
							hidePlayerOptionsPannel();
						}
					});
			mCompletionActionsGroup = (RadioGridGroup) mPlayerOptionsPannel
					.findViewById(R.id.player_options_completion_actions);
			mCompletionActionsGroup
					.setOnCheckedChangeListener(mPlayerOptionsChangedListener);
            // Completion actions are hidden for live playback, so the radio group is kept but not
            // shown.
            if (isLivePlaying()) {
                mCompletionActionsGroup.setVisibility(View.GONE);
            }
			mEnableGestureCheckBox = (CheckBox) mPlayerOptionsPannel
					.findViewById(R.id.player_options_enable_gesture);
			mEnableGestureCheckBox
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									// Updates the in-memory params and persists the choice under
									// "pref_player_enable_gesture".
									boolean enableGesture = isChecked;

									PlayerParams playerParams = getPlayerParams();
									playerParams.mEnableGesture = enableGesture;
									
									Context context = buttonView.getContext();
									PlayerStrategy.saveParamToPreferences(
											context, playerParams,
											"pref_player_enable_gesture",
											enableGesture);
								}
							});

            mKeepBackgroundCheckBox = (CheckBox) mPlayerOptionsPannel
                            .findViewById(R.id.player_options_keep_background);
            // The layout may lack this checkbox, so its listener is attached only when the view is
            // found.
            if (mKeepBackgroundCheckBox != null) {
                mKeepBackgroundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        PlayerParams playerParams = getPlayerParams();
                        playerParams.mKeepPlayerInBackground = isChecked;

                        Context context = buttonView.getContext();
                        PlayerStrategy.saveParamToPreferences(
                                context, playerParams,
                                KeepPlayerInBackgroundPrefBinder.getPrefKey(context),
                                isChecked);
                    }
                });
            }
			
			View screenOrientationView = mPlayerOptionsPannel
					.findViewById(R.id.player_options_screen_orientation);
			screenOrientationView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Activity activity = getActivity();
							if (activity != null) {
								// Toggle rule: LANDSCAPE or USER_LANDSCAPE becomes
								// REVERSE_LANDSCAPE, and anything else becomes LANDSCAPE. For
								// example, REVERSE_LANDSCAPE becomes LANDSCAPE. The chosen value
								// is then stored under "player_orientation".
								int currentOrientation = OrientationHelper
										.getCurrentRealOrientation(activity);
								int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == currentOrientation ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
										: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
								if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
									orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

								activity.setRequestedOrientation(orientation);

								SharedPreferences pref = BiliPreferences.getDefaultSharedPreferences(activity);
								SimplePrefBinder.newBinder("player_orientation")
										.setPrefValue(activity, pref, orientation);
							}
						}
					});
		}

		// The popup is prepared and made focusable before being shown, so the panel can take
		// focus.
		initPopupWindow(mPlayerOptionsPannel);
		mPopupWindow.setFocusable(true);
		mPlayerOptionsPannel.requestFocus();
		mPopupWindow.setContentView(mPlayerOptionsPannel);
		// With Gravity.RIGHT the x offset is measured from the right edge. For example, a root
		// width of 1920 and an mItemsGroup right of 1800 give 120, lining the panel's right edge
		// up with the items group.
		mPopupWindow.showAtLocation(getRootView(), Gravity.RIGHT,
				getRootView().getWidth() - mItemsGroup.getRight(), 0);
		mPlayerOptionsPannelShown = true;
		// Values are applied after the listeners exist. Checking the saved action fires the radio
		// listener, but its equality test stops it from rewriting the preference.
		initPlayerOptionsValue();

	}

	private void initPlayerOptionsValue() {
		PlayerParams playerParams = getPlayerParams();
		if (playerParams != null) {
			int checkedId = getIdByAction(playerParams.mPlayerCompletionAction);
			mCompletionActionsGroup.check(checkedId);
			mEnableGestureCheckBox.setChecked(playerParams.mEnableGesture);
            mKeepBackgroundCheckBox.setChecked(playerParams.mKeepPlayerInBackground);
		}
	}

	public void hidePlayerOptionsPannel() {
		// Does nothing when the panel is not showing, so repeated hide calls are harmless.
		if (mPlayerOptionsPannelShown) {
			mPlayerOptionsPannel.clearFocus();
			mPopupWindow.setFocusable(false);
			mPopupWindow.dismiss();
			mPlayerOptionsPannelShown = false;
		}
	}

	private RadioGridGroup.OnCheckedChangeListener mPlayerOptionsChangedListener =
            new RadioGridGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGridGroup group, int checkedId) {
			int action = getActionById(checkedId);
			PlayerParams mPlayerParams = getPlayerParams();
			// A preference is written only on a real change, and the action is stored as a string
			// under "pref_player_completion_action_key".
			if (action != mPlayerParams.mPlayerCompletionAction) {
				mPlayerParams.mPlayerCompletionAction = action;
				PlayerStrategy.saveParamToPreferences(group.getContext(),
						mPlayerParams, "pref_player_completion_action_key",
						String.valueOf(action));
			}
		}


	};

	/**
	 * Searches the id array and returns the action at the same index. An unknown id falls back to
	 * index 2, PLAY_NEXT.
	 */
	private static int getActionById(int checkedId) {
		int action = PLAYER_COMPLETION_ACTIONS[2];
		for (int i = 0; i < PLAYER_COMPLETION_APTIONS_IDS.length; i++) {
			if (checkedId == PLAYER_COMPLETION_APTIONS_IDS[i]) {
				action = PLAYER_COMPLETION_ACTIONS[i];
				break;
			}
		}

		return action;
	}

	private static int getIdByAction(int action) {
		// Mirror of getActionById. An unknown action selects index 2,
		// R.id.completion_actions_switch_part.
		int checkedId = PLAYER_COMPLETION_APTIONS_IDS[2];
		for (int i = 0; i < PLAYER_COMPLETION_ACTIONS.length; i++) {
			if (action == PLAYER_COMPLETION_ACTIONS[i]) {
				checkedId = PLAYER_COMPLETION_APTIONS_IDS[i];
				break;
			}
		}

		return checkedId;
	}


	// completion actions, in the same order as PLAYER_COMPLETION_APTIONS_IDS
	static int[] PLAYER_COMPLETION_ACTIONS = { PlayerStrategy.PLAYER_COMPLETION_ACTION_PAUSE,
			PlayerStrategy.PLAYER_COMPLETION_ACTION_LOOP, PlayerStrategy.PLAYER_COMPLETION_ACTION_PLAY_NEXT,
			PlayerStrategy.PLAYER_COMPLETION_ACTION_PLAY_NEXT_LOOP, PlayerStrategy.PLAYER_COMPLETION_ACTION_QUIT };
	/**
	 * Index i here must pair with index i of PLAYER_COMPLETION_ACTIONS. Both lookups default to
	 * index 2, so any change must keep the two arrays aligned.
	 */
	static int[] PLAYER_COMPLETION_APTIONS_IDS = { R.id.completion_actions_pause,
			R.id.completion_actions_loop, R.id.completion_actions_switch_part,
			R.id.completion_actions_switch_part_loop, R.id.completion_actions_exit };

	private SidePannel mPlayerOptionsPannel;
	private RadioGridGroup mCompletionActionsGroup;
	private CheckBox mEnableGestureCheckBox;
	/**
	 * True from showPlayerOptionsPannel until hidePlayerOptionsPannel dismisses the popup.
	 */
	private boolean mPlayerOptionsPannelShown;
    private CheckBox mKeepBackgroundCheckBox;

	@Override
	public void onCompletion(IMediaPlayer mp) {
		super.onCompletion(mp);

		PlayerParams playerParams = getPlayerParams();
		if (playerParams != null) {

			int completionAction = playerParams.mPlayerCompletionAction;
			switch (completionAction) {
			case PlayerStrategy.PLAYER_COMPLETION_ACTION_PAUSE: // pause
				showPlayerControllersAlways();
				break;
			case PlayerStrategy.PLAYER_COMPLETION_ACTION_LOOP: // play this again
				showBufferingView();
                resumeDanmakuPlaying();
				PlayIndex playIndex = getPlayerIndex();
				PlayerContext playerContext = getPlayerContext();
				// Replay resolves the source again when the video is not downloaded and the play
				// index is missing or expired. Otherwise it plays the current source directly.
				if (!playerContext.mIsDownloaded &&
                        (playIndex == null || playIndex.isExpired())) {
					Context context = getContext();
					executeResolverTask(context, null);
				} else {
					play();
				}
				break;
            case PlayerStrategy.PLAYER_COMPLETION_ACTION_PLAY_NEXT: // play next part
                // PLAY_NEXT stops at the last part, while PLAY_NEXT_LOOP wraps back to the first.
                playNextResolveParams(false);
                break;
			case PlayerStrategy.PLAYER_COMPLETION_ACTION_PLAY_NEXT_LOOP: // play next part, looping
                playNextResolveParams(true);
				break;
			case PlayerStrategy.PLAYER_COMPLETION_ACTION_QUIT: // exit
                // Finishes the hosting activity when there is one.
                if (getActivity() != null) {
                    getActivity().finish();
                }
				break;

			default:

				break;
			}
		}

	}

    private void playNextResolveParams(boolean loop) {
        PlayerContext playerContext = getPlayerContext();
        if (playerContext != null) {
            ResolveParams[] resolveParams = playerContext.mParams == null ?
                    null : playerContext.mParams.mResolveParamsArray;

            if (resolveParams != null && resolveParams.length > 0) {
                // A position of -1 means unknown, so the current part is located by matching
                // mResolveParams.mPage. If no part matches, the index stays -1 and is clamped to
                // 0, which makes the next part index 1.
                int index = playerContext.mPagePosition;
                if (index == -1) {
                    int page = playerContext.mParams.mResolveParams.mPage;
                    for (int i = 0; i < resolveParams.length; i++) {
                        if (resolveParams[i].mPage == page) {
                            index = i;
                            break;
                        }
                    }
                }

                if (index < 0) {
                    index = 0;
                }

                int length = resolveParams.length;
                // Trace with length 3 and index 2: it becomes 3. With loop set it wraps to 0 and
                // plays the first part; without loop the controllers stay shown and nothing plays.
                index++;
                if (loop && index >= length) {
                    index = 0;
                }
                if (index < 0) {
                    index = length - 1;
                }
                if (index >= length) {
                    showPlayerControllersAlways();
                } else {
                    resumeDanmakuPlaying();
                    playResolveParam(index, getPlayerContext());
                }
            }
        }
    }
	
}
