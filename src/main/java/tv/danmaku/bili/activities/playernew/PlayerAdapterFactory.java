/*
 * Builds the player's adapter objects and links them through nested attach calls, then initialises
 * the outermost one with the activity and returns it. The innermost call runs first:
 * retryTipsPlayerAdapter is attached to suggestivePlayerAdapter, and each attach result is passed
 * outward until breakPointPlayerAdapter. Only the returned adapter gets initAdapter here, and
 * savedInstanceState plays no part in building the chain.
 */
package tv.danmaku.bili.activities.playernew;

import android.app.Activity;
import android.os.Bundle;

public class PlayerAdapterFactory {

    public static BasePlayerAdapter create(Activity activity, Bundle savedInstanceState) {
        BasePlayerAdapter breakPointPlayerAdapter = new BreakPointPlayerAdapter();
        DanmakuPlayerAdapter playerOptionsPlayerAdapter =
                new PlayerOptionsPlayerAdapter();
        ResumeablePlayerAdapter resumeablePlayerAdapter =
                new ResumeablePlayerAdapter();
        SwitchablePlayerAdapter switchablePlayerAdapter =
                new SwitchablePlayerAdapter();
        LockablePlayerAdapter lockablePlayerAdapter =
                new LockablePlayerAdapter();
        QualitySwitchablePlayerAdapter qualitySwitchablePlayerAdapter =
                new QualitySwitchablePlayerAdapter();
        // The slot typed GesturePlayerAdapter holds a LivePlayerAdapter, so that subclass is the
        // concrete adapter at this position in the chain.
        GesturePlayerAdapter gesturePlayerAdapter =
                new LivePlayerAdapter();
        NetworkStatePlayerAdapter networkStatePlayerAdapter =
                new NetworkStatePlayerAdapter();
        NaviHiderPlayerAdapter naviHiderPlayerAdapter =
                new NaviHiderPlayerAdapter();
        SuggestivePlayerAdapter suggestivePlayerAdapter =
                new SuggestivePlayerAdapter();
        RetryTipsPlayerAdapter retryTipsPlayerAdapter =
                new RetryTipsPlayerAdapter();

        breakPointPlayerAdapter
                .attach(switchablePlayerAdapter
                .attach(lockablePlayerAdapter
                .attach(qualitySwitchablePlayerAdapter
                .attach(resumeablePlayerAdapter
                .attach(playerOptionsPlayerAdapter
                .attach(gesturePlayerAdapter
                .attach(networkStatePlayerAdapter
                .attach(naviHiderPlayerAdapter
                .attach(suggestivePlayerAdapter
                .attach(retryTipsPlayerAdapter))))))))));

        breakPointPlayerAdapter.initAdapter(activity);
        return breakPointPlayerAdapter;
    }
}
