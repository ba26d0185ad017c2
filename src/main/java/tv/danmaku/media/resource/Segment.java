/*
 * Describes one piece of a segmented stream: its URL, its duration in milliseconds, its byte size,
 * a meta URL, optional backup URLs and extra info. The annotated fields go through the
 * BLBundleObject base class. The backup URL array is read and written by hand in the Bundle and
 * JSON overrides. putIntoVslBundle copies the playback fields into a LibVLC segment bundle under a
 * caller-chosen index.
 */
package tv.danmaku.media.resource;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.segments.LibVlcVslSegment;

import tv.danmaku.bili.widget.annotations.blbundle.BLBundleIntField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringField;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringMapField;

public class Segment extends BLBundleObject {
    public static final Creator<Segment>        CREATOR         = new Parcelable.Creator<Segment>() {
                                                                    @Override
                                                                    public Segment createFromParcel(Parcel in) {
                                                                        return new Segment(in);
                                                                    }

                                                                    @Override
                                                                    public Segment[] newArray(int size) {
                                                                        return new Segment[size];
                                                                    }
                                                                };

    @BLBundleStringField(name = "url")
    public String                               mUrl;

    @BLBundleIntField(name = "duration", defValue = 0)
    public int                                  mDuration;

    /**
     * Stored as an int, but PlayIndex adds these values up as a long when it computes the bitrate.
     */
    @BLBundleIntField(name = "bytes", defValue = 0)
    public int                                  mBytes;

    @BLBundleStringField(name = "meta_url")
    public String                               mMetaUrl;

    /**
     * Not annotated, so only the overrides below move this array to and from a Bundle or JSON.
     */
    private static final String                 KEY_BACKUP_URLS = "backup_urls";
    public String[]                             mBackupUrls;

    @BLBundleStringMapField(name = "extra_info")
    public Map<String, String> mExtraInfo                      = new HashMap<String, String>();

    public Segment() {
    }

    /**
     * The Parcel holds a single Bundle, read with this class's loader and then passed to
     * readFromBundle.
     */
    private Segment(Parcel in) {
        final Bundle tempBundle = in.readBundle(Segment.class.getClassLoader());
        readFromBundle(tempBundle);
    }

    /**
     * The chained constructors default duration and size to 0 and the meta URL to null.
     */
    public Segment(String url) {
        this(url, 0);
    }

    public Segment(String url, int duration) {
        this(url, duration, 0);
    }
 
    public Segment(String url, int duration, int size) {
        this(url, duration, size, null);
    }

    public Segment(String url, int duration, int size, String meta) {
        mUrl        = url;
        mDuration   = duration;
        mBytes      = size;
        mMetaUrl    = meta;
    }

    /**
     * Copies only the URL, duration, size and meta URL. The copy starts with null backup URLs and
     * its own empty extra-info map.
     */
    public Segment(Segment src) {
        this(src.mUrl, src.mDuration, src.mBytes, src.mMetaUrl);
    }

    @Override
    public void readFromBundle(Bundle bundle) {
        super.readFromBundle(bundle);
        mBackupUrls = bundle.getStringArray(KEY_BACKUP_URLS);
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        super.writeToBundle(bundle);
        bundle.putStringArray(KEY_BACKUP_URLS, mBackupUrls);
    }

    @Override
    public void readFromJSONObject(JSONObject jObject) throws JSONException {
        super.readFromJSONObject(jObject);

        JSONArray jArray = null;
        try {
            // getJSONArray throws when the key is absent or not an array. That exception is
            // swallowed, so mBackupUrls keeps its previous value.
            jArray = jObject.getJSONArray(KEY_BACKUP_URLS);
        } catch (JSONException e) {
        }
        if (jArray != null) {
            int arrayLength = jArray.length();
            // An empty array also leaves mBackupUrls untouched instead of setting it to a
            // zero-length array.
            if (arrayLength > 0) {
                mBackupUrls = new String[arrayLength];
                for (int i = 0; i < arrayLength; ++i) {
                    mBackupUrls[i] = jArray.getString(i);
                }
            }
        }
    }


    @Override
    public void writeToJSONObject(JSONObject jObject) throws JSONException {
        super.writeToJSONObject(jObject);

        // Nothing is written for a null or empty array, so either case reads back as an absent
        // key.
        if (mBackupUrls != null && mBackupUrls.length > 0) {
            JSONArray jArray = new JSONArray();
            for (String url : mBackupUrls) {
                jArray.put(url);
            }
            jObject.put(KEY_BACKUP_URLS, jArray);
        }
    }
    
    /**
     * Writes only the URL, duration and bytes; the meta URL, backup URLs and extra info are not
     * passed to the VSL bundle.
     */
    public void putIntoVslBundle(Bundle bundle, int segmentIndex) {
        LibVlcVslSegment.putSegmentUrl(bundle, segmentIndex, mUrl);
        LibVlcVslSegment.putDuration(bundle, segmentIndex, mDuration);
        LibVlcVslSegment.putBytes(bundle, segmentIndex, mBytes);
    }
    
    /**
     * Always returns the primary URL; the backup URLs are not consulted.
     */
    public String getPreferredUrl() {
        return mUrl;
    }
}
