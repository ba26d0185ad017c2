/*
 * Works out video decoding capability flags and a score for the running device and keeps one
 * instance per process. Defaults come from native probes and the SDK level. A Lua script is then
 * asked for a JSON override keyed by the device identity, and a parsed override ends construction
 * early. Otherwise the SoC vendor, CPU part and core count adjust the defaults.
 */
package tv.danmaku.bili.utils.device;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.utils.LuaHelper;
import tv.danmaku.bili.utils.MiscHelper;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleBoolField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.org.apache.http.util.TextUtils;

public class DeviceQuirks extends BLBundleObject {
    private static DeviceQuirks sInstance = null;
    static {
        System.loadLibrary("bili");
    }
    private static native boolean hasFlvExtractor();
    private static native boolean hasAVFormat();

    /**
     * Field initializers run before the constructor body, so the constructor already sees this
     * probe's result.
     */
    @BLBundleBoolField(defValue = false, name = "hw_lavf")
    public boolean HW_LAVF = hasFlvExtractor();

    @BLBundleBoolField(defValue = false, name = "hw_mc")
    public boolean HW_MC;

    @BLBundleBoolField(defValue = false, name = "hw_omxil")
    public boolean HW_OMXIL;

    @BLBundleBoolField(defValue = false, name = "sw_hq")
    public boolean SW_HQ;

    @BLBundleIntField(defValue = 0, name = "score")
    public int SCORE;

    /**
     * With brand b, manufacturer m, model x and board y the key is "b-m-x(y)"; when the brand is
     * empty or equals the manufacturer it is "m-x(y)".
     */
    private static String makeDeviceKey() {
        String key;
        if (!TextUtils.isEmpty(Build.BRAND) && !Build.BRAND.equals(Build.MANUFACTURER))
            key = String.format("%s-%s-%s(%s)", Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.BOARD);
        else
            key = String.format("%s-%s(%s)", Build.MANUFACTURER, Build.MODEL, Build.BOARD);
        return key;
    }

    protected DeviceQuirks(Context context) {
        // The second probe is tried only when the first failed and neither MiscHelper check
        // reports true.
        if (!HW_LAVF && !MiscHelper.isCyanogenMod() && !MiscHelper.isMIUI()) {
            HW_LAVF = hasAVFormat();
        }
        // HW_MC defaults on from SDK 16 and HW_OMXIL only for SDK 9 to 15, so at most one of them
        // starts on.
        HW_MC = (Build.VERSION.SDK_INT >= 16);
        HW_OMXIL = (Build.VERSION.SDK_INT >= 9) && (Build.VERSION.SDK_INT < 16);
        SW_HQ = false;
        SCORE = 100;

        // a per-device override from the lua script takes precedence over the SoC heuristics below
        String key = makeDeviceKey();
        try {
            LuaHelper.LuaValue ret = LuaHelper.runMiscLuaApi(context, "override_device_quirks", key);
            if (ret.isStringValue()) {
                String json = ret.toString();
                try {
                    JSONObject jobject = new JSONObject(json);
                    // Only true flags and a positive score are applied, so {"HW_MC": false} leaves
                    // a default true HW_MC as it was.
                    if (jobject.optBoolean("HW_LAVF"))
                        HW_LAVF = jobject.optBoolean("HW_LAVF");
                    if (jobject.optBoolean("HW_MC"))
                        HW_MC = jobject.optBoolean("HW_MC");
                    if (jobject.optBoolean("HW_OMXIL"))
                        HW_OMXIL = jobject.optBoolean("HW_OMXIL");
                    if (jobject.optBoolean("SW_HQ"))
                        SW_HQ = jobject.optBoolean("SW_HQ");
                    if (jobject.optInt("SCORE") > 0)
                        SCORE = jobject.optInt("SCORE");
                    // Any parsed JSON, even one with none of these keys, skips the vendor rules
                    // below; a non-string Lua result, a JSON error or a Lua error falls through to
                    // them.
                    return;
                } catch (JSONException e) { }
            }
        } catch (LuaHelper.LuaException e) { }

        // At most one vendor block below matches, since each tests a different vendor value.
        SocId.VENDOR socVendor = SocId.getMySocVendor();
        CpuId.GenericCpuId cpuId = CpuId.getMyCpuId();
        int nCpu = CpuId.GenericCpuId.getCoreCount();

        if (socVendor == SocId.VENDOR.TI && cpuId instanceof CpuId.ArmCpuId) {
            CpuId.ArmCpuId armCpuId = (CpuId.ArmCpuId) cpuId;
            if (nCpu >= 2 && armCpuId.getPart() == CpuId.ArmCpuId.MAINID_PART_CORTEX_A9) { /* A9 */
                SW_HQ = true;
                SCORE = 200;
            }
        }

        if (socVendor == SocId.VENDOR.nVidia && nCpu >= 4) {
            SW_HQ = true;
            SCORE = 200;
        }

        if (socVendor == SocId.VENDOR.Samsung) {
            HW_MC = false;
            HW_OMXIL = false;
        }

        if (socVendor == SocId.VENDOR.Hisilicon) {
            HW_MC = false;
            HW_OMXIL = false;
            SW_HQ = true;
            SCORE = 200;
        }

        if (socVendor == SocId.VENDOR.MediaTek
         || socVendor == SocId.VENDOR.RockChips
         || socVendor == SocId.VENDOR.Allwinner) {
            HW_MC = false;
            HW_OMXIL = false;
            // Here the high-quality flag needs more than 4 cores: 8 cores gives true, 4 gives
            // false.
            SW_HQ = nCpu > 4;
            SCORE = 200;
        }

        if (socVendor == SocId.VENDOR.Amlogic) {
            HW_LAVF = true;
            HW_MC = false;
            HW_OMXIL = false;
            SW_HQ = false;
            SCORE = 200;
        }
    }

    /**
     * Only the first caller's Context is used; later calls get the same instance.
     */
    public synchronized static DeviceQuirks getMyDeviceQuirks(Context context) {
        if (sInstance == null)
            sInstance = new DeviceQuirks(context);
        return sInstance;
    }
}
