/*
 * Holds integer ids for loaders, some as single ids and some as begin/end pairs in which END is
 * derived from BEGIN plus a small offset. Each feature sits in its own numeric block, such as
 * 100–107, 200–202, 2001–2101, 2501–2503, 3001–3003, 4001–4003 and 5001–5003. The fields are not
 * listed in numeric order.
 */
package tv.danmaku.bili.app;

public class AppLoaderId {
    public static final int CATEGORY_INDEX_LOADER_ID = 1;
    public static final int CATEGORY_VIDEO_LIST_LOADER_ID = 100;
    /**
     * The end id is derived: 100 + 7 = 107.
     */
    public static final int CATEGORY_VIDEO_LIST_LOADER_ID_END = CATEGORY_VIDEO_LIST_LOADER_ID + 7;
    public static final int CATEGORY_THUMB_LOADER_ID_BEGIN = 200;
    /**
     * The derived end here is 200 + 2 = 202, and the banner image end below is 400 + 2 = 402.
     */
    public static final int CATEGORY_THUMB_LOADER_ID_END = CATEGORY_THUMB_LOADER_ID_BEGIN + 2;
    public static final int CATEGORY_BANNER_LIST_LOADER_ID = 300;
    public static final int CATEGORY_BANNER_IMAGE_LOADER_ID_BEGIN = 400;
    public static final int CATEGORY_BANNER_IMAGE_LOADER_ID_END = CATEGORY_BANNER_IMAGE_LOADER_ID_BEGIN + 2;
    public static final int TIMELINE_LIST_LOADER_ID = 1001;

    public static final int CATEGORY_VIDEO_LIST_FRAGMENT_LOADER_ID_BEGIN = 1000000;
    /**
     * This block is far wider, 1000000 to 1999999, and its bounds are written out rather than
     * derived.
     */
    public static final int CATEGORY_VIDEO_LIST_FRAGMENT_LOADER_ID_END = 1999999;
    public static final int CAGEGORY_VIDEO_LIST_FRAGMENT_RESERVED_IDS = 100;
    public static final int BANGUMI_PROMO_LIST_LOADER_ID = 2001;
    public static final int BANGUMI_IMAGE_LOADER_ID_BEGIN = 2100;
    /**
     * Each pair from here down spans two ids, with END equal to BEGIN + 1: 2100–2101 here, then
     * 2502–2503, 4002–4003, 3002–3003 and 5002–5003.
     */
    public static final int BANGUMI_IMAGE_LOADER_ID_END = BANGUMI_IMAGE_LOADER_ID_BEGIN + 1;

    public static final int GAME_PROMO_LIST_LOADER_ID = 2501;
    public static final int GAME_IMAGE_LOADER_ID_BEGIN = 2502;
    public static final int GAME_IMAGE_LOADER_ID_END = GAME_IMAGE_LOADER_ID_BEGIN + 1;

    public static final int VIDEO_PAGE_LIST_LOADER_ID = 4001;
    public static final int VIDEO_PAGE_LIST_THUMB_LOADER_ID_BEGIN = 4002;
    public static final int VIDEO_PAGE_LIST_THUMB_LOADER_ID_END = VIDEO_PAGE_LIST_THUMB_LOADER_ID_BEGIN + 1;

    public static final int FEEDBACK_LIST_LOADER_ID = 3001;
    public static final int FEEDBACK_LIST_AVATAR_LOADER_ID_BEGIN = 3002;
    public static final int FEEDBACK_LIST_AVATAR_LOADER_ID_END = FEEDBACK_LIST_AVATAR_LOADER_ID_BEGIN + 1;

    public static final int MEMBERSHIP_LOADER_ID = 5001;
    public static final int MEMBERSHIP_AVATAR_LOADER_ID_BEGIN = 5002;
    public static final int MEMBERSHIP_AVATAR_LOADER_ID_END = MEMBERSHIP_AVATAR_LOADER_ID_BEGIN + 1;
}
