/*
 * Rates the device's CPU as an integer level from its supported ABIs and parsed /proc-style CPU
 * info, then classifies the device against profile thresholds. getSystemEvalSimpleLevel does the
 * detection, and getSystemEvalSimpleLevelCached stores its result in sEvalLevel so later calls
 * skip the parsing. isLowProfileDevice and isHighProfileDevice both read the cached value.
 */
package tv.danmaku.bili;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.util.CpuInfo;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.utils.device.CpuId;

public class SystemEvaluation {    
    public static final int EVAL_LV__UNKNOWN = 2000;
    public static final int EVAL_LV__EXCEPTION = 0;
    public static final int EVAL_LV__X86 = 3000;
    
    public static final int EVAL_LV__ARMV5 = 300;
    public static final int EVAL_LV__MIPS = EVAL_LV__ARMV5;
    
    public static final int EVAL_LV__ARMV6 = 400;
    public static final int EVAL_LV__ARMV6_VFP = 500;
    public static final int EVAL_LV__ARMV7A = 3000;
    
    public static final int EVAL_LV__CORTEX_A5 = 4000;
    public static final int EVAL_LV__CORTEX_A8 = 4000;
    public static final int EVAL_LV__CORTEX_A7 = 5000;
    public static final int EVAL_LV__CORTEX_A9 = 6000;
    public static final int EVAL_LV__CORTEX_A15 = 7000;
    
    public static final int EVAL_LV__MEDIUM_PROFILE_MAX = 5000;
    public static final int EVAL_LV__LOW_PROFILE_MAX = 1000;
    public static final int EVAL_LV__HIGH_PROFILE_MAX = 10000;

    public static final int EVAL_LV__QUALCOMM_S1 = EVAL_LV__CORTEX_A5;
    public static final int EVAL_LV__QUALCOMM_S3 = EVAL_LV__CORTEX_A9;
    public static final int EVAL_LV__QUALCOMM_S4 = EVAL_LV__CORTEX_A15;
    
    public static boolean isLowProfileDevice() {
        // Low means at most 1000: ARMv5 and MIPS (300), ARMv6 (400) and ARMv6 with VFP (500)
        // qualify, while the unknown level 2000 does not.
        return (getSystemEvalSimpleLevelCached() <= EVAL_LV__LOW_PROFILE_MAX);
    }
    
    public static boolean isHighProfileDevice() {
        // The cut-off is the medium maximum, 5000, so Cortex-A7 (5000), A9 (6000) and A15 (7000)
        // count as high, but A5/A8 (4000) and plain ARMv7-A/x86 (3000) do not.
        return (getSystemEvalSimpleLevelCached() >= EVAL_LV__MEDIUM_PROFILE_MAX);
    }
    
    /**
     * 0 means "not yet computed"; every value getSystemEvalSimpleLevel returns is non-zero, so
     * detection happens at most once per process unless this public field is reset.
     */
    public static int sEvalLevel = 0;

    public static int getSystemEvalSimpleLevelCached() {
        if (sEvalLevel == 0) {
            sEvalLevel = getSystemEvalSimpleLevel();
        }
        return sEvalLevel;
    }
    
    public static int getSystemEvalSimpleLevel() {
        
        int level = EVAL_LV__X86;
        
        try {
            CpuInfo cpuInfo = CpuInfo.parseCpuInfo();
    
            // do/while(false) serves as a breakable block: the first matching ABI check sets the
            // level and breaks, tried in the order x86, ARMv7-A, ARM, MIPS.
            do {
                if (BuildHelper.supportX86()) {
                    level = EVAL_LV__X86;
                    break;
                }
                
                if (BuildHelper.supportARMv7a()) {
                    // unmatched ARMv7-A parts keep the X86/ARMv7-A level
                    switch (cpuInfo.mCpuPart) {
                    case CpuId.ArmCpuId.MAINID_PART_CORTEX_A15: // Cortex-A15
                        level = EVAL_LV__CORTEX_A15;
                        break;
                    case CpuId.ArmCpuId.MAINID_PART_CORTEX_A9: // Cortex-A9
                        level = EVAL_LV__CORTEX_A9;
                        break;
                    case CpuId.ArmCpuId.MAINID_PART_CORTEX_A8: // Cortex-A8
                        level = EVAL_LV__CORTEX_A8;
                        break;
                    case CpuId.ArmCpuId.MAINID_PART_CORTEX_A7: // Cortex-A7
                        level = EVAL_LV__CORTEX_A7;
                        break;
                    case CpuId.ArmCpuId.MAINID_PART_CORTEX_A5: // Cortex-A5
                        level = EVAL_LV__CORTEX_A5;
                        break;
                    default:
                        // When the main part id is not a listed Cortex core, Qualcomm implementer
                        // ids are mapped by part number to the S1, S3 or S4 levels.
                        switch (cpuInfo.mCpuImplementer) {
                        case CpuId.ArmCpuId.MAINID_IMPLEMENTER_QUALCOMM: // Qualcomm
                            switch (cpuInfo.mCpuPart) {
                            case 0x0F:
                                level = EVAL_LV__QUALCOMM_S1;
                                break;
                            case 0x4D:
                            case 0x6F:
                                level = EVAL_LV__QUALCOMM_S4;
                                break;
                            case 0x2D:
                                level = EVAL_LV__QUALCOMM_S3;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Breaks even when no part matched, so an ARMv7-A device never falls through
                    // to the older ARM checks below.
                    break;
                }
                
                if (BuildHelper.supportARM()) {
                    // ARM without ARMv7-A: ARMv6 rates 500 with VFP or 400 without, and anything
                    // else is treated as ARMv5 at 300.
                    if (cpuInfo.hasArmv6()) {
                        if (cpuInfo.supportVfp()) {
                            level = EVAL_LV__ARMV6_VFP;
                        } else {
                            level = EVAL_LV__ARMV6;
                        }
                        break;
                    }
                    level = EVAL_LV__ARMV5;
                    break;
                }
                
                if (BuildHelper.supportMIPS()) {
                    level = EVAL_LV__MIPS;
                    break;
                }
                
                level = EVAL_LV__UNKNOWN;
            } while (false);
           
        } catch (Exception e) {
            // A failure while parsing or reading CPU info yields 2000, which is neither low nor
            // high profile.
            level = EVAL_LV__UNKNOWN;
            DebugLog.printStackTrace(e);
        }
        return level;
    }
}
