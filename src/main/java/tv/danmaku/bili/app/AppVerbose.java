/*
 * Holds per-component verbose switches, one boolean per component name, plus the master
 * ENABLE_VERBOSE. Every field is a public static final boolean set to false, which makes it a
 * compile-time constant: Java copies the value into each class that reads it, and a branch on a
 * false constant may be left out of the bytecode. Turning a switch on therefore means editing it
 * here and recompiling every class that reads it. None of them can be changed while the app runs.
 */
package tv.danmaku.bili.app;

/*
 * use this as static configuration control
 */
public class AppVerbose {
    // -------------------------------------------------
    // debug control
    // -------------------------------------------------
    public static final boolean ENABLE_VERBOSE                   = false;
    // common
    public static final boolean UMengVar                         = false;
    /**
     * Nothing in this class ties these switches to ENABLE_VERBOSE above, so any link between the
     * master flag and a per-component flag is made where they are read.
     */
    public static final boolean BiliResolveApi                   = false;
    public static final boolean IQiyiResolveApi                  = false;
    public static final boolean MembershipLoaderFragment         = false;
    public static final boolean MembershipApiLoader              = false;
    public static final boolean MembershipLoaderLauncher         = false;
    /**
     * The client and the redirect handler have separate switches, so either can be turned on
     * without the other.
     */
    public static final boolean EasyHttpClient                   = false;
    public static final boolean EasyRedirectHandler              = false;
    public static final boolean BiliMembershipParser             = false;
    public static final boolean BiliMembershipApi                = false;
    // video
    public static final boolean DanmakuSocketParser              = false;
    /**
     * The group headings are plain comments with no effect on the code, and this video group, for
     * instance, also holds the account, image cache and bitmap switches.
     */
    public static final boolean DanmakuSocketClient              = false;
    public static final boolean AccountLoaderLauncher            = false;
    public static final boolean ImageLruCache                    = false;
    public static final boolean BitmapFactoryHelper              = false;
    /* category */
    public static final boolean CategoryListFragment             = false;
    /**
     * Each category switch is separate, so turning one on leaves the other three false.
     */
    public static final boolean CategoryListLoaderFragment       = false;
    public static final boolean CategoryListIndexApiLoader       = false;
    public static final boolean CategoryListIndexLoaderLauncher  = false;
    /* list */
    public static final boolean VideoListLoaderLauncher          = false;
    /**
     * Field names are matched exactly at compile time, so renaming or removing one here breaks
     * every reference to it until the readers are updated.
     */
    public static final boolean CategoryVideoListFragment         = false;
    public static final boolean CategoryTabVideoListLoaderLauncher  = false;
    public static final boolean CategoryListThumbLoaderLauncher  = false;
    /* author */
    public static final boolean AuthorVideoListFragment          = false;
    public static final boolean AuthorVideoListApiLoader         = false;
    public static final boolean AuthorVideoListLoaderLauncher    = false;
    /* search */
    public static final boolean BiliSearchApi                    = false;
    /**
     * The two search API switches are separate from the four search list switches that follow.
     */
    public static final boolean BiliSearchSuggestApi             = false;
    public static final boolean SearchListFragment               = false;
    public static final boolean SearchListApiLoader              = false;
    public static final boolean SearchListLoaderLauncher         = false;
    public static final boolean SearchListActivity               = false;
    /* video page list */
    public static final boolean VideoPageListFragment            = false;
    public static final boolean VideoPageListApiLoader           = false;
    public static final boolean VideoPageListLoaderLauncher      = false;
    public static final boolean VideoPageListThumbLoaderLauncher = false;
    /* history list */
    public static final boolean VideoHistoryDBLoader             = false;
    public static final boolean VideoHistoryLoaderLauncher       = false;
    public static final boolean VideoHistoryFragment             = false;
    /* ann list */
    public static final boolean PromoListFragment                = false;
    public static final boolean PromoListApiLoader               = false;
    public static final boolean PromoListLoaderLauncher          = false;
    public static final boolean PromoListLoaderFragment          = false;
    public static final boolean PromoImageLoader                 = false;
    /* video segment list */
    public static final boolean VideoSegmentListFragment         = false;
    public static final boolean VideoSegmentListLoaderLauncher   = false;
    /**
     * From here down to the last stream factory switch, fifteen download switches sit under the
     * segment list heading, which does not group them in code.
     */
    public static final boolean DownloadContext                  = false;
    public static final boolean VideoDownloadService             = false;
    public static final boolean VideoDownloadManager             = false;
    public static final boolean VideoDownloadEntryUIState        = false;
    public static final boolean VideoDownloadTask                = false;
    public static final boolean VideoDownloader                  = false;
    public static final boolean VideoDownloadClientHandler       = false;
    public static final boolean VideoDownloadPreparer             = false;
    /**
     * The three handler switches and the three stream factory switches below are separate from the
     * downloader switches above, so each layer can be turned on alone.
     */
    public static final boolean SinaFlvHandler                   = false;
    public static final boolean SimpleFlvHandler                 = false;
    public static final boolean SinaMp4Handler                   = false;
    public static final boolean SegmentDownloader                = false;
    public static final boolean HttpDownloadInputStreamFactory   = false;
    public static final boolean SinaFlvDownloadInputStreamFactory   = false;
    public static final boolean SinaMp4DownloadInputStreamFactory   = false;
    /* favorite list */
    public static final boolean FavoriteListApiLoader            = false;
    public static final boolean FavoriteListLoaderLauncher       = false;
    public static final boolean FavoriteListFragment             = false;
    /* feedback list */
    public static final boolean FeedbackListFragment             = false;
    public static final boolean FeedbackListApiLoader            = false;
    public static final boolean FeedbackListLoaderLauncher       = false;
    public static final boolean FeedbackEditFragment             = false;
    /* topic season list */
    public static final boolean TopicSeasonListApiLoader         = false;
    public static final boolean TopicSeasonListLoaderLauncher    = false;
    /* episode list */
    public static final boolean EpisodeListFragment              = false;
    public static final boolean EpisodeListApiLoader             = false;
    public static final boolean EpisodeListLoaderLauncher        = false;
    /**
     * The multi-loader launcher has its own switch, separate from the single launcher above.
     */
    public static final boolean EpisodeListMultiLoaderLauncher   = false;
    /* timeline list */
    public static final boolean BiliTimelineBangumiListResolver  = false;
    public static final boolean TimelineListFragment             = false;
    public static final boolean TimelineListApiLoader            = false;
    public static final boolean TimelineListLoaderFragment       = false;
    /* follow user */
    public static final boolean BiliFriendApi                    = false;
    public static final boolean FollowListLoaderLauncher         = false;
    public static final boolean FollowListApiLoader              = false;
    /**
     * These two image loader switches are listed under the follow user heading but stand apart
     * from the follow list switches.
     */
    public static final boolean HttpImageLoaderLauncher          = false;
    public static final boolean HttpImageLoader                  = false;

