/*
 * Translates video type names into numeric type IDs. Each VT_ constant is paired in sVTypeMap with
 * its own name minus the VT_ prefix. Both getters look the text up there and return the ID, one as
 * an int and the other as a decimal string. When there is no match they return the caller's
 * default. Lookups ignore case.
 */
package tv.danmaku.bili.feed.letv;

import java.util.TreeMap;

public class LetvApi {

    /**
     * These action names are plain lowercase strings; LetvFeedAcBuilder sends whatever ac string
     * it is given unchanged as the ac query parameter.
     */
    public static final String AC_INIT = "init";
    public static final String AC_GSLB = "gslb";
    public static final String AC_PLAY = "play";
    public static final String AC_TIME = "time";
    public static final String AC_END = "end";
    public static final String AC_CLOAD = "cload";

    /**
     * The IDs are not contiguous. For example, nothing uses 5 to 7, 14, 15 or 36 to 43, so treat
     * them as individual codes and never as a dense range or array index.
     */
    public static final int VT_FLV_350 = 1;
    public static final int VT_3GP_320_240 = 2;
    public static final int VT_FLV_ENP = 3;
    public static final int VT_CHINAFILM_350 = 4;
    public static final int VT_FLV_VIP = 8;
    public static final int VT_MP4 = 9;
    public static final int VT_FLV_LIVE = 10;
    public static final int VT_UNION_LOW = 11;
    public static final int VT_UNION_HIGH = 12;
    public static final int VT_MP4_800 = 13;
    public static final int VT_FLV_1000 = 16;
    public static final int VT_FLV_1300 = 17;
    public static final int VT_FLV_720P = 18;
    public static final int VT_MP4_1080P = 19;
    public static final int VT_FLV_1080P6M = 20;
    public static final int VT_MP4_350 = 21;
    public static final int VT_MP4_1300 = 22;
    public static final int VT_MP4_800_DB = 23;
    public static final int VT_MP4_1300_DB = 24;
    public static final int VT_MP4_720P_DB = 25;
    public static final int VT_MP4_1080P6M_DB = 26;
    public static final int VT_FLV_YUANHUA = 27;
    public static final int VT_MP4_YUANHUA = 28;
    public static final int VT_FLV_720P_3D = 29;
    public static final int VT_MP4_720P_3D = 30;
    public static final int VT_FLV_1080P6M_3D = 31;
    public static final int VT_MP4_1080P6M_3D = 32;
    public static final int VT_FLV_1080P_3D = 33;
    public static final int VT_MP4_1080P_3D = 34;
    public static final int VT_FLV_1080P3M = 35;
    public static final int VT_FLV_4K = 44;
    public static final int VT_H265_800 = 45;
    public static final int VT_H265_1300 = 46;
    public static final int VT_H265_720P = 47;
    public static final int VT_H265_1080P = 48;

    /**
     * The map is filled once in the static initializer and only read afterwards, so all callers
     * share it. The case-insensitive comparator makes keys such as mp4 and MP4 land on the same
     * entry.
     */
    private static final TreeMap<String, Integer> sVTypeMap;
    static {
        // Double-brace initialization: an anonymous TreeMap subclass fills itself in its instance
        // initializer. When adding a type, add both the constant and its put line here.
        sVTypeMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER) {

            // TreeMap is Serializable, so the anonymous subclass declares its own serial id.
            private static final long serialVersionUID = -355676777648340718L;

            {
                put("FLV_350", VT_FLV_350);
                put("3GP_320_240", VT_3GP_320_240);
                put("FLV_ENP", VT_FLV_ENP);
                put("CHINAFILM_350", VT_CHINAFILM_350);
                put("FLV_VIP", VT_FLV_VIP);
                put("MP4", VT_MP4);
                put("FLV_LIVE", VT_FLV_LIVE);
                put("UNION_LOW", VT_UNION_LOW);
                put("UNION_HIGH", VT_UNION_HIGH);
                put("MP4_800", VT_MP4_800);
                put("FLV_1000", VT_FLV_1000);
                put("FLV_1300", VT_FLV_1300);
                put("FLV_720P", VT_FLV_720P);
                put("MP4_1080P", VT_MP4_1080P);
                put("FLV_1080P6M", VT_FLV_1080P6M);
                put("MP4_350", VT_MP4_350);
                put("MP4_1300", VT_MP4_1300);
                put("MP4_800_DB", VT_MP4_800_DB);
                put("MP4_1300_DB", VT_MP4_1300_DB);
                put("MP4_720P_DB", VT_MP4_720P_DB);
                put("MP4_1080P6M_DB", VT_MP4_1080P6M_DB);
                put("FLV_YUANHUA", VT_FLV_YUANHUA);
                put("MP4_YUANHUA", VT_MP4_YUANHUA);
                put("FLV_720P_3D", VT_FLV_720P_3D);
                put("MP4_720P_3D", VT_MP4_720P_3D);
                put("FLV_1080P6M_3D", VT_FLV_1080P6M_3D);
                put("MP4_1080P6M_3D", VT_MP4_1080P6M_3D);
                put("FLV_1080P_3D", VT_FLV_1080P_3D);
                put("MP4_1080P_3D", VT_MP4_1080P_3D);
                put("FLV_1080P3M", VT_FLV_1080P3M);
                put("FLV_4K", VT_FLV_4K);
                put("H265_800", VT_H265_800);
                put("H265_1300", VT_H265_1300);
                put("H265_720P", VT_H265_720P);
                put("H265_1080P", VT_H265_1080P);
            }
        };
    }

    /**
     * get vtype ID with specified distribution name. <br/>
     * 
     * <br/>
     * If specified distribution is not supported, return <b>defaultValue</b>. <br/>
     * 
     * 
     * @see tv.danmaku.bili.feed.letv.LetvApi#VT_*
     * 
     * @param VTypeText
     *            vtype text. e.g. MP4, FLV_1300
     * @param defaultValue
     *            default value
     * @return vtype ID
     */
    public static int getVTypeID(String VTypeText, int defaultValue) {
        // Worked example: "flv_1300" matches the FLV_1300 key case-insensitively and returns 17,
        // while an unlisted name such as "AVI" returns defaultValue. A null text is not mapped to
        // defaultValue, because the comparator throws NullPointerException on it.
        Integer value = sVTypeMap.get(VTypeText);
        return value != null ? value : defaultValue;
    }

    /**
     * get vtype ID with specified distribution name. <br/>
     * 
     * <br/>
     * If specified distribution is not supported, return <b>defaultValue</b>. <br/>
     * 
     * 
     * @see tv.danmaku.bili.feed.letv.LetvApi#VT_*
     * 
     * @param VTypeText
     *            vtype text. e.g. MP4, FLV_1300
     * @param defaultValue
     *            default value
     * @return vtype ID
     */
    public static String getVTypeIDAsString(String VTypeText, String defaultValue) {
        Integer value = sVTypeMap.get(VTypeText);
        // Same lookup as getVTypeID, but the result is given as text. For example, "mp4" gives
        // "9". LetvFeedAcBuilder passes DEFAULT_VALUE as the default, so an unknown type is
        // reported as "-".
        return value != null ? String.valueOf(value) : defaultValue;
    }
}
