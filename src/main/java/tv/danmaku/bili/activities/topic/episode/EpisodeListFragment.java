/*
 * Shows a topic's episode list as a video list fragment, optionally with a topic header above it.
 * Its arguments come from one of two shapes: a topic and season as parcelables, or a plain spid
 * and season id. onActivityCreated turns either shape into mSpId and mSeasonId before the base
 * class starts. onCreateLoaderLauncher then picks the bangumi flag and builds the launcher that
 * fetches the list. The pager factories create fragments with these arguments for the main topic
 * pager and for the video-perspective pager.
 */
package tv.danmaku.bili.activities.topic.episode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.topic.TopicSeasonListHeaderViewHolder;
import tv.danmaku.bili.api.BiliTopicData;
import tv.danmaku.bili.api.BiliTopicSeason;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class EpisodeListFragment extends VideoListFragment {
    public static final String BUNDLE_TID = "tid";
    private static final String BUNDLE_LOADER_ID_BEGIN = "loader_id_begin";
    private static final String BUNDLE_LOADER_ID_END = "loader_id_end";
    private static final String BUNDLE_TOPIC_DATA = "topic_data";
    private static final String BUNDLE_SHOW_HEADER_VIEW = "show_header_view";
    private static final String BUNDLE_SEASON = "season";
    private static final String BUNDLE_SPID = "spid";
    private static final String BUNDLE_SEASON_ID = "season_id";

    /**
     * Only set when the arguments ask for a header view.
     */
    private TopicSeasonListHeaderViewHolder mHeaderViewHolder;

    /**
     * Reserved loader id range taken from the arguments and passed to setReservedLoaderIdRange.
     */
    private int mLoaderIdBegin;
    private int mLoaderIdEnd;
    private BiliTopicData mTopicData;
    private BiliTopicSeason mSeason;
    private int mSeasonId;
    private int mSpId;
    private EpisodeListLoaderLauncher mLoaderLauncher;

    private static final boolean ENABLE_VERBOSE = false;

    @Override
    public boolean getEnableVerbose() {
        return ENABLE_VERBOSE;
    }

    @Override
    protected VideoListItemVideo.ShowMode getItemShowMode() {
        return VideoListItemVideo.ShowMode.IN_SPECIAL;
    }

    @Override
    protected void onBuildListView(AbsListViewBuilder listViewBuilder) {
        super.onBuildListView(listViewBuilder);

        Bundle args = getArguments();
        Assure.checkNotNull(args);
        boolean show_header_view = args.getBoolean(BUNDLE_SHOW_HEADER_VIEW);
        if (show_header_view) {
            BiliTopicData topicData = args.getParcelable(BUNDLE_TOPIC_DATA);
            mHeaderViewHolder = TopicSeasonListHeaderViewHolder.inflateViewHolder(listViewBuilder.getLayoutInflater());
            mHeaderViewHolder.setTopic(topicData);
            listViewBuilder.setHeaderView(mHeaderViewHolder.getView());
        }
        listViewBuilder.useEmptyLoadingView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Assure.checkNotNull(args);
        mLoaderIdBegin = args.getInt(BUNDLE_LOADER_ID_BEGIN);
        mLoaderIdEnd = args.getInt(BUNDLE_LOADER_ID_END);
        mTopicData = args.getParcelable(BUNDLE_TOPIC_DATA);
        mSeason = args.getParcelable(BUNDLE_SEASON);
        // Parcelables win over the plain ints: args from obtainArgs carry a topic and no
        // BUNDLE_SPID, while the spid-based newInstance carries only ints. With neither a topic
        // nor BUNDLE_SPID, getInt gives 0.
        if (mTopicData != null) {
            mSpId = mTopicData.mSpid;
        } else {
            mSpId = args.getInt(BUNDLE_SPID);
        }
        if (mSeason != null) {
            mSeasonId = mSeason.mSeasonId;
        } else {
            mSeasonId = args.getInt(BUNDLE_SEASON_ID);
        }

        setReservedLoaderIdRange(mLoaderIdBegin, mLoaderIdEnd);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected VideoListLoaderLauncher onCreateLoaderLauncher(
            Bundle savedInstanceState, VideoListLoaderLauncher.LauncherListener listener, int loaderIdBegin) {
        // bangumi flag: 1 for a season or a plain spid, 0 for a topic without season
        if (mSeason != null) {
            mLoaderLauncher = new EpisodeListLoaderLauncher(this, listener, loaderIdBegin, mSpId, mSeasonId,
                    1
            );
        } else {
            mLoaderLauncher = new EpisodeListLoaderLauncher(this, listener, loaderIdBegin, mSpId, mSeasonId,
                    mTopicData != null ? 0 : 1
            );
        }
        return mLoaderLauncher;
    }

    /**
     * Topic and season may be null here; no spid or season id ints are stored, so
     * onActivityCreated takes both from the parcelables, and mSpId and mSeasonId become 0 if those
     * parcelables are null.
     */
    public static Bundle obtainArgs(int loaderIdBegin, int loaderIdEnd, BiliTopicData topicData, BiliTopicSeason season, boolean showHeaderView) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_LOADER_ID_BEGIN, loaderIdBegin);
        args.putInt(BUNDLE_LOADER_ID_END, loaderIdEnd);
        args.putParcelable(BUNDLE_TOPIC_DATA, topicData);
        args.putParcelable(BUNDLE_SEASON, season);
        args.putBoolean(BUNDLE_SHOW_HEADER_VIEW, showHeaderView);
        return args;
    }

    public static EpisodeListFragment newInstance(int loaderIdBegin, int loaderIdEnd, BiliTopicData topic, BiliTopicSeason season, boolean showHeaderView) {
        return newInstance(obtainArgs(loaderIdBegin, loaderIdEnd, topic, season, showHeaderView));
    }

    /**
     * Returns null when spid is 0, so callers must handle a missing fragment. The header is always
     * turned off because no topic data is stored.
     */
    public static EpisodeListFragment newInstance(int loaderIdBegin, int loaderIdEnd, int spid, int seasonId) {
        EpisodeListFragment fragment = null;
        if (spid != 0) {
            Bundle args = new Bundle();
            args.putInt(BUNDLE_LOADER_ID_BEGIN, loaderIdBegin);
            args.putInt(BUNDLE_LOADER_ID_END, loaderIdEnd);
            args.putInt(BUNDLE_SPID, spid);
            args.putInt(BUNDLE_SEASON_ID, seasonId);
            args.putBoolean(BUNDLE_SHOW_HEADER_VIEW, false);
            fragment = newInstance(args);
        }
        return fragment;
    }

    /**
     * The bundle is attached as given, so every fragment built from one factory's captured bundle
     * receives that same bundle object.
     */
    public static EpisodeListFragment newInstance(Bundle args) {
        EpisodeListFragment fragment = new EpisodeListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The factory captures args, topic and season. Its newInstance ignores the bundle it is passed
     * and uses the captured one. getTag reads mTopicData.mSpid, so topicData must be non-null.
     */
    public static AppPagerFragmentFactory getMainPagerFragmentFactory(final Bundle args, final BiliTopicData topicData, final BiliTopicSeason season) {
        return new AppPagerFragmentFactory() {
            private Bundle mArgs = args;
            private BiliTopicData mTopicData = topicData;
            private BiliTopicSeason mSeason = season;

            @Override
            public String getTag(Context context) {
                return String.valueOf(mTopicData.mSpid);
            }

            @Override
            public String getPageTitle(Context context) {
                // With a season, shows its name, or the default season name when that name is
                // empty; without a season, shows the related-videos title.
                return mSeason != null ? (TextUtils.isEmpty(mSeason.mSeasonName) ? context.getString(R.string.bangumi_default_season_name) : mSeason.mSeasonName) : context.getString(R.string.bangumi_related_videos);
            }

            @Override
            public Fragment newInstance(Context context, Bundle args) {
                return EpisodeListFragment.newInstance(mArgs);
            }
        };
    }

    public static AppPagerFragmentFactory getVideoPerspectivePagerFragmentFactory(final Bundle args, final int spId, final int seasonId) {
        return new AppPagerFragmentFactory() {
            private int mSpId;
            private int mSeasonId;

            {
                mSpId = spId;
                mSeasonId = seasonId;
            }

            @Override
            public String getTag(Context context) {
                return String.valueOf(mSpId);
            }

            @Override
            public String getPageTitle(Context context) {
                return context.getString(R.string.bangumi_related_videos);
            }

            @Override
            public Fragment newInstance(Context context, Bundle args) {
                // Each fragment gets the same fixed loader id range, and null comes back when
                // mSpId is 0.
                return EpisodeListFragment.newInstance(1000000, 100000000, mSpId, mSeasonId);
            }
        };
    }
}
