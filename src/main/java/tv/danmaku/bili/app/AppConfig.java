/*
 * Holds the app's build-time switches and tunable values: debug and feature flags, signing
 * strings, promo path formats, URI scheme names, HTTP user-agent strings, cache lifetimes in
 * milliseconds, loader ids, directory names and download limits. Every field is static final, and
 * the class has no methods. Most fields are compile-time constants, which Java copies into each
 * class that reads them, so a change takes effect only once those classes are recompiled.
 * SYSTEM_HTTP_UA is different: it is computed once, in the static block, when the class
 * initializes.
 */
package tv.danmaku.bili.app;

import tv.danmaku.pragma.Pragma;

public final class AppConfig {

    // -------------------------------------------------
    // debug
    // -------------------------------------------------
    public static final boolean DEBUG                                                 = false;
    /**
     * Both switches are false compile-time constants, so a branch guarded by either is still
     * compiled but may be left out of the bytecode, as Java allows for constant conditions.
     */
    public static final boolean STRICT_MODE                                           = false;

    // -------------------------------------------------
    // APK signing
    // -------------------------------------------------
    public static final String  sDebugApkSign                                         = "308201e53082014ea00302010202044ef48ac7300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131313232333134303535395a170d3431313231353134303535395a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100ab9569c4af9202ad59e48d2d53de792a5585287107e06355faa0546428b7ab9ad1a8954ab55a7ef4f4323cd455164a2eb1206d7ffe416030ec882531e457de4afeef5b511beb090032b2abaea82ef6dcf75ec363588a7002d69264e501c48d208d5180cfdbf3427830bfb9c7acaa166d6e346a2727ac7b25510474a50de7e86b0203010001300d06092a864886f70d0101050500038181003f387db48c878f86e6f1930eada8b630713a39b736b378496747f4b0020a4cc0a2f42bc54f4263c54633cc7822a53271dc9c974f4c884c3e2e98b8a0b77b23fc0462c4a996a91e783338639c76889e505e70df3189fb9eab8150d1c737de77a75ca28f73b52792b56d6f62998822ad09f67d8406c62a4916f55e8a5d839e066c";
    /**
     * Each signing value is one unbroken hexadecimal string that is opaque here, so keep it exact,
     * because a change of any character makes it a different value.
     */
    public static final String  sReleaseApkSign                                       = "30820257308201c0a00302010202044f3bb0ec300d06092a864886f70d0101050500306f310b300906035504061302434e31123010060355040813094775616e67646f6e67310f300d060355040713065a687568616931133011060355040a130a64616e6d616b752e747631133011060355040b130a64616e6d616b752e74763111300f06035504031308426263616c6c656e3020170d3132303231353133313934305a180f32303636313131383133313934305a306f310b300906035504061302434e31123010060355040813094775616e67646f6e67310f300d060355040713065a687568616931133011060355040a130a64616e6d616b752e747631133011060355040b130a64616e6d616b752e74763111300f06035504031308426263616c6c656e30819f300d06092a864886f70d010101050003818d0030818902818100bfc97a0b763abe924af0bc06a77cfcd42c0352218bdf94c3069ee0046d739acc80f29a63576943d310bdc99fdf92b318b2beb82aa6ed7c1da2b8309b736a3d5a8d453704c5ddb422fcdcf3945b7eec15684e8986ca5be2bced562afeeb64f9922996b5ed58a0783f72e5d6c50db1fb31426ad1f64a555a48543143601f6c1c110203010001300d06092a864886f70d01010505000381810000b766d67b330ebd8d94a67041fc4cdc63337eaae55f6bb27b4afa8f769d6d7020aa12a1044c37849f26e9aaaaba2ee13e1a01c44332428d79832213e18238940ccb95a786fa4c8602e499a8e0068e2d4c8427373a9e0d4b78dbd1f1a5ca410698ccf98ad874684a6fec54778973bc914f44aa7b0e63ede9ce52c0ce99b6207f";

    //-------------------------------------------------
    // qos
    //-------------------------------------------------
    public static final boolean ENABLE_LUA_RESOLVER                                   = true;
    /**
     * Of this group's switches only ENABLE_LUA_RESOLVER is on, and each of them is a separate
     * constant, so turning one on leaves the others as they are.
     */
    public static final boolean ENABLE_LIVE_FORCE                                     = false;
    public static final boolean DISABLE_DANMAKU_LOAD                                  = false;
    public static final boolean ENABLE_LETV_FORCE_FEED                                = false;
    public static final boolean ENABLE_LETV_FORCE_RESOLVE                             = false;
    public static final boolean ENABLE_LETV_FEED_TOAST                                = false;

