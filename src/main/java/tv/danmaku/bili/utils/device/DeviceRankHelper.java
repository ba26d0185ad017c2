/*
 * Scores five video decoders for the running device: system hardware, three vlc hardware variants
 * and vlc software. guessMyDecoderRank collects SoC and CPU details and sets base scores from the
 * SDK level and core count. It scales them on high-rank devices, then lets manufacturer and vendor
 * rules zero or raise entries. getMyDecoderRank computes this once under a class lock and returns
 * a clone each time, so a caller's changes never reach the cached copy.
 */
package tv.danmaku.bili.utils.device;

import android.content.Context;
import android.os.Build;

import tv.danmaku.bili.utils.MiscHelper;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObjectField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringField;

public class DeviceRankHelper {
    private static class DeviceSpec {
        SocId.VENDOR socVendor;
        SocId.CLASS socClass;
        CpuId.ARCH cpuArch;
        CpuId.GenericCpuId cpuId;
        int nCpu;
    }

    /**
     * The scores are bundled under the given names together with the shared DeviceQuirks; zero is
     * the value the rules below use to rule a decoder out.
     */
    public static class DecoderRank extends BLBundleObject {
        @BLBundleIntField(name = "syshw")
        public int sysHW;           // system's hardware decoder
        @BLBundleIntField(name = "v2hw")
        public int v2HW;            // vlc's hardware decoder
        @BLBundleIntField(name = "v2hwplus")
        public int v2HWplus;        // vlc's hardware decoder (plus-1)
        @BLBundleIntField(name = "v2hwplusplus")
        public int v2HWplusplus;    // vlc's hardware decoder (plus-2)
        @BLBundleIntField(name = "sw")
        public int SW;              // vlc's software decoder

        @BLBundleStringField(name = "codec_mode")
        public String codecMode;
        @BLBundleStringField(name = "live_codec_mode")
        public String liveCodecMode;
        @BLBundleObjectField(name = "device_quirks")
        public DeviceQuirks deviceQuirks;

        /**
         * For example, 3 gives "sysHW", while 7 or -1 gives "custom".
         */
        public static String getCodecModeName(int codecModeInt) {
            String mode;
            switch (codecModeInt) {
                case 0:
                    mode = "auto"; break;
                case 1:
                    mode = "vlcSW"; break;
                case 2:
                    mode = "vlcHW"; break;
                case 3:
                    mode = "sysHW"; break;
                default:
                    mode = "custom"; break;
            }
            return mode;
        }

        public static String getLiveCodecModeName(int codecModeInt) {
            String mode = getCodecModeName(codecModeInt);
            // Only mode 1 is renamed for live playback; every other value keeps its general name.
            if (codecModeInt == 1)
                mode = "ijkSW";
            return mode;
        }

        public DecoderRank(Context context) {
            mContext = context;
            deviceQuirks = DeviceQuirks.getMyDeviceQuirks(context);
        }

        @Override
        public DecoderRank clone() {
            // Builds through the constructor, then copies the five scores; deviceQuirks is shared
            // by reference, not duplicated.
            DecoderRank result = new DecoderRank(mContext);
            result.sysHW = sysHW;
            result.v2HW = v2HW;
            result.v2HWplus = v2HWplus;
            result.v2HWplusplus = v2HWplusplus;
            result.SW = SW;

            result.mContext = mContext;
            result.deviceQuirks = deviceQuirks;
            return result;
        }

        private Context mContext;
    }

    private static boolean isTvBox(DeviceSpec deviceSpec) {
        if (deviceSpec.socVendor == SocId.VENDOR.Amlogic)
            return true;
        return false;
    }

    /**
     * x86 and ARM64 always rank high. On ARM it needs one of three things: a SoC of the
     * first-checked vendor whose class is not Exynos_3110, four or more cores on the second
     * vendor, or more than four cores on any vendor.
     */
    private static boolean isHighRankDevice(DeviceSpec deviceSpec) {
        if (deviceSpec.cpuArch == CpuId.ARCH.X86 || deviceSpec.cpuArch == CpuId.ARCH.ARM64) {
            return true;
        } else if (deviceSpec.cpuArch == CpuId.ARCH.ARM) {
            CpuId.ArmCpuId armCpuId = (CpuId.ArmCpuId) deviceSpec.cpuId;
            return (deviceSpec.socVendor == SocId.VENDOR.Samsung
                        && (deviceSpec.socClass != SocId.CLASS.Exynos_3110))
                    || (deviceSpec.socVendor == SocId.VENDOR.nVidia
                        && deviceSpec.nCpu >= 4)
                    || (deviceSpec.nCpu > 4);
        }
        return false;
    }

