/*
 * Holds the state of one downloaded video page: its identity (avid, page data, type tag), storage
 * location, byte progress, completion and run state. It moves that state both to disk and across
 * processes. writeToJSONObject and readFromJSONObject persist a durable subset, leaving out run
 * state, error details, the stop and removal flags and the environment. writeToParcel and the
 * Parcel constructor carry all of those too, in one fixed field order that both sides must keep.
 * getKey packs avid and page into one long that identifies an entry, and run state is meant to
 * change through the synchronized setState/getState pair.
 */
package tv.danmaku.bili.services.videodownload;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.JSONParcelable;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.services.videodownload.downloader.DownloadContext;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironment;

public class VideoDownloadEntry implements Parcelable, Cloneable, JSONParcelable {

	private static final String BUNDLE_AVID				 = "avid";
    private static final String BUNDLE_TITLE			 = "title";
    private static final String BUNDLE_SPID				 = "spid";
    /**
     * The stored key text must stay exactly as written, because readFromJSONObject looks up values
     * already saved under it.
     */
    private static final String BUNDLE_SEASONID		     = "seasion_id";
    private static final String BUNDLE_TYPE_TAG          = "type_tag";
    private static final String BUNDLE_PAGE_DATA		 = "page_data";
    private static final String BUNDLE_PREFERED_VIDEO_QUALITY = "prefered_video_quality";
	private static final String BUNDLE_STORAGE_PATH		 = "storage_path";
	private static final String BUNDLE_DOWNLOADED_BYTES  = "downloaded_bytes";
	private static final String BUNDLE_TOTAL_BYTES 		 = "total_bytes";
	private static final String BUNDLE_GUESSED_TOTAL_BYTES = "guessed_total_bytes";
	private static final String BUNDLE_TOTAL_TIME_MILLI  = "total_time_milli";
    private static final String BUNDLE_IS_COMPLETED      = "is_completed";
    private static final String BUNDLE_IS_PRIMARY_EXTERNAL_STORAGE = "is_primary_external_storage";
    private static final String BUNDLE_TIME_STAMP        = "time_stamp";

	public int mAvid;
	public String mTitle;
	public int mSpid;
	public int mSeasonId;

	/**
	 * The default constructor makes this non-null, and JSON writing, clone and getResolveParams
	 * dereference it without a null check.
	 */
	public BiliVideoPageData mPageData;
	public String mTypeTag;

	public int mPreferedVideoQuality;
	/** STATE_STOPPED, etc. DO NOT access directly! use synchronized getState()/setState()! */
	private int mState = STATE_STOPPED;

	public String mStoragePath;
	public long mDownloadedBytes;

	/** if value is 0, means total bytes is yet to be known */
	public long mTotalBytes;
	/**
	 * Fallback denominator for progress when mTotalBytes is still 0.
	 */
	public long mGuessedTotalBytes;
	public long mTotalTimeMilli;

    public long mTimeStamp;

	/**
	 * Volatile so a stop request set on one thread is seen by another without taking the lock;
	 * resetStopState clears it.
	 */
	public volatile boolean mWillStop;
	public boolean mWillBeRemoved;

	/**
	 * Error code and message travel in the Parcel but are not written to JSON, so they do not
	 * survive a reload from disk.
	 */
	public int mLastErrorCode;
	public String mLastErrorMessage;

    /** error count <i>since this program is launched</i> */
    public int mErrorCount;

	public boolean mIsCompleted;

    /**
     * Defaults to true here and in readFromJSONObject when the key is absent; the Parcel stores it
     * inverted, with 0 meaning true.
     */
    public boolean mIsPrimaryExternalStorage = true;

    /**
     * Only carried by Parcel, never by JSON; isRemuxed answers false while it is null.
     */
    public VideoDownloadEnvironment mDownloadEnv;

	/**
	 * STATE_MIN and STATE_MAX bound the check in setState, so a new state must lie inside them or
	 * move STATE_MAX.
	 */
	public static final int STATE_MIN			= 1000;
	public static final int STATE_STOPPED		= 1000;

    /** downloader hasn't yet reported any download progress */
    public static final int STATE_PREPARING    = 1001;
    public static final int STATE_IN_QUEUE        = 1002;
	public static final int STATE_DOWNLOADING 	= 1003;
    public static final int STATE_MAX = 1003;

