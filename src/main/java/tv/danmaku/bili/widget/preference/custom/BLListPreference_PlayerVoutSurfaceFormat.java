/*
 * List preference that is forced to disabled on devices whose DeviceQuirks report no YV12 support,
 * checked when the initial value is set and whenever syncEnabled runs.
 */
package tv.danmaku.bili.widget.preference.custom;

import android.content.Context;
import android.util.AttributeSet;

import tv.danmaku.bili.utils.DeviceInfoHelper;
import tv.danmaku.bili.utils.DeviceQuirks;
import tv.danmaku.bili.widget.preference.BLListPreference;

public class BLListPreference_PlayerVoutSurfaceFormat extends BLListPreference {

    public BLListPreference_PlayerVoutSurfaceFormat(Context context) {
        super(context);
    }

    public BLListPreference_PlayerVoutSurfaceFormat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // Run after the initial value is applied so the device check overrides any enabled state
        // set before it.
        syncEnabled();
    }

    @Override
    public void syncEnabled() {
        // The superclass decides first; the quirk check can only turn the preference off, never
        // back on.
        super.syncEnabled();

        DeviceQuirks quirks = DeviceInfoHelper.getDeviceQuirks(getContext());
        boolean supportYV12 = quirks.supportYV12();
        if (!supportYV12) {
            setEnabled(false);
        }
    }
}
