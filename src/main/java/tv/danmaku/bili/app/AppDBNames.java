/*
 * Holds string names for storages, one constant per cache, account, token or history store. Code
 * refers to the field while the string value is the name itself, so editing a value rather than a
 * field makes the field name a different storage. Every value except Deprecated_VideoHistory
 * starts with the kvtdb_ prefix.
 */
package tv.danmaku.bili.app;

public class AppDBNames {
    public static final String VideoListApiCacheStorage = "kvtdb_video_list_api";
    public static final String VideoPageListApiCacheStorage = "kvtdb_video_page_list_api";
    public static final String CategoryListIndexApiCacheStorage = "kvtdb_category_index_api_v2";
    public static final String TimelineListApiCacheStorage = "kvtdb_timeline_list_api";
    public static final String FavoriteListApiCacheStorage = "kvtdb_favorite_list_api";
    /**
     * The field is spelled SearchListApiCacheStorge, and callers must use that exact spelling.
     */
    public static final String SearchListApiCacheStorge = "kvtdb_search_list_api";
    public static final String AuthorVideoListApiCacheStorage = "kvtdb_author_video_list_api";
    public static final String PromoListApiCacheStorage = "kvtdb_promo_list_api";
    public static final String SpListApiCacheStorage = "kvtdb_sp_list_api";
    public static final String FeedbackListApiCacheStorage = "kvtdb_feedback_list_db";
    public static final String MembershipApiCacheStorage = "kvtdb_membership_api";
    /**
     * This value and the category index name end in _v2, and the suffix is part of the name.
     */
    public static final String TopicSeasonListApiCacheStorage = "kvtdb_topic_season_list_api_v2";
    public static final String EpisodeListApiCacheStorage = "kvtdb_episode_list_db";
    public static final String BiliAuthStorage = "kvtdb_asck_api";
    public static final String BLAMyInfoStorage = "kvtdb_bla_myinfo";
    public static final String BLATokenStorage = "kvtdb_bla_token";
    public static final String AccountCacheStorage = "kvtdb_accounts";
    public static final String VideoHistoryDBStorage = "kvtdb_video_history_db";
    public static final String VideoPageHistoryDBStorage = "kvtdb_video_page_history_db";
    public static final String VideoPositionSaverStorage = "kvtdb_video_position_saver_db";
    
    public static final String Deprecated_VideoHistory          = "video_history";
    
}