	public boolean mIsDestroyed;

    /// constructor

	public VideoDownloadEntry() {
        // Empty page data is created so readFromJSONObject can fill it in place.
        mPageData = new BiliVideoPageData(0, 0);
	}

	@Deprecated
	public VideoDownloadEntry(int avid, String typeTag, String title, BiliVideoPageData pageData) {
		mAvid = avid;
		mTypeTag = typeTag;
		mTitle = title;
		mPageData = pageData;
	}

	/**
	 * Returns the entry to STATE_STOPPED, withdraws any pending stop request and restarts the
	 * error count at zero.
	 */
	public final void resetStopState() {
		mWillStop = false;
		mState = VideoDownloadEntry.STATE_STOPPED;
		mErrorCount = 0;
	}
	
	/**
	 * Requires a positive avid, a type tag, page data with a positive page and a source, and at
	 * least one of cid or the deprecated vid.
	 */
	public final boolean isValid() {
		return mAvid > 0
			&& !TextUtils.isEmpty(mTypeTag)
            && mPageData != null
            && mPageData.mPage > 0
            && !TextUtils.isEmpty(mPageData.mFrom)
            && (!TextUtils.isEmpty(mPageData.mCid)
                    || !TextUtils.isEmpty(mPageData.mVid_deprecated))
		;
	}
	
