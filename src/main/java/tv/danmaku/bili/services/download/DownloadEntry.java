/*
 * Holds one APK download's identity and size counters and converts them to and from a Parcel and
 * JSON. Field order must match between writeToParcel and the private Parcel constructor. In the
 * JSON form, URL, package, title and APK size are required, and the remaining fields take
 * defaults.
 */
package tv.danmaku.bili.services.download;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.JSONParcelable;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.org.apache.commons.lang3.math.NumberUtils;

public class DownloadEntry implements Parcelable, JSONParcelable, Cloneable {
    
    private static final String FIELD_APKPKG = "apkpkg";
    private static final String FIELD_TOTALSIZE = "totalsize";
    private static final String FIELD_DOWNLOADSIZE = "downloadsize";
    private static final String FIELD_APKSIZE = "apksize";
    private static final String FIELD_APKTITILE = "apktitle";
    private static final String FIELD_APKURL = "apkurl";
    private static final String FIELD_APKVER = "apkver";

    public String mApkUrl;
    public String mApkPkg;
    public String mTitle;
    public long mDownloadSize;
    public long mApkSize;
    /**
     * -1 marks the total size as unknown until it is set.
     */
    public long mTotalSize = -1;
    public String mApkverkey;

    public DownloadEntry(String apkUrl, String apkPackage, String title, long apkSize,
            String verkey) {
        mApkUrl = apkUrl;
        mApkPkg = apkPackage;
        mTitle = title;
        mApkSize = apkSize;
        mApkverkey = verkey;
    }

    /**
     * mApksize is parsed as a long; a missing or non-numeric size reads as -1 (unknown).
     */
    public DownloadEntry(BiliPromo promo) {
        this(promo.mApkurl, promo.mApkPkg, promo.mTitle,
                NumberUtils.toLong(promo.mApksize, -1), promo.mApkVerKey);
    }

    @Override
    public DownloadEntry clone() throws CloneNotSupportedException {
        return (DownloadEntry) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly; moving one field on either
        // side misreads every field after it.
        dest.writeString(mApkUrl);
        dest.writeString(mApkPkg);
        dest.writeString(mTitle);
        dest.writeLong(mDownloadSize);
        dest.writeLong(mApkSize);
        dest.writeLong(mTotalSize);
        dest.writeString(mApkverkey);
    }

    public static final Parcelable.Creator<DownloadEntry> CREATOR = new Parcelable.Creator<DownloadEntry>() {
        public DownloadEntry[] newArray(int size) {
            return new DownloadEntry[size];
        }

        @Override
        public DownloadEntry createFromParcel(Parcel source) {
            return new DownloadEntry(source);
        }
    };

    /**
     * Used only by CREATOR.
     */
    private DownloadEntry(Parcel in) {
        mApkUrl = in.readString();
        mApkPkg = in.readString();
        mTitle = in.readString();
        mDownloadSize = in.readLong();
        mApkSize = in.readLong();
        mTotalSize = in.readLong();
        mApkverkey = in.readString();
    }

    @Override
    public void readFromJSONObject(JSONObject obj) throws JSONException {
        // getString and getLong throw JSONException when URL, package, title or size is missing;
        // download size defaults to 0, total size to -1 and the version key to an empty string.
        mApkUrl = obj.getString(FIELD_APKURL);
        mApkPkg = obj.getString(FIELD_APKPKG);
        mTitle = obj.getString(FIELD_APKTITILE);
        mApkSize = obj.getLong(FIELD_APKSIZE);
        mDownloadSize = obj.optLong(FIELD_DOWNLOADSIZE, 0L);
        mTotalSize = obj.optLong(FIELD_TOTALSIZE, -1L);
        mApkverkey =  obj.optString(FIELD_APKVER);
    }

    @Override
    public void writeToJSONObject(JSONObject obj) throws JSONException {
        // With org.json, putting a null value removes the key, so a null required field here makes
        // readFromJSONObject throw later.
        obj.put(FIELD_APKURL, mApkUrl);
        obj.put(FIELD_APKPKG, mApkPkg);
        obj.put(FIELD_APKSIZE, mApkSize);
        obj.put(FIELD_APKTITILE, mTitle);
        obj.put(FIELD_DOWNLOADSIZE, mDownloadSize);
        obj.put(FIELD_TOTALSIZE, mTotalSize);
        obj.put(FIELD_APKVER,mApkverkey);
    }
    
    /**
     * Leaves out the APK size and the version key.
     */
    public String toString() {
        return "[" +
                mTitle + ", " +
                mApkPkg + ", " +
                "Url=" + mApkUrl + ", " +
                "DownloadSize=" + mDownloadSize + ", " +
                "TotalSize=" + mTotalSize +
                "]";

    }
}
