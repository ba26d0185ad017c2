/*
 * Identifies the device CPU from kernel and system files. getMyCpuArch reads the machine field of
 * the system libc ELF header. getMyCpuIdArm packs the fields of /proc/cpuinfo into one ARM main-ID
 * word, and getMyCpuId wraps that word in an ArmCpuId, which splits it into implementer, variant,
 * architecture, part and revision, names it, and maps some Qualcomm values to an ID constant.
 * GenericCpuId holds shared probes that read sysfs for core count and top frequency, and
 * /proc/self/auxv for hardware-capability words. The sysfs results are cached in static fields
 * under class-level locks. isMediaTek searches codec names, or the SoC vendor on older APIs, and
 * caches each codec-name answer by search key.
 */
package tv.danmaku.bili.utils.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.org.apache.commons.lang3.mutable.MutableInt;

public class CpuId {

    /**
     * 以下宏用来解析/proc/self/auxv文件来获取系统特性
     */
    public static abstract class GenericCpuId {
        /** A 64-bit process has 16-byte auxv records and reports Advanced SIMD instead of NEON. */
        protected static final boolean IS_64BIT_PROCESS = System.getProperty("os.arch", "").contains("64");

        /**
         * Tag numbers of the Linux ELF auxiliary vector, used as the type argument of
         * getAuxvValue; hasNEON passes AT_HWCAP.
         */
        public static final int AT_HWCAP = 16;
        public static final int AT_HWCAP2 = 26;
        public static final int AT_BASE_PLATFORM = 24;

        /**
         * Cached results; -1 means not yet found, and a failed probe leaves them at -1 so the next
         * call tries again.
         */
        private static int sCoreCount = -1;
        private static long sMaxFreq = -1;