	@Override
	public VideoDownloadEntry clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so page data is cloned to let the copy change it independently;
		// mDownloadEnv stays shared between both.
		VideoDownloadEntry object = (VideoDownloadEntry) super.clone();
		object.mPageData = mPageData.clone();
		return object;
	}

	public static long getKey(int avid, int page) {
		// Avid fills the high 32 bits and page the low ones: avid 5, page 3 gives 5 * 4294967296 +
		// 3 = 21474836483.
		return (((long)avid) << 32) + page;
	}

	public final long getKey() {
		Assure.checkNotNull(mPageData);
		return getKey(mAvid, mPageData.mPage);
	}

	public final String getKeyName() {
        // For example avid 5, page 3 gives "av5-p3"; without page data the page shows as -1,
        // giving "av5-p-1".
        return String.format(Locale.US, "av%d-p%d", mAvid, mPageData == null ? -1 : mPageData.mPage);
	}

	public final ResolveParams getResolveParams() {
        // Copies every resolver input from the page data, so mPageData must be set.
        return new ResolveParams(mPageData.mFrom,
                mPageData.mCid,
                mPageData.mVid_deprecated,
                mPageData.mRawVid,
                mPageData.mLink,
                mPageData.mHasAlias,
                mPageData.mAvid,
                mPageData.mPage,
                mPageData.mTid);
	}

	public final void setState(int state) {
		// The range is checked before the lock is taken.
		Assure.checkTrue(state >= STATE_MIN && state <= STATE_MAX);
		synchronized (this) {
			mState = state;
		}
	}

	public final int getState() {
		synchronized (this) {
			return mState;
		}
	}

	public final boolean isRemovingOrRemoved() {
		return mWillBeRemoved || mIsDestroyed;
	}
	
	public final boolean isStopped() {
		return mState == STATE_STOPPED;
	}

	/**
	 * Progress is unknown when the downloaded count is negative or when neither the real nor the
	 * guessed total is positive.
	 */
	public final boolean isProgressIndeterminate() {
		return mDownloadedBytes < 0
			|| (mTotalBytes <= 0 && mGuessedTotalBytes <= 0);
	}
	
	/**
	 * The real total wins over the guess. For example, 50 bytes downloaded, total 0, guess 200
	 * gives 50 * 100 / 200 = 25. The multiplication happens in long before dividing.
	 */
	public final int getProgressPercentage() {
		int percent;

		if (mDownloadedBytes <= 0) {
			percent = 0;
		} else if (mTotalBytes > 0) {
			percent = (int)(mDownloadedBytes * 100 / mTotalBytes);
		} else if (mGuessedTotalBytes > 0) {
			percent = (int)(mDownloadedBytes * 100 / mGuessedTotalBytes);
		} else {
			percent = 0;
		}

		/** it is possible for mDownloadBytes to be > mTotalBytes */
		percent = Math.min(percent, 100);
		// For example, 300 bytes against a total of 200 gives 150, clamped to 100.
		percent = Math.max(percent, 0);

		return percent;
	}

    /**
     * Looser than the instance isValid: it needs only positive page and a cid, not avid, type tag
     * or source, and a deprecated vid alone does not pass.
     */
    public static boolean isValid(VideoDownloadEntry entry) {
        return entry != null
                && entry.mPageData != null
                && entry.mPageData.mPage > 0
                && ! TextUtils.isEmpty(entry.mPageData.mCid)
                ;
    }

    /**
     * Sorts by avid ascending, then puts entries without page data first, then by page number.
     */
    public static final Comparator<VideoDownloadEntry> COMPARATOR_AVID_PAGE = new Comparator<VideoDownloadEntry> () {

        @Override
        public int compare(VideoDownloadEntry lhs, VideoDownloadEntry rhs) {
            if (lhs.mAvid == rhs.mAvid) {
                if (lhs.mPageData == null) {
                    return (rhs.mPageData == null) ? (0) : (-1);
                } else {
                    return (rhs.mPageData == null) ? (1) : (lhs.mPageData.mPage - rhs.mPageData.mPage);
                }
            } else {
                return lhs.mAvid - rhs.mAvid;
            }
        }
    };

    /// JSON parcelable

    @Override
	public void writeToJSONObject(JSONObject jObject) throws JSONException {
		// Page data is nested as its own object, so mPageData must be non-null here.
		jObject.put(BUNDLE_AVID, mAvid);
		jObject.put(BUNDLE_TITLE, mTitle);
		jObject.put(BUNDLE_SPID, mSpid);
		jObject.put(BUNDLE_SEASONID, mSeasonId);
		jObject.put(BUNDLE_TYPE_TAG, mTypeTag);

		JSONObject pageData = new JSONObject();
		mPageData.writeToJSONObject(pageData);
		jObject.put(BUNDLE_PAGE_DATA, pageData);

		jObject.put(BUNDLE_PREFERED_VIDEO_QUALITY, mPreferedVideoQuality);
		jObject.put(BUNDLE_STORAGE_PATH, mStoragePath);
		jObject.put(BUNDLE_DOWNLOADED_BYTES, mDownloadedBytes);
		jObject.put(BUNDLE_TOTAL_BYTES, mTotalBytes);
		jObject.put(BUNDLE_GUESSED_TOTAL_BYTES, mGuessedTotalBytes);
		jObject.put(BUNDLE_TOTAL_TIME_MILLI, mTotalTimeMilli);
		jObject.put(BUNDLE_IS_COMPLETED, mIsCompleted);
        jObject.put(BUNDLE_IS_PRIMARY_EXTERNAL_STORAGE, mIsPrimaryExternalStorage);
        jObject.put(BUNDLE_TIME_STAMP, mTimeStamp);
	}

	@Override
	public void readFromJSONObject(JSONObject jObject) throws JSONException {
		mAvid = jObject.optInt(BUNDLE_AVID);
		mTitle = jObject.optString(BUNDLE_TITLE);
		mSpid = jObject.optInt(BUNDLE_SPID);
		mSeasonId = jObject.optInt(BUNDLE_SEASONID);
		mTypeTag = jObject.optString(BUNDLE_TYPE_TAG);

		// we must set it to empty JSONObject
		// otherwise previous value from original entry persists
		JSONObject pageData = jObject.optJSONObject(BUNDLE_PAGE_DATA);
		if (pageData == null) {
			mPageData.readFromJSONObject(new JSONObject());
		} else {
			mPageData.readFromJSONObject(pageData);
		}

		/** fixup to make sure mAvid exists */
        if (mPageData.mAvid == 0) {
            mPageData.mAvid = mAvid;
        }

		// Absent numeric keys read as 0 and absent booleans as false.
		mPreferedVideoQuality = jObject.optInt(BUNDLE_PREFERED_VIDEO_QUALITY, 0);
		mStoragePath = jObject.optString(BUNDLE_STORAGE_PATH);
		mDownloadedBytes = jObject.optLong(BUNDLE_DOWNLOADED_BYTES);
		mTotalBytes = jObject.optLong(BUNDLE_TOTAL_BYTES);
		mGuessedTotalBytes = jObject.optLong(BUNDLE_GUESSED_TOTAL_BYTES);
		mTotalTimeMilli = jObject.optLong(BUNDLE_TOTAL_TIME_MILLI);
		mIsCompleted = jObject.optBoolean(BUNDLE_IS_COMPLETED);
        mIsPrimaryExternalStorage = jObject.optBoolean(BUNDLE_IS_PRIMARY_EXTERNAL_STORAGE, true);
        mTimeStamp = jObject.optLong(BUNDLE_TIME_STAMP, 0);
	}

    /// Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Index order mWillStop, mWillBeRemoved, mIsCompleted, mIsDestroyed is shared with
     * setBoolFieldsArray.
     */
    public boolean[] getBoolFieldsArray() {
        return new boolean[] {
                mWillStop, mWillBeRemoved, mIsCompleted, mIsDestroyed
        };
    }

    public void setBoolFieldsArray(Parcel in) {
        // readBooleanArray needs an array of the written length, so the four-slot array from
        // getBoolFieldsArray is reused as the buffer.
        boolean[] array = getBoolFieldsArray();
        in.readBooleanArray(array);
        mWillStop = array[0];
        mWillBeRemoved = array[1];
        mIsCompleted = array[2];
        mIsDestroyed = array[3];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here must match, in type and order, a read in the Parcel constructor;
        // inserting a field on one side only shifts every later value.
        dest.writeInt(mAvid);
        dest.writeString(mTitle);
        dest.writeInt(mSpid);
        dest.writeInt(mSeasonId);
        dest.writeString(mTypeTag);
        dest.writeParcelable(mPageData, flags);
        dest.writeInt(mPreferedVideoQuality);
        dest.writeInt(mState);
        dest.writeString(mStoragePath);
        dest.writeLong(mDownloadedBytes);
        dest.writeLong(mTotalBytes);
        dest.writeLong(mGuessedTotalBytes);
        dest.writeLong(mTotalTimeMilli);
        dest.writeInt(mLastErrorCode);
        dest.writeString(mLastErrorMessage);
        dest.writeLong(mTimeStamp);
        dest.writeBooleanArray(getBoolFieldsArray());
        dest.writeInt(mIsPrimaryExternalStorage ? 0 : 1);
        dest.writeParcelable(mDownloadEnv, flags);
    }

    public static final Parcelable.Creator<VideoDownloadEntry> CREATOR
            = new Parcelable.Creator<VideoDownloadEntry>() {
        public VideoDownloadEntry createFromParcel(Parcel in) {
            return new VideoDownloadEntry(in);
        }

        public VideoDownloadEntry[] newArray(int size) {
            return new VideoDownloadEntry[size];
        }
    };

    private VideoDownloadEntry(Parcel in) {
        mAvid = in.readInt();
        mTitle = in.readString();
        mSpid = in.readInt();
        mSeasonId = in.readInt();
        mTypeTag = in.readString();
        // Nested parcelables need their class loader to be rebuilt on the receiving side.
        mPageData = in.readParcelable(BiliVideoPageData.class.getClassLoader());
        mPreferedVideoQuality = in.readInt();
        mState = in.readInt();
        mStoragePath = in.readString();
        mDownloadedBytes = in.readLong();
        mTotalBytes = in.readLong();
        mGuessedTotalBytes = in.readLong();
        mTotalTimeMilli = in.readLong();
        mLastErrorCode = in.readInt();
        mLastErrorMessage = in.readString();
        mTimeStamp = in.readLong();
        setBoolFieldsArray(in);
        mIsPrimaryExternalStorage = (in.readInt() == 0);
        mDownloadEnv = in.readParcelable(VideoDownloadEnvironment.class.getClassLoader());
    }

    /**
     * Copies identity and title from the video and takes pageData as given.
     */
    public VideoDownloadEntry(BiliVideoData video, String typeTag, BiliVideoPageData pageData) {
        mAvid = video.mAvid;
        mTypeTag = typeTag;
        mTitle = video.mTitle;
        mPageData = pageData;
        mSpid = video.mSpid;
        mSeasonId = video.mSeasonId;
    }

    public final String getSimpleName() {
        return DownloadContext.getSimpleName(this);
    }

    public boolean isRemuxed() {
        if (mDownloadEnv != null) {
            File file = mDownloadEnv.getRemuxFile(mTypeTag);
            // File.length gives 0 for a missing file, so only a present, non-empty remux output
            // counts.
            return (file != null) && (file.length() > 0);
        }
        return false;
    }
}