    private static DecoderRank sMyDecoderRank = null;
    private static DecoderRank guessMyDecoderRank(Context context) {
        DecoderRank result = new DecoderRank(context);
        int sdkInt = Build.VERSION.SDK_INT;

        DeviceSpec deviceSpec = new DeviceSpec();
        deviceSpec.socVendor = SocId.getMySocVendor();
        deviceSpec.cpuArch = CpuId.getMyCpuArch();
        deviceSpec.cpuId = CpuId.getMyCpuId();
        deviceSpec.nCpu = CpuId.GenericCpuId.getCoreCount();
        String manufacturer = android.os.Build.MANUFACTURER;

        if (isTvBox(deviceSpec)) {
            // Returns before every other rule, so box devices keep only sysHW at 250.
            result.sysHW = 250;
            result.v2HW = 0;
            result.v2HWplus = 0;
            result.v2HWplusplus = 0;
            result.SW = 0;
            return result;
        }

        // Below SDK 9 v2HW stays 0 and below SDK 16 both plus variants stay 0; the later scaling
        // keeps them at 0.
        if (sdkInt >= 9) {
            result.v2HW = 50;
        }
        if (sdkInt >= 16) {
            result.v2HWplus = 60;
            result.v2HWplusplus = 70;
        }
        // On ARM with 4 cores this gives 25 + 3 * 50 = 175. x86 adds 75 per core and ARM64 adds 50
        // per core, while single-core ARM stays at 25.
        result.SW = 25;
        if (deviceSpec.cpuArch == CpuId.ARCH.X86) {
            result.SW += deviceSpec.nCpu * 75;
        } else if (deviceSpec.cpuArch == CpuId.ARCH.ARM) {
            if (deviceSpec.nCpu >= 2) {
                result.SW += (deviceSpec.nCpu - 1) * 50;
            }
        } else if (deviceSpec.cpuArch == CpuId.ARCH.ARM64) {
            result.SW += (deviceSpec.nCpu) * 50;
        }

        result.sysHW = 75;
        if (isHighRankDevice(deviceSpec)) {
            // Worked through for 8-core ARM64 on SDK 16 or later: SW is 425 and sysHW becomes 600.
            // v2HW goes to 400 and then min(425, 400) - 50 = 350. v2HWplus becomes 480 and
            // v2HWplusplus 560.
            result.sysHW       *= deviceSpec.nCpu;
            result.v2HW        *= deviceSpec.nCpu;
            result.v2HW         = MiscHelper.min(result.SW, result.v2HW) - 50;
            result.v2HWplus    *= deviceSpec.nCpu;
            result.v2HWplusplus*= deviceSpec.nCpu;

            // For the three listed manufacturers sysHW is put 50 above every score, 650 in the
            // example. Otherwise v2HWplusplus goes 50 above the hardware scores only, also 650, so
            // it may still trail SW.
            if (manufacturer != null &&
                     ("xiaomi".compareToIgnoreCase(manufacturer) == 0 ||
                      "samsung".compareToIgnoreCase(manufacturer) == 0 ||
                      "lge".compareToIgnoreCase(manufacturer) == 0)) {
                result.sysHW =
                        MiscHelper.max(result.sysHW, result.v2HW,
                                       result.v2HWplus, result.v2HWplusplus, result.SW) + 50;
            } else {
                result.v2HWplusplus = MiscHelper.max(result.sysHW, result.v2HW,
                                        result.v2HWplus, result.v2HWplusplus) + 50;
            }
        }
        // This manufacturer drops all vlc hardware decoders and puts sysHW 50 above the larger of
        // sysHW and SW.
        if (manufacturer != null && "meizu".compareToIgnoreCase(manufacturer) == 0) {
            result.v2HW = 0;
            result.v2HWplus = 0;
            result.v2HWplusplus = 0;
            result.sysHW = MiscHelper.max(result.sysHW, result.SW) + 50;
        }

        // other restrictions
        if (deviceSpec.socVendor == SocId.VENDOR.MediaTek) {
            // These zeroings run after all boosts, so they win over them; sysHW and SW are left
            // unchanged.
            result.v2HW = 0;
            result.v2HWplus = 0;
            result.v2HWplusplus = 0;
        }
        // Here v2HWplusplus is kept while the other two vlc hardware scores are zeroed.
        if (manufacturer != null && "sharp".compareToIgnoreCase(manufacturer) == 0) {
            result.v2HW = 0;
            result.v2HWplus = 0;
        }
        if (MiscHelper.isCyanogenMod()) {
            result.v2HW = 0;
            result.v2HWplus = 0;
            result.v2HWplusplus = 0;
        }
        return result;
    }

    public static DecoderRank getMyDecoderRank(Context context) {
        synchronized (DeviceRankHelper.class) {
            // Only the first caller's Context feeds the cached result, and cloning happens outside
            // the lock.
            if (sMyDecoderRank == null) {
                sMyDecoderRank = guessMyDecoderRank(context);
            }
        }
        DecoderRank r = sMyDecoderRank.clone();
        return r;
    }
}
