package tv.danmaku.bili.widget;

import tv.danmaku.bili.SystemEvaluation;
import tv.danmaku.bili.utils.device.CpuId;

/**
 * CPU facts for choosing decoders and danmaku engines.
 */
public class CpuIdHelper {

    public static boolean isLowProfileHardware() {
        return SystemEvaluation.isLowProfileDevice();
    }

    /**
     * The known part name of an ARM main id, or defaultName when the part is unknown.
     */
    public static String getCpuName(int cpuId, String defaultName) {
        int implementer = CpuId.ArmCpuId.getImplementer(cpuId);
        String name = CpuId.ArmCpuId.partToString(implementer, CpuId.ArmCpuId.getPart(cpuId));
        return "?".equals(name) ? defaultName : name;
    }
}
