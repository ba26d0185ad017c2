/*
 * Describes one upgrade file: its relative path, download URL, MD5 hex digest, byte size and
 * version. It converts to and from a JSONObject, and both conversions use the same five key
 * constants, so a written record reads back unchanged.
 */
package tv.danmaku.bili.api.mdata;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.JSONParcelable;
import tv.danmaku.org.apache.http.util.TextUtils;

public class BLMDUpgradeFile implements JSONParcelable {
        private static final String BUNDLE_PATH = "path";
        private static final String BUNDLE_URL = "url";
        private static final String BUNDLE_MD5 = "md5";
        private static final String BUNDLE_SIZE = "size";
		private static final String BUNDLE_VERSION = "version";

        public String mPath;
        public String mUrl;
        public String mMD5;
        public long mSize;
        public int mVersion;

        public BLMDUpgradeFile() {
        }

        public BLMDUpgradeFile(String path) {
                mPath = path;
        }

        /**
         * Returns false when either digest is empty, so two missing digests never count as a
         * match. Otherwise it ignores case, so "AB12" equals "ab12".
         */
        public boolean isMD5EqualsTo(String md5) {
                return !TextUtils.isEmpty(mMD5) && !TextUtils.isEmpty(md5) && mMD5.equalsIgnoreCase(md5);
        }

        @Override
        public void readFromJSONObject(JSONObject jObject) throws JSONException {
                mPath = jObject.optString(BUNDLE_PATH);
                mUrl = jObject.optString(BUNDLE_URL);
                mMD5 = jObject.optString(BUNDLE_MD5);
                mSize = jObject.optLong(BUNDLE_SIZE);
                mVersion = jObject.optInt(BUNDLE_VERSION);
        }

        @Override
        public void writeToJSONObject(JSONObject jObject) throws JSONException {
                jObject.put(BUNDLE_PATH, mPath);
                jObject.put(BUNDLE_URL, mUrl);
                jObject.put(BUNDLE_MD5, mMD5);
                jObject.put(BUNDLE_SIZE, mSize);
                jObject.put(BUNDLE_VERSION, mVersion);
        }
}
