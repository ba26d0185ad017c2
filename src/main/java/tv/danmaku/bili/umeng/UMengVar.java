/*
 * Reads Umeng online configuration parameters by key and turns each raw string into a typed
 * setting with a fixed fallback. Every getter calls MobclickAgent.getConfigParams on each call, so
 * results follow whatever config the agent holds at that moment. Empty values map to a default
 * rather than an error, and numbers that fail to parse are logged and then dropped or replaced by
 * the default. dumpVars logs a chosen subset of keys for debugging and is gated by a compile-time
 * flag.
 */
package tv.danmaku.bili.umeng;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Locale;

import tv.danmaku.android.util.DebugLog;

public class UMengVar {

    public static void dumpVars(Context context) {
        // ENABLE_VERBOSE is a constant false, so as written this returns before logging anything.
        if (!ENABLE_VERBOSE)
            return;

        dumpVar(context, VAR_LOGIN_METHOD);
        dumpVar(context, VAR_BLACK_LIST_AID);
        dumpVar(context, VAR_BLACK_LIST_KEYWORD);
        dumpVar(context, VAR_NEW_YEAR_RESOLVE_METHOD_AVID);
        dumpVar(context, VAR_NEW_YEAR_RESOLVE_METHOD_IMAGE);

        dumpVar(context, VAR_API_FORCE_CHECK_AREA);
        dumpVar(context, VAR_API_AQIYI_HQ);
        dumpVar(context, VAR_LETV_FEED);
        dumpVar(context, VAR_DISABLE_LIVE_AT_HOME);
        dumpVar(context, VAR_TRAFFIC_STATS_UPLOAD);
        dumpVar(context, VAR_TEST_API_DATA);
    }

    private static void dumpVar(Context context, String var) {
        DebugLog.ifmt(TAG, " = %s = %s", var,
                MobclickAgent.getConfigParams(context, var));
    }

    public enum LoginMethod {
        Auto, Api, Web
    }

    /**
     * Matching is case-insensitive against "web" and "api". An empty value or any other text,
     * including "auto", yields Auto.
     */
    public static LoginMethod getVar_LoginMethod(Context context) {
        String var = MobclickAgent.getConfigParams(context, VAR_LOGIN_METHOD);
        if (TextUtils.isEmpty(var))
            return LoginMethod.Auto;
        if (var.equalsIgnoreCase(VAR_LOGIN_METHOD_WEB))
            return LoginMethod.Web;
        if (var.equalsIgnoreCase(VAR_LOGIN_METHOD_API))
            return LoginMethod.Api;
        return LoginMethod.Auto;
    }

    public static ArrayList<Integer> getVar_BlackListAid(Context context) {
        ArrayList<Integer> result = new ArrayList<>();

        String var = MobclickAgent
                .getConfigParams(context, VAR_BLACK_LIST_AID);
        if (TextUtils.isEmpty(var))
            return result;

        // Each comma-separated piece is parsed as-is with no trimming, so "1, 2,x" yields [1]: "
        // 2" and "x" both throw and are skipped after logging. Duplicates are kept.
        String[] avidArray = var.split(",");
        for (String avid : avidArray) {
            try {
                Integer avidInteger = Integer.valueOf(avid);
                result.add(avidInteger);
            } catch (NumberFormatException e) {
                DebugLog.printStackTrace(e);
            }
        }

        return result;
    }

    public static ArrayList<String> getVar_BlackListKeyword(Context context) {
        ArrayList<String> result = new ArrayList<>();

        String var = MobclickAgent.getConfigParams(context,
                VAR_BLACK_LIST_KEYWORD);
        if (TextUtils.isEmpty(var))
            return result;

        String[] kwdArray = var.split(",");
        for (String keyword : kwdArray) {
            keyword.trim();
            if (TextUtils.isEmpty(keyword))
                continue;

            // Pieces are trimmed, those of two characters or fewer are dropped, and the rest are
            // lowercased with Locale.US. For example, " AbC ,hi,Hello" yields ["abc", "hello"].
            keyword = keyword.trim();
            if (keyword.length() <= 2)
                continue;

            keyword = keyword.toLowerCase(Locale.US);
            result.add(keyword);
        }

        return result;
    }

    public static int getVar_AutoupMaxVerCode(Context context) {
        // -1 means the key is unset or not an integer.
        int result = -1;

        String var = MobclickAgent.getConfigParams(context,
                VAR_AUTOUP_MAX_VER_CODE);
        if (TextUtils.isEmpty(var))
            return result;

        try {
            result = Integer.valueOf(var);
        } catch (NumberFormatException e) {
            DebugLog.printStackTrace(e);
        }
        return result;
    }

    public enum QQResolveMethod {
        Auto, Svr, Cli
    }

    /**
     * Follows the same rule as the login method: "svr" or "cli" in any case, otherwise Auto.
     */
    public static QQResolveMethod getVar_QQResolveMethod(Context context) {
        String var = MobclickAgent.getConfigParams(context,
                VAR_QQ_RESOLVE_METHOD);
        if (TextUtils.isEmpty(var))
            return QQResolveMethod.Auto;
        if (var.equalsIgnoreCase(VAR_QQ_RESOLVE_METHOD_SVR))
            return QQResolveMethod.Svr;
        if (var.equalsIgnoreCase(VAR_QQ_RESOLVE_METHOD_CLI))
            return QQResolveMethod.Cli;
        return QQResolveMethod.Auto;
    }

