/*
 * Unparcelling reads one Bundle and hands it to readFromBundle. In each Bundle and JSON override,
 * the BLBundleObject base handles its own fields first, and then the list of PlayIndex entries is
 * moved under its key. Lookups scan that list in order.
 */
package tv.danmaku.media.resource;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.JSONParcelableHelper;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;

/**
 * The qualities a video is served in: one PlayIndex per quality, told apart by type tag. The list
 * is never null; the bundle and JSON overrides carry it under "vod_list".
 */
public class VodIndex extends BLBundleObject {
    /**
     * Rebuilds each instance through the Bundle-reading private constructor.
     */
    public static final Creator<VodIndex> CREATOR = new Parcelable.Creator<VodIndex>() {
        @Override
        public VodIndex createFromParcel(Parcel in) {
            return new VodIndex(in);
        }

        @Override
        public VodIndex[] newArray(int size) {
            return new VodIndex[size];
        }
    };

    private final static String BUNDLE_VOD_LIST = "vod_list";
    public ArrayList<PlayIndex> mVodList = new ArrayList<PlayIndex>();

    public VodIndex() {
    }

    private VodIndex(Parcel in) {
        // This class's loader is passed so the Bundle can rebuild the PlayIndex entries it holds.
        final Bundle tempBundle = in.readBundle(VodIndex.class.getClassLoader());
        readFromBundle(tempBundle);
    }

    /**
     * Scans the list in order and returns the first entry whose tag equals typeTag, skipping null
     * entries. Because TextUtils.equals is used, a null typeTag matches an entry whose tag is
     * null. Returns null when nothing matches.
     */
    public PlayIndex getPlayIndexByTag(String typeTag) {
        for (PlayIndex playIndex : mVodList) {
            if (playIndex != null && TextUtils.equals(playIndex.mTypeTag, typeTag)) {
                return playIndex;
            }
        }
        return null;
    }

    public PlayIndex getFirstPlayIndex() {
        // Returns null for an empty list, and also when the first element is itself null.
        return mVodList.isEmpty() ? null : mVodList.get(0);
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        super.writeToBundle(bundle);
        bundle.putParcelableArrayList(BUNDLE_VOD_LIST, mVodList);
    }

    @Override
    public void readFromBundle(Bundle bundle) {
        super.readFromBundle(bundle);
        ArrayList<PlayIndex> list = bundle.getParcelableArrayList(BUNDLE_VOD_LIST);
        // A Bundle without the key yields a new empty list, so mVodList stays non-null after
        // reading.
        mVodList = list != null ? list : new ArrayList<PlayIndex>();
    }

    @Override
    public void readFromJSONObject(JSONObject jObject) throws JSONException {
        super.readFromJSONObject(jObject);
        mVodList = JSONParcelableHelper.readArrayListFromJSONObject(jObject, BUNDLE_VOD_LIST,
                PlayIndex.class, new ArrayList<PlayIndex>());
    }

    @Override
    public void writeToJSONObject(JSONObject jObject) throws JSONException {
        super.writeToJSONObject(jObject);
        JSONParcelableHelper.writeArrayListToJSONObject(jObject, BUNDLE_VOD_LIST, mVodList);
    }
}