    // video list
    public static final boolean VideoListApiLoader               = false;
    // hot video list
    public static final boolean HotVideoListLoaderLauncher       = false;
    public static final boolean HotVideoListLoaderFragment       = false;
    // rank list
    public static final boolean RankListLoaderLauncher           = false;
    public static final boolean RankListApiLoader                = false;
    // wordsblacklist
    public static final boolean WordsBlockListLoaderLauncher     = false;
    public static final boolean WordsBlockListFragment           = false;
    public static final boolean WordsBlockListFileLoader         = false;
    // promo
    public static final boolean BiliPromoVerIndexResolver        = false;
    /**
     * These promo resolver and image cache switches are separate from the PromoList switches in
     * the ann list group, so each set is toggled on its own.
     */
    public static final boolean BiliPromoListResolver            = false;
    public static final boolean BannerImageFileCache             = false;
    public static final boolean BangumiImageFileCache            = false;

    // misc
    public static final boolean VolumeController                 = false;
    /**
     * Setting one of these by reflection at run time would not reach readers, because they already
     * hold the value inlined at compile time.
     */
    public static final boolean BrightnessController             = false;
    public static final boolean AbsoluteCommentView              = false;
    public static final boolean OrientationHelper                = false;
    public static final boolean DBOpenHelper                     = false;
    // result parser
    public static final boolean BiliDataResolver                 = false;
    /**
     * The result parser heading covers the resolver and API switches from here to the end of the
     * class.
     */
    public static final boolean BiliCategoryListResolver         = false;

    public static final boolean BiliVideoDataListResolver      = false;
    public static final boolean BiliVideoPageDataListResolver  = false;
    public static final boolean BiliHistoryListResolver        = false;
    public static final boolean BiliFeedbackApi                = false;
    public static final boolean BiliFeedbackListResolver       = false;
    public static final boolean BiliStatResolver               = false;
    public static final boolean BiliUserInfoApi                = false;
    public static final boolean BiliAvidBlackList              = false;
    public static final boolean BiliKeywordBlackList           = false;
    public static final boolean BiliFavoriteApi                = false;
    /**
     * A new switch is added as another public static final boolean with a literal value; a
     * non-constant initializer would stop it being inlined and its branches being dropped.
     */
    public static final boolean BiliTopicSeasonListResolver    = false;

}