    public static boolean getVar_DisableLiveAtHome(Context context) {
        String var = MobclickAgent.getConfigParams(context,
                VAR_DISABLE_LIVE_AT_HOME);
        // Defaults to true when unset. Only the exact string "1" also gives true, so "0", "true"
        // or " 1" all give false.
        return TextUtils.isEmpty(var) || "1".equals(var);
    }

    public static boolean getVar_LetvFeed(Context context) {
        String var = MobclickAgent.getConfigParams(context,
                VAR_LETV_FEED);
        // Opt-in: false when unset, and true for any non-empty value other than exactly "0".
        return !TextUtils.isEmpty(var) && !var.equals("0");
    }

    public static int getVar_New_Year_Avid(Context context) {
        // -1 when the key is unset or cannot be parsed.
        int result = -1;

        String var = MobclickAgent.getConfigParams(context,
                VAR_NEW_YEAR_RESOLVE_METHOD_AVID);
        if (TextUtils.isEmpty(var))
            return result;

        try {
            result = Integer.valueOf(var);
        } catch (NumberFormatException e) {
            DebugLog.printStackTrace(e);
        }
        return result;
    }

    public static String getVar_NewYearPic(Context context) {
        String var = MobclickAgent.getConfigParams(context,
                VAR_NEW_YEAR_RESOLVE_METHOD_IMAGE);
        // Returned unparsed, with no default applied.
        return var;
    }

    public static boolean getVar_ApiForceCheckArea(Context context,
            boolean defaultValue) {
        String var = MobclickAgent.getConfigParams(context,
                VAR_API_FORCE_CHECK_AREA);
        // The caller's default applies only when the parameter is empty. Once it is set, "0" turns
        // the check off and any other text, such as "no", turns it on.
        if (!TextUtils.isEmpty(var)) {
            if (var.equals("0"))
                defaultValue = false;
            else
                defaultValue = true;
        }
        return defaultValue;
    }

    public static boolean getVar_ApiIQiyiHQ(Context context) {
        String var = MobclickAgent.getConfigParams(context,
                VAR_API_AQIYI_HQ);
        // Same opt-in rule as getVar_LetvFeed: only a non-empty value other than "0" enables it.
        return !TextUtils.isEmpty(var) && !var.equals("0");
    }
    
    public static int getVar_TrafficStatsUpload(Context context) {
        // 0 when unset or unparseable. The value is not range-checked, so negative numbers pass
        // through.
        int result = 0;
        String var = MobclickAgent.getConfigParams(context,
                VAR_TRAFFIC_STATS_UPLOAD);
        if (!TextUtils.isEmpty(var)) {
            try {
                result = Integer.valueOf(var);
            } catch (NumberFormatException e) {
                DebugLog.printStackTrace(e);
            }
        }
        return result;
    }

    public static String getVar_TestApiData(Context context) {
        String var = MobclickAgent.getConfigParams(context,
                VAR_TEST_API_DATA);
        return var;
    }

    private static final String TAG = "UMengVar";
    private static final boolean ENABLE_VERBOSE = false;

    /**
     * Online-config parameter names looked up through MobclickAgent.getConfigParams.
     */
    public static final String VAR_LOGIN_METHOD = "login_method";
    public static final String VAR_BLACK_LIST_AID = "bl_aid";
    public static final String VAR_BLACK_LIST_KEYWORD = "bl_kw";
    public static final String VAR_AUTOUP_MAX_VER_CODE = "a_autoup_max_ver_code";
    public static final String VAR_QQ_RESOLVE_METHOD = "qq_resolve_method";
    public static final String VAR_NEW_YEAR_RESOLVE_METHOD_AVID = "new_year_avid";
    public static final String VAR_NEW_YEAR_RESOLVE_METHOD_IMAGE = "new_year_topic_image";

    public static final String VAR_API_FORCE_CHECK_AREA = "api_force_check_area";
    public static final String VAR_API_AQIYI_HQ = "api_iqiyi_hq";
    public static final String VAR_LETV_FEED = "letv_feed";
    public static final String VAR_DISABLE_LIVE_AT_HOME = "disable_live_at_home";
    public static final String VAR_TRAFFIC_STATS_UPLOAD = "traffic_stats_upload";
    public static final String VAR_TEST_API_DATA = "test_api_data";

    /**
     * Values matched case-insensitively by the enum getters above.
     */
    public static final String VAR_LOGIN_METHOD_WEB = "web";
    public static final String VAR_LOGIN_METHOD_API = "api";
    public static final String VAR_LOGIN_METHOD_AUTO = "auto";

    public static final String VAR_QQ_RESOLVE_METHOD_SVR = "svr";
    public static final String VAR_QQ_RESOLVE_METHOD_CLI = "cli";

}