        /**
         * Synchronized on GenericCpuId.class so the cache fills once; a positive result is
         * returned without touching sysfs again, while -1 (unreadable or unparsable file) is
         * returned uncached.
         */
        public static synchronized int getCoreCount() {
            if (sCoreCount > 0) {
                return sCoreCount;
            }

            // 32 bytes is ample for a single range such as "0-7"; one read call is trusted to
            // return the whole file.
            byte[] buf = new byte[32];
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile("/sys/devices/system/cpu/present", "r");
                int len = raf.read(buf);
                if (len > 0) {
                    String str = new String(buf, 0, len);
                    str = str.trim();
                    // Keeps only the upper bound of the range: "0-7" becomes "7", giving 8 cores;
                    // a single "0" with no dash gives 1. A list such as "0-3,5" leaves "3,5",
                    // which fails to parse and leaves the count at -1.
                    int pos = str.indexOf("-");
                    if (pos != -1) {
                        str = str.substring(pos + 1);
                    }
                    try {
                        sCoreCount = Integer.parseInt(str) + 1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return sCoreCount;
        }

        /**
         * Scans cpu0, cpu1, … until the first missing cpufreq file, so a gap in numbering ends the
         * scan early, and keeps the largest cpuinfo_max_freq seen; if cpu0 has no such file the
         * result stays -1 and the scan repeats on the next call.
         */
        public static synchronized long getMaxFreq() {
            if (sMaxFreq <= 0) {
                for (int i = 0; ; ++i) {
                    File cpuFile = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
                    if (!cpuFile.exists()) {
                        break;
                    }

                    byte[] buf = new byte[32];
                    RandomAccessFile raf = null;
                    try {
                        raf = new RandomAccessFile(cpuFile, "r");
                        int len = raf.read(buf);
                        if (len > 0) {
                            String str = new String(buf, 0, len);
                            str = str.trim();
                            try {
                                // Parsed as int and widened to long; a value with a trailing
                                // non-digit throws and that core is skipped.
                                long freq = Integer.parseInt(str);
                                if (freq > sMaxFreq) {
                                    sMaxFreq = freq;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (raf != null) {
                            try {
                                raf.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }

            return sMaxFreq;
        }

        /**
         * Reads /proc/self/auxv as records of a key then a value, both in native byte order: 4 bytes
         * each in a 32-bit process, 8 bytes each in a 64-bit one, where only the low 32 bits of the
         * value are returned. Returns 0 when the key is absent or the file cannot be read, so a
         * stored value of 0 looks the same as a missing one.
         */
        public static int getAuxvValue(int type) {
            // Record size is two words of the process word size: 2×4 bytes for 32-bit, 2×8 for
            // 64-bit.
            final int AuxvRecordSize = IS_64BIT_PROCESS ? 16 : 8;

            byte[] intBuf = new byte[AuxvRecordSize];
            ByteBuffer byteBuf = ByteBuffer.wrap(intBuf);
            byteBuf.order(ByteOrder.nativeOrder());

            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile("/proc/self/auxv", "r");
                while (true) {
                    int len = raf.read(intBuf);
                    // A short read, including -1 at end of file, ends the scan without a match.
                    if (len < AuxvRecordSize) {
                        break;
                    }
                    // clear() puts the position back to 0 so each freshly read record is decoded
                    // from its first byte.
                    byteBuf.clear();
                    // An int key is sign-extended to long before comparing with type; tags are
                    // small positive numbers so this does not change the match.
                    long key = IS_64BIT_PROCESS ? byteBuf.getLong() : byteBuf.getInt();
                    if (type == key) {
                        // The 64-bit value is cut to its low 32 bits by the cast, so capability
                        // bits above bit 31 are lost.
                        int value = IS_64BIT_PROCESS ? (int) byteBuf.getLong() : byteBuf.getInt();
                        return value;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return 0;
        }

        /**
         * Maps the probed identity to a known ID constant; ArmCpuId returns ID.Unknown for
         * anything it does not list.
         */
        abstract ID toCpuId();
    }

    /**
     * The maps below are keyed by Integer, which the Android lint check would otherwise flag in
     * favour of SparseArray.
     */
    @SuppressLint("UseSparseArrays")
    public static class ArmCpuId extends GenericCpuId {

        /**
         * Capability bits of AT_HWCAP: bit 12 for a 32-bit process, bit 1 for a 64-bit one;
         * hasNEON chooses between them.
         */
        private static final int HWCAP_NEON = (1 << 12);
        private static final int HWCAP_ASIMD = (1 << 1);

        /**
         * implementer
         */
        public static final int MAINID_IMPLEMENTER_ARM = 0x41;
        public static final int MAINID_IMPLEMENTER_QUALCOMM = 0x51;
        public static final int MAINID_IMPLEMENTER_MARVELL = 0x56;
        public static final int MAINID_IMPLEMENTER_INTEL = 0x69;

        /**
         * part number
         */
        public static final int MAINID_PART_CORTEX_R4 = 0xC14;
        public static final int MAINID_PART_CORTEX_R5 = 0xC15;
        public static final int MAINID_PART_CORTEX_M0 = 0xC20;
        public static final int MAINID_PART_CORTEX_M1 = 0xC21;
        public static final int MAINID_PART_CORTEX_M3 = 0xC23;
        public static final int MAINID_PART_CORTEX_M4 = 0xC24;

        public static final int MAINID_PART_ARM1136J_S = 0xB36;
        public static final int MAINID_PART_ARM1156T2_S = 0xB56;
        public static final int MAINID_PART_ARM1176JZ_S = 0xB76;

        public static final int MAINID_PART_CORTEX_A5 = 0xC05;
        public static final int MAINID_PART_CORTEX_A7 = 0xC07;
        public static final int MAINID_PART_CORTEX_A8 = 0xC08;
        public static final int MAINID_PART_CORTEX_A9 = 0xC09;
        public static final int MAINID_PART_CORTEX_A15 = 0xC0F;

        public static final int MAINID_PART_CORTEX_A53 = 0xD03;
        public static final int MAINID_PART_CORTEX_A57 = 0xD07;

        protected static Map<Integer, String> sArmPartName;
        protected static Map<Integer, String> sQualcommPartName;

        static {
            if (sArmPartName == null) {
                sArmPartName = new HashMap<>();
            }
            if (sQualcommPartName == null) {
                sQualcommPartName = new HashMap<>();
            }
        }

        /**
         * Packed main-ID word: bits 31-24 implementer, 23-20 variant, 19-16 architecture, 15-4
         * part, 3-0 revision, as built by getMyCpuIdArm; -1 when cpuinfo lacked a needed field.
         */
        protected int mId;
        /**
         * Lazily built by toString and kept for the life of the object.
         */
        protected String mIdStr;

        public ArmCpuId(int id) {
            mId = id;
        }

        public static int getImplementer(int id) {
            // Unsigned shift so an implementer of 0x80 or above is not sign-extended: id -1 gives
            // 0xFF, not -1.
            return (id & 0xFF000000) >>> 24;
        }

        public int getImplementer() {
            return getImplementer(mId);
        }

        public static int getVariant(int id) {
            return (id & 0x00F00000) >> 20;
        }

        public int getVariant() {
            return getVariant(mId);
        }

        public static int getArchitecture(int id) {
            return (id & 0x000F0000) >> 16;
        }

        public int getArchitecture() {
            return getArchitecture(mId);
        }

        public static int getPart(int id) {
            // Part is 12 bits; for id 0x511F06F0 this yields 0x06F, while variant gives 1 and
            // revision gives 0.
            return (id & 0x0000FFF0) >> 4;
        }

        public int getPart() {
            return getPart(mId);
        }

        public static int getRevision(int id) {
            return (id & 0x0000000F);
        }

        public int getRevision() {
            return getRevision(mId);
        }

        /**
         * Lookup that never returns null: a missing key or a key mapped to null both yield "?".
         */
        public static String intToString(Map<Integer, String> table, int part) {
            String partName;
            if (table.containsKey(part)) {
                partName = table.get(part);
                if (partName == null) {
                    partName = "?";
                }
            } else {
                partName = "?";
            }
            return partName;
        }

        public static String implementerToString(int implementer) {
            String name;
            switch (implementer) {
                case MAINID_IMPLEMENTER_ARM:
                    name = "ARM";
                    break;

                case MAINID_IMPLEMENTER_QUALCOMM:
                    name = "Qualcomm";
                    break;

                case MAINID_IMPLEMENTER_MARVELL:
                    name = "Marvell";
                    break;

                case MAINID_IMPLEMENTER_INTEL:
                    name = "Intel";
                    break;

                default:
                    // Unlisted implementers are shown as the code's character, e.g. 0x42 gives
                    // "Unknown(B)".
                    name = "Unknown(" + (char) implementer + ")";
            }
            return name;
        }

        /**
         * Decodes the 4-bit architecture field: 7, 12 and 15 have names, anything else is shown in
         * hex, e.g. 8 gives "Unknown(8)".
         */
        public static String architectureToString(int architecture) {
            String name;
            switch (architecture) {
                case 7:
                    name = "ARMv6";
                    break;

                case 12:
                    name = "ARMv6-M";
                    break;

                case 15:
                    name = "ARMv7";
                    break;

                default:
                    name = "Unknown(" + String.format("%x", architecture) + ")";
            }
            return name;
        }

        public static String partToString(int implementer, int part) {
            String partName = "?";
            // Qualcomm parts have their own numbering and use their own table; every other
            // implementer uses the ARM table.
            if (implementer == MAINID_IMPLEMENTER_QUALCOMM) {
                partName = intToString(sQualcommPartName, part);
            } else {
                partName = intToString(sArmPartName, part);
            }
            return partName;
        }

        @SuppressWarnings("unused")
        public static boolean hasNEON() {
            // A 32-bit process reports NEON by bit 12 of AT_HWCAP, a 64-bit one reports Advanced
            // SIMD by bit 1. A failed auxv read gives 0, which reads as no NEON.
            final int neon = IS_64BIT_PROCESS ? HWCAP_ASIMD : HWCAP_NEON;
            final int at_hwcap = ArmCpuId.getAuxvValue(AT_HWCAP);
            return (at_hwcap & neon) == neon;
        }

        @SuppressWarnings("unused")
        public static boolean hasArm64() {
            // Probes the libc header again on each call through getMyCpuArch.
            return CpuId.getMyCpuArch() == ARCH.ARM64;
        }

        public static boolean isKrait(int id) {
            final int implementer = ArmCpuId.getImplementer(id);
            final int part = ArmCpuId.getPart(id);
            // Mask 0x0FC0 accepts parts 0x040 to 0x07F, so 0x04D and 0x06F match but 0x5D0, which
            // isKraitV3 accepts, does not (0x5D0 & 0x0FC0 is 0x5C0).
            return implementer == MAINID_IMPLEMENTER_QUALCOMM && ((part & 0x0FC0) == 0x40);
        }

        public boolean isKrait() {
            return ArmCpuId.isKrait(mId);
        }

        /**
         * Matches only variant 0, part 0x04D, revisions 0 to 2; the lower revision bound always
         * holds because revision is a 4-bit field.
         */
        public static boolean isKraitV1(int id) {
            final int implementer = ArmCpuId.getImplementer(id);
            final int variant = ArmCpuId.getVariant(id);
            final int part = ArmCpuId.getPart(id);
            final int revision = ArmCpuId.getRevision(id);
            return (implementer == MAINID_IMPLEMENTER_QUALCOMM
                    && variant == 0
                    && part == 0x4D
                    && revision >= 0
                    && revision <= 2);
        }

        public boolean isKraitV1() {
            return ArmCpuId.isKraitV1(mId);
        }

        /**
         * Two accepted forms: variant 0 with part 0x06F, revision 0-2, or variant 1 with part
         * 0x04D, revision 0-4; neither overlaps isKraitV1 or isKraitV3.
         */
        public static boolean isKraitV2(int id) {
            final int implementer = ArmCpuId.getImplementer(id);
            final int variant = ArmCpuId.getVariant(id);
            final int part = ArmCpuId.getPart(id);
            final int revision = ArmCpuId.getRevision(id);
            return (implementer == MAINID_IMPLEMENTER_QUALCOMM)
                    && ((variant == 0 && part == 0x6F && (revision >= 0 && revision <= 2))
                    || (variant == 1 && part == 0x4D && (revision >= 0 && revision <= 4)));
        }

        public boolean isKraitV2() {
            return ArmCpuId.isKraitV2(mId);
        }

        /**
         * Three accepted forms: variant 2 part 0x04D rev 0, variant 1 part 0x06F rev 0-1, or
         * variant 0 part 0x5D0 rev 0.
         */
        public static boolean isKraitV3(int id) {
            final int implementer = ArmCpuId.getImplementer(id);
            final int variant = ArmCpuId.getVariant(id);
            final int part = ArmCpuId.getPart(id);
            final int revision = ArmCpuId.getRevision(id);
            return (implementer == MAINID_IMPLEMENTER_QUALCOMM)
                    && ((variant == 2 && part == 0x4D && revision == 0)
                    || (variant == 1 && part == 0x6F && (revision >= 0 && revision <= 1))
                    || (variant == 0 && part == 0x5D0 && revision == 0));
        }

        public boolean isKraitV3() {
            return ArmCpuId.isKraitV3(mId);
        }

        /**
         * Needs only a Qualcomm implementer and at least two cores; part and revision are ignored,
         * and a failed core count of -1 gives false.
         */
        public static boolean isQSD8x60OrLater(int id) {
            final int implementer = ArmCpuId.getImplementer(id);
            final int coreCount = ArmCpuId.getCoreCount();
            return (implementer == MAINID_IMPLEMENTER_QUALCOMM) && (coreCount >= 2);
        }

        public boolean isQSD8x60OrLater() {
            return ArmCpuId.isQSD8x60OrLater(mId);
        }

        /**
         * Only the Qualcomm branch can yield a known ID, and architecture is ignored. The
         * conditions are disjoint, so their order does not change the result. Example: 0x511F06F0
         * has variant 1, part 0x06F, revision 0 and maps to MSM_CPU_8974. The same part with
         * variant 0 gives MSM_CPU_8064.
         */
        @Override
        public ID toCpuId() {
            int implementer = ArmCpuId.getImplementer(mId);
            int variant = ArmCpuId.getVariant(mId);
            int part = ArmCpuId.getPart(mId);
            int revision = ArmCpuId.getRevision(mId);

            if (implementer == ArmCpuId.MAINID_IMPLEMENTER_QUALCOMM) {
                if (variant == 0x00 && part == 0x2D && (revision == 0 || revision == 2 || revision == 4)) {
                    return ID.MSM_CPU_8X60;
                } else if (variant == 0x00 && part == 0x4D && (revision >= 0 && revision <= 2)) {
                    return ID.MSM_CPU_8960;
                } else if (variant == 0x01 && part == 0x4D && revision == 0) {
                    return ID.MSM_CPU_8960;
                } else if (variant == 0x02 && part == 0x4D && revision == 0) {
                    return ID.MSM_CPU_8960;
                } else if (variant == 0x04 && part == 0x4D && revision == 1) {
                    return ID.MSM_CPU_8930;
                } else if (variant == 0x00 && part == 0x6F && revision == 0) {
                    return ID.MSM_CPU_8064;
                } else if (variant == 0x01 && part == 0x6F && (revision >= 0 && revision <= 1)) {
                    return ID.MSM_CPU_8974;
                } else if (variant == 0x02 && part == 0x6F && revision == 0) {
                    return ID.MSM_CPU_8974;
                }
            }

            // Any other implementer, or a Qualcomm word outside the table, such as the -1 word
            // left by an unreadable cpuinfo.
            return ID.Unknown;
        }

        @Override
        public String toString() {
            // Built on first call only; mId is set once in the constructor, so the cached text
            // stays valid.
            if (mIdStr == null) {
                int implementer = ArmCpuId.getImplementer(mId);
                int variant = ArmCpuId.getVariant(mId);
                int part = ArmCpuId.getPart(mId);
                int revision = ArmCpuId.getRevision(mId);

                StringBuffer sb = new StringBuffer();
                sb.append(implementerToString(implementer)).append(' ');

                // ARM cores read as "ARM <part name> r<variant>p<revision>", e.g. variant 1,
                // revision 2 gives "r1p2", with "?" as the part name when the table lacks it.
                if (implementer == MAINID_IMPLEMENTER_ARM) {
                    sb.append(partToString(implementer, part)).append(' ');
                    sb.append('r').append(variant).append('p').append(revision);
                } else if (implementer == MAINID_IMPLEMENTER_QUALCOMM) {
                    // Specific Krait versions are tested before the generic isKrait, which would
                    // match V1 and V2 words as well; the V3 form with part 0x5D0 is named only
                    // here.
                    if (isKraitV3(mId)) {
                        sb.append("KraitV3");
                    } else if (isKraitV2(mId)) {
                        sb.append("KraitV2");
                    } else if (isKraitV1(mId)) {
                        sb.append("KraitV1");
                    } else if (isKrait(mId)) {
                        sb.append("Krait");
                    } else {
                        sb.append("Unknown");
                    }
                }

                // Implementers other than ARM and Qualcomm get just the name and a trailing space.
                mIdStr = sb.toString();
            }
            return mIdStr;
        }
    }

    public static class X86CpuId {

    }

    public static class MipsCpuId {

    }


    /**********
     * 以下是CpuId的通用部分
     * ********/

    public static enum ARCH {
        Unknown,    // 未知
        ARM,        // arm
        X86,        // x86
        MIPS,       // mips
        ARM64,      // arm64
    }

    /**
     * CPU FLAG(已知)
     */
    public static enum ID {
        Unknown,
        MSM_CPU_7X01,
        MSM_CPU_7X25,
        MSM_CPU_7X27,
        MSM_CPU_8X50,
        MSM_CPU_8X50A,
        MSM_CPU_7X30,
        MSM_CPU_8X55,
        MSM_CPU_8X60,
        MSM_CPU_8960,
        MSM_CPU_8960AB,
        MSM_CPU_7X27A,
        FSM_CPU_9XXX,
        MSM_CPU_7X25A,
        MSM_CPU_7X25AA,
        MSM_CPU_7X25AB,
        MSM_CPU_8064,
        MSM_CPU_8064AB,
        MSM_CPU_8064AA,
        MSM_CPU_8930,
        MSM_CPU_8930AA,
        MSM_CPU_8930AB,
        MSM_CPU_7X27AA,
        MSM_CPU_9615,
        MSM_CPU_8974,
        MSM_CPU_8974PRO_AA,
        MSM_CPU_8974PRO_AB,
        MSM_CPU_8974PRO_AC,
        MSM_CPU_8627,
        MSM_CPU_8625,
        MSM_CPU_9625,
        MSM_CPU_8092,
        MSM_CPU_8226,
        MSM_CPU_8610,
        MSM_CPU_8625Q,
        MSM_CPU_8084,
        MSM_CPU_KRYPTON,
        FSM_CPU_9900,
        MSM_CPU_SAMARIUM,

    }

    /**
     * Last architecture detected; a later probe that yields an unknown machine value leaves the
     * earlier result in place.
     */
    private static ARCH sArch = ARCH.Unknown;

    /**
     * Reads the libc header on every call; only the assignment to sArch is shared, which is why
     * the method is synchronized.
     */
    public static synchronized ARCH getMyCpuArch() {
        // Always starts at 0, so the header probe below always runs.
        int e_machine = 0;

        // Note: 以下Application的e_machine没有解析
        if (e_machine == 0) {
            // The first 20 bytes reach the end of the 2-byte e_machine field at offset 18.
            byte[] header = new byte[20];

            // Environment.getRootDirectory() is the system partition, so this is the system libc
            // rather than the app's own libraries.
            File file = new File(Environment.getRootDirectory(), "lib/libc.so");
            if (file.canRead()) {
                RandomAccessFile raf = null;
                try {
                    raf = new RandomAccessFile(file, "r");
                    // readFully throws EOFException for a file shorter than 20 bytes; it is caught
                    // as an IOException, leaving e_machine at 0.
                    raf.readFully(header);
                    // e_machine is a little-endian 16-bit field at offset 18 of the ELF header
                    e_machine = (header[18] & 0xFF) | ((header[19] & 0xFF) << 8);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Example: header bytes 0xB7, 0x00 at offsets 18-19 give 183, which maps to ARM64; 0x28,
        // 0x00 give 40, which maps to ARM.
        switch (e_machine) {
            case EM_ARM:
                sArch = ARCH.ARM;
                break;

            case EM_AARCH64:
                sArch = ARCH.ARM64;
                break;

            case EM_386:
                sArch = ARCH.X86;
                break;

            case EM_MIPS:
                sArch = ARCH.MIPS;
                break;

            // Unmatched values, including 0 from a failed read, keep the previous sArch, which
            // starts as Unknown.
            default:
                break;
        }

        return sArch;
    }


    /**
     * Rebuilds the main-ID word of ArmCpuId from the text of /proc/cpuinfo, returning -1 when a
     * required field is absent.
     */
    public static int getMyCpuIdArm() {
        // -1 marks a field not yet seen; a later line with the same label overwrites an earlier
        // one, so the last processor block listed wins.
        MutableInt implementer = new MutableInt(-1);
        MutableInt variant = new MutableInt(-1);
        MutableInt architecture = new MutableInt(-1);
        MutableInt part = new MutableInt(-1);
        MutableInt revision = new MutableInt(-1);

        InputStream is = null;
        BufferedReader br = null;
        try {
            is = new FileInputStream("/proc/cpuinfo");
            br = new BufferedReader(new InputStreamReader(is));

            MutableInt v = null;
            String str;
            // Each line selects one target and radix: implementer, variant and part are hex,
            // architecture and revision are decimal.
            while ((str = br.readLine()) != null) {
                boolean err = false;
                int radix = 16;
                if (str.startsWith("CPU implementer")) {
                    v = implementer;
                } else if (str.startsWith("CPU variant")) {
                    v = variant;
                } else if (str.startsWith("CPU architecture")) {
                    v = architecture;
                    radix = 10;
                } else if (str.startsWith("CPU part")) {
                    v = part;
                } else if (str.startsWith("CPU revision")) {
                    v = revision;
                    radix = 10;
                } else {
                    err = true;
                }

                if (!err) {
                    int pos = str.indexOf(':');
                    if (pos >= 0) {
                        str = str.substring(pos + 1);
                        str = str.trim();
                        // Any "x" in a hex value is taken as a leading "0x" and the first two
                        // characters are dropped: "0x51" becomes "51".
                        if (radix == 16 && str.indexOf("x") != -1) {
                            str = str.substring(2);
                        }
                        try {
                            // A value that fails to parse, such as a non-numeric architecture,
                            // leaves that field at -1.
                            v.setValue(Integer.parseInt(str, radix));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        int id = -1;
        // Architecture is not required. When it is missing, -1 & 0xF puts 0xF in its bits.
        // Example: implementer 0x51, variant 1, architecture 7, part 0x06F and revision 0 give
        // 0x511706F0.
        if (implementer.intValue() != -1 && variant.intValue() != -1
                && part.intValue() != -1 && revision.intValue() != -1) {
            id = (implementer.intValue() << 24)
                    | (variant.intValue() << 20)
                    | ((architecture.intValue() & 0xF) << 16)
                    | (part.intValue() << 4)
                    | (revision.intValue());
        }
        return id;
    }

    /**
     * Returns an ArmCpuId only when libc is 32-bit ARM, even if the id is -1; every other
     * architecture, ARM64 included, gets null, so callers must check.
     */
    public static GenericCpuId getMyCpuId() {
        GenericCpuId cpuId = null;
        ARCH arch = getMyCpuArch();
        switch (arch) {
            case ARM: {
                int id = getMyCpuIdArm();
                cpuId = new ArmCpuId(id);
            }
            break;

            case X86:
                break;

            case MIPS:
                break;

            default:
        }

        return cpuId;
    }

    /**
     * Compares with equals so a null from getMyCpuArch could not throw; it re-reads the libc
     * header on each call.
     */
    public static boolean isX86() {
        ARCH mine = getMyCpuArch();
        return ARCH.X86.equals(mine);
    }

    public static boolean isMediaTek() {
        boolean bMediaTek = false;
        // On API 16 and later the answer comes from installed codec names; older releases fall
        // back to the SoC vendor detection.
        if (BuildHelper.isApi16_JellyBeanOrLater()) {
            // Codec names are lower-cased before the search, so the key must be lower case to
            // match.
            bMediaTek = isMediaCodecListContains(".mtk.");
        } else {
            SocId.VENDOR soc = SocId.getMySocVendor();
            bMediaTek = soc == SocId.VENDOR.MediaTek;
        }
        return bMediaTek;
    }

    /**
     * Per-key cache of codec-name searches; both true and false are stored, so each key scans the
     * codec list once per process.
     */
    private static HashMap<String, Boolean> mCodecNameList = null;

    @TargetApi(16)
    private static boolean isMediaCodecListContains(final String key) {
        boolean result = false;

        // 从缓存中提取
        if (mCodecNameList == null) {
            mCodecNameList = new HashMap<>();
        }
        // containsKey rather than a null check on get, so a cached false is used and not treated
        // as absent.
        if (!mCodecNameList.containsKey(key)) {
            result = false;
            // Stops at the first codec whose lower-cased name contains the key.
            int count = MediaCodecList.getCodecCount();
            for (int i = 0; i < count; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                String name = info.getName();
                if (null != name && name.toLowerCase(Locale.US).contains(key)) {
                    result = true;
                    break;
                }
            }

            mCodecNameList.put(key, result);
        } else {
            Boolean value = mCodecNameList.get(key);
            if (value != null) {
                result = value.booleanValue();
            }
        }

        return result;
    }


    /**
     * Standard ELF e_machine values compared against the libc header: 3 for x86, 8 for MIPS, 40
     * for ARM and 183 for AArch64.
     */
    private static final int EM_386 = 3;
    private static final int EM_MIPS = 8;
    private static final int EM_ARM = 40;
    private static final int EM_AARCH64 = 183;

}