    //-------------------------------------------------
    // extra feature
    //-------------------------------------------------
    public static final boolean ENABLE_UMENG_PUSH_DEBUG                               = false;
    public static final boolean ENABLE_VIEW_SERVER                                    = false;
    /**
     * Like the other flags here, these are fixed when the app is compiled and cannot be flipped
     * while it runs.
     */
    public static final boolean BILI_PREFER_VID                                       = false;

    //-------------------------------------------------
    // views
    //-------------------------------------------------
    // bangumi
    public static final boolean MEMBER_PANEL_HIDE                                     = false;
    /**
     * Of this bangumi group's five switches, only TIMELINE_PREFER_SERVER_DATE is true.
     */
    public static final boolean PROMO_HIDE                                            = false;
    public static final boolean PROMO_USE_DEBUG_URL                                   = false;
    public static final boolean PROMO_BYPASS_CACHE                                    = false;
    public static final boolean TIMELINE_PREFER_SERVER_DATE                           = true;
    /* promo */
    public static final String PATH_PROMO_VER_CONFIG_DEBUG_FMT1 =  "promo/android6/ver.android6.%s.ver";
    /**
     * Each promo format holds exactly one %s, so String.format needs one argument: formatting the
     * release pattern with "x" gives "promo/android3/ver.android3.x.ver", and the debug pattern
     * gives "promo/android6/ver.android6.x.ver". Neither starts with a slash, so both are relative
     * paths.
     */
    public static final String PATH_PROMO_VER_CONFIG_RELEASE_FMT1  = "promo/android3/ver.android3.%s.ver";

    //-------------------------------------------------
    // communication
    //-------------------------------------------------
    public static final String HOST_ABILISEARCH                                       = "bilibili.tv";
    /**
     * The scheme names are stored bare, without a colon or slashes, and the host above is a host
     * name only, with no scheme or path.
     */
    public static final String SCHEME_ABILISEARCH                                     = "abilisearch";
    public static final String SCHEME_BILIBILI                                        = "bilibili";
    public static final String SCHEME_ABILIAV                                         = "abiliav";

