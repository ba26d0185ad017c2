/*
 * Moves PlayerParams into and out of a Bundle under the "player_params" key. The resolve-params
 * array travels separately through BundleManager. Readers first try a direct restore and then fall
 * back to BundleManager's cache file.
 */
package tv.danmaku.bili.activities.playernew;

import android.content.Context;
import android.os.Bundle;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.utils.BundleManager;

public class PlayerBundleHelper {

    public static final String BUNDLE_PLAYER_PARAMS = "player_params";
    private static final String TAG = PlayerBundleHelper.class.getSimpleName();

    public static final Bundle writeBundleData(Context context, Bundle bundle,
                                               PlayerParams playerParams) {

        // When playerParams is null the bundle is returned unchanged.
        if (playerParams != null) {
            // BundleManager.put is only called when there is an array to carry, and it receives
            // the field name "mResolveParamsArray".
            if (playerParams.mResolveParamsArray != null) {
                BundleManager.getInstance().put(context, bundle,
                        playerParams, new String[] {"mResolveParamsArray"});
            }
            bundle.putParcelable(BUNDLE_PLAYER_PARAMS, playerParams);
        }
        return bundle;
    }

    public static PlayerParams readPlayerParams(Context context, Bundle bundle) {
        PlayerParams playerParams = bundle.getParcelable(BUNDLE_PLAYER_PARAMS);
        // On failure the cache file is loaded and the restore is tried once more. The result of
        // that second restore is not checked, so the params are returned either way.
        if (!BundleManager.getInstance().restore(bundle, playerParams)) {
            DebugLog.e(TAG, "restore from bundle failed,try to unserializeFromCacheFile");
            boolean success = BundleManager.getInstance().unserializeFromCacheFile(context, bundle);
            if (success) {
                BundleManager.getInstance().restore(bundle, playerParams);
            }
        }
        return playerParams;
    }
}
