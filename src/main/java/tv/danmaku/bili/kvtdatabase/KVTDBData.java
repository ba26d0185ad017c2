/*
 * One stored row: key, timestamp in milliseconds and string data, with helpers that decide
 * emptiness and expiry.
 */
package tv.danmaku.bili.kvtdatabase;

import android.text.TextUtils;

public class KVTDBData {

    public String mKey;
    public long mTimeStamp;
    public String mData;

    public KVTDBData(String data) {
        mData = data;
    }
    
    public KVTDBData() {
        
    }

    public static boolean isEmptyValue(KVTDBData dbData) {
        // Null-safe; a null row counts as empty.
        return dbData == null || dbData.isEmptyValue();
    }

    public static boolean isExpiredValue(KVTDBData dbData, long expiredDuration) {
        // Empty counts as expired, so a row with empty data is never treated as fresh.
        return isEmptyValue(dbData) || dbData.isExpired(expiredDuration);
    }

    public boolean isEmptyValue() {
        // Both null and "" count as empty.
        return TextUtils.isEmpty(mData);
    }

    public boolean isExpired(long expiredDuration) {
        final long currentTime = KVTDB.getCurrentTimeStamp();
        return isExpired(currentTime, expiredDuration);
    }

    public boolean isExpired(long currentTime, long expiredDuration) {
        boolean ret;
        // A timestamp later than currentTime counts as expired.
        if (currentTime < mTimeStamp) {
            ret = true;
        } else {
            final long duration = currentTime - mTimeStamp;
            // The comparison is strict. With timestamp 1000 and duration 60000, the row is not
            // expired at 61000 but is expired at 61001.
            ret = duration > expiredDuration;
        }
        return ret;
    }
}