    // UA
    public static final String  BILI_HTTP_UA_BILIAPI                                  = "Mozilla/5.0 BiliDroid/3.3.0 (dev@mail.example)";
    /**
     * The version number is written inside both agent strings, so a version change has to edit
     * each of them; this one is the agent above without its parenthesized suffix.
     */
    public static final String  BILI_HTTP_UA_BILIDROID                                = "Mozilla/5.0 BiliDroid/3.3.0";
    public static final String  BILI_HTTP_UA_FIREFOX                                  = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.7; rv:16.0) Gecko/20100101 Firefox/16.0";
    public static final String  BILI_HTTP_UA_CHROME                                   = Pragma.BILI_HTTP_UA_CHROME;
    public static final String  BILI_HTTP_UA_ITOUCH                                   = "AppleCoreMedia/1.0.0.9A405 (iPod; U; CPU OS 5_0_1 like Mac OS X; zh_cn)";
    /**
     * A blank final that gets its value only in the static block below, so unlike the literal
     * strings it is not a compile-time constant, and readers see the value chosen at run time.
     */
    public static final String  SYSTEM_HTTP_UA;

    static {
        // fall back to the built-in agent when the system provides none
        String agent = System.getProperty("http.agent");
        // System.getProperty returns null when http.agent is unset, and the property is read only
        // once, at class initialization, so a later change to it is not seen here.
        SYSTEM_HTTP_UA = agent != null ? agent : Pragma.SYSTEM_HTTP_UA;
    }

    // API
    public static final long    API_RETRY_DELAY                                       = 3000;

    // time units
    private static final long   SECOND                                                = 1000;
    /**
     * The units are milliseconds built up from SECOND: MINUTE is 60000, HOUR is 3600000 and DAY is
     * 86400000, and each product is computed in long arithmetic because SECOND is a long.
     */
    private static final long   MINUTE                                                = ( 60 * SECOND );
    private static final long   HOUR                                                  = ( 60 * MINUTE );
    private static final long   DAY                                                   = ( 24 * HOUR );

    // cache duration
    public static final long    CACHE_DUR__CATEGORY_LIST_INDEX                        = DAY;
    /**
     * The cache lifetimes use those millisecond units, so the category index keeps one day
     * (86400000) and the category meta data one hour (3600000).
     */
    public static final long    CACHE_DUR__CATEGORY_META_DATA                         = HOUR;
    /**
     * 30 * MINUTE is 1800000 ms, and 20 * MINUTE on the next lines is 1200000 ms.
     */
    public static final long    CACHE_DUR__SEARCH_LIST_API                            = 30 * MINUTE;
    public static final long    CACHE_DUR__VIDEO_LIST_API                             = 20 * MINUTE;
    public static final long    CACHE_DUR__VIDEO_PAGE_LIST                            = 20 * MINUTE;
    public static final long    CACHE_DUR__LIVE_LIST                                  = 2 * MINUTE;
    public static final long    CACHE_DUR__PROMO_LIST                                 = 2 * MINUTE;
    public static final long    CACHE_DUR__MDATA_VER                                  = 2 * MINUTE;
    public static final long    CACHE_DUR__TIMELINE_INDEX                             = 20 * MINUTE;
    /**
     * A duration of 1 is one millisecond, so this lifetime ends almost as soon as it starts; the
     * same holds for the other durations set to 1 below.
     */
    public static final long    CACHE_DUR__FAVORITE_LIST                              = 1;
    public static final long    CACHE_DUR__FEEDBACK_LIST_API                          = 5 * MINUTE;
    public static final long    CACHE_DUR__FEEDBACK_LIST_API_FIRST_PAGE               = 1;
    public static final long    CACHE_DUR__MEMBERSHIP_API                             = 1;
    public static final long    CACHE_DUR__TOPIC_SEASON_LIST                          = HOUR;
    public static final long    CACHE_DUR__TOPIC_EPISODE_LIST                         = 1 * MINUTE;
    public static final long    CACHE_DUR__TOPIC_END_EPISODE_LIST                     = DAY;
    /**
     * HOUR * 12 is 43200000 ms and HOUR * 3 is 10800000 ms, while the installer pair below uses 12
     * hours and one hour.
     */
    public static final long    CACHE_DUR__MDATA_UPGRADE                              = HOUR * 12;
    public static final long    CACHE_DUR__MDATA_UPGRADE_FAST                         = HOUR * 3;
    public static final long    CACHE_DUR__MDATA_UPGRADE_INSTALLER_FULL               = HOUR * 12; 
    public static final long    CACHE_DUR__MDATA_UPGRADE_INSTALLER_FAST               = HOUR;
    /**
     * The default lifetime is one hour, 3600000 ms.
     */
    public static final long    CACHE_DUR__DEFAULT                                    = HOUR;

    // assets
    public static final boolean DISABLE_ASSETS_PREINSTALL_IMAGES                      = false;

    // loader
    public static final int     LOADER_ID_BANNER_LOAD_INDEX_ID                        = 1000000;
    /**
     * The banner ids run upward from the index id: 1000000, then 1000001 and 1000002 for the image
     * begin and end.
     */
    public static final int     LOADER_ID_BANNER_LOAD_IMAGE_ID_BEGIN                  = 1000001;
    public static final int     LOADER_ID_BANNER_LOAD_IMAGE_ID_END                    = 1000002;

    // -------------------------------------------------
    // data dir
    // -------------------------------------------------
    public static final String  DIR_UPGRADE                                           = "upgrade";
    /**
     * Each directory name holds no path separator, so it is a single relative name.
     */
    public static final String  DIR_RECYCLE                                           = "recycle";

    // -------------------------------------------------
    // image loader
    // -------------------------------------------------
    public static final int     MIN_THUMB_LOADER_COUNT                                = 2;
    /**
     * The thumb loader count is bounded below by 2 and above by 3.
     */
    public static final int     MAX_THUMB_LOADER_COUNT                                = 3;

    // -------------------------------------------------
    // low storage limit
    // -------------------------------------------------
    public static final long    DOWNLOAD_REQUIRE_MIN_AVAILABLE_SPACE                  = 1024 * 1024 * 16;

    /**
     * The minimum free space above is 16777216 bytes (16 MiB), and this cap is 1073741824 bytes (1
     * GiB). Both products are computed in int arithmetic before being widened to long, which works
     * because 2^30 is below the int limit; one more factor of 2 would overflow before the
     * widening.
     */
    public static final long    DOWNLOAD_MAX_GUESSED_TOTAL_BYTES                      = 1024 * 1024 * 1024;
    /**
     * The minimum notify period is 1000 ms, one second.
     */
    public static final long    DOWNLOAD_NOTIFY_MIN_PERIOD_MILLI                      = 1000;

    // service
    public static final int     DOWNLOAD_SERVICE_MAX_IDLE_TIME_MILLI                  = 60 * 1000;
    /**
     * The idle limit above is an int, 60000 ms, unlike the long fields in this group, and
     * DOWNLOAD_SERVICE_IN_PROCESS is off.
     */
    public static final boolean DOWNLOAD_SERVICE_IN_PROCESS                           = false;

}
