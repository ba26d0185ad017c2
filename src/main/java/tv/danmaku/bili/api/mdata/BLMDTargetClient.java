/*
 * Singleton client that gets the mdata target description and exposes its upgrade module. Lookups
 * go through three tiers: an in-memory pair (mLastData for the timestamp, mLastResult for the
 * parsed target), a SQLite row kept by DBStorage under one fixed key, and an HTTP request whose
 * raw body is captured by an HttpCacheSaver and written back to the database. When the request
 * fails, older cached copies are served even if expired. All public loaders are synchronized on
 * the instance, so cache fields are read and written by one caller at a time.
 */
package tv.danmaku.bili.api.mdata;

import android.content.Context;
import android.database.SQLException;
import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.bili.app.AppConfig;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.kvtdatabase.KVTDB;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.utils.jsonhandle.BLJSONNode;
import tv.danmaku.bili.utils.jsonhandle.BLJSONObject;
import tv.danmaku.org.apache.http.util.TextUtils;

public final class BLMDTargetClient {

    private final static String    DBNAME         = "EA8B8A3C";
    private final static long      CACHE_DURATION = AppConfig.CACHE_DUR__MDATA_VER;
    private static final String    STUB_DATA      = "-";

    private static volatile BLMDTargetClient sInstance;

    /**
     * The first call fixes the instance. A null context at that point returns null, and later
     * calls ignore the context they pass.
     */
    public static synchronized BLMDTargetClient defaultClient(Context context) {
        if (sInstance == null) {
            if (context == null)
                return null;

            sInstance = new BLMDTargetClient(context);
        }
        return sInstance;
    }

    private Context             mAppContext;
    private BLMDTargetClient.DBStorage mDBStorage;

    private BLMDTargetClient(Context context) {
        // The application context is held rather than the passed one, and it is shared with the
        // database storage.
        mAppContext = context.getApplicationContext();
        mDBStorage = new BLMDTargetClient.DBStorage(mAppContext);
    }

    // cache result
    private KVTDBData    mLastData;
    /**
     * mLastData and mLastResult are set together. After caching, mLastData keeps only its
     * timestamp, because its text is replaced by STUB_DATA.
     */
    private BLMDTarget mLastResult;

    /**
     * Same lookup as loadQuietly, but a null result becomes a BLMDException.
     */
    public synchronized BLMDTarget load() throws BLMDException {
        BLMDTarget result = loadQuietly();
        if (result != null)
            return result;

        throw new BLMDException("null BLMDTarget");
    }

    /**
     * With forceRemote, both caches are skipped and only a fresh request counts. If that request
     * fails, the target is null and "null BLMDModule" is thrown, with the caches left as they
     * were.
     */
    public synchronized BLMDModule loadModule_Upgrade(boolean forceRemote) throws BLMDException {
        BLMDTarget target;
        if (forceRemote) {
            target = loadFromRemote();
        } else {
            target = load();
        }

        if (target != null) {
            BLMDModule module = target.mModuleMap.get(BLMDModule.MOD_UPGRADE);
            if (module != null)
                return module;
        }

        throw new BLMDException("null BLMDModule");
    }

    /**
     * A successful request stores the captured raw body in the database and refreshes the memory
     * pair; a failed one returns null and changes nothing.
     */
    private BLMDTarget loadFromRemote() {
        HttpCacheSaver cacheSaver = new HttpCacheSaver();
        BLMDTarget apiResult = requestFromMDataApQuietlyi(mAppContext, cacheSaver);
        if (apiResult != null) {
            KVTDBData apiData = new KVTDBData();
            apiData.mData = cacheSaver.mStringBuilder.toString();
            apiData.mTimeStamp = KVTDB.getCurrentTimeStamp();
            // The full JSON text goes to the database before the in-memory copy is stubbed below.
            mDBStorage.writeQuietly(apiData.mData);

            mLastResult = apiResult;
            mLastData = apiData;
            // The memory copy keeps only the timestamp for expiry checks; the parsed target lives
            // in mLastResult.
            mLastData.mData = STUB_DATA;
            return apiResult;
        }

        return null;
    }

    /**
     * Tries in order: fresh memory, fresh database row, web request, then a stale database row
     * newer than memory, then stale memory. It returns null only when none of these yields a
     * target.
     */
    public synchronized BLMDTarget loadQuietly() {
        // If only one half of the pair is set, both are cleared, so every check below sees either
        // a complete pair or none.
        if (mLastData == null || mLastResult == null) {
            mLastData = null;
            mLastResult = null;
        }

        // check memory cache
        if (!KVTDBData.isExpiredValue(mLastData, CACHE_DURATION)) {
            return mLastResult;
        }

        // check sqlite cache
        KVTDBData dbData = mDBStorage.findQuietly();
        // A fresh row is parsed. If parsing fails, dbData is nulled so the fallback further down
        // does not try the same text again.
        if (!KVTDBData.isExpiredValue(dbData, CACHE_DURATION)) {
            // parse debData
            BLMDTarget result = parseFromMDataApiQuietly(dbData.mData);
            if (result != null) {
                // update memory cache
                mLastResult = result;
                mLastData = dbData;
                // This overwrites only the mData of the object returned by findQuietly; the stored
                // row is untouched.
                mLastData.mData = STUB_DATA;
                return result;
            } else {
                // clear invalid dbdata
                dbData = null;
            }
        }

        // retrieve from web api
        HttpCacheSaver cacheSaver = new HttpCacheSaver();
        BLMDTarget apiResult = requestFromMDataApQuietlyi(mAppContext, cacheSaver);
        if (apiResult != null) {
            // update memory cache and db cache
            KVTDBData apiData = new KVTDBData();
            apiData.mData = cacheSaver.mStringBuilder.toString();
            apiData.mTimeStamp = KVTDB.getCurrentTimeStamp();
            mDBStorage.writeQuietly(apiData.mData);

            mLastResult = apiResult;
            mLastData = apiData;
            mLastData.mData = STUB_DATA;
        } else {
            // fallback to dbCache
            if (!KVTDBData.isEmptyValue(dbData)
                    && (mLastData == null || dbData.mTimeStamp > mLastData.mTimeStamp)) {
                // parse debData
                BLMDTarget result = parseFromMDataApiQuietly(dbData.mData);
                if (result != null) {
                    // update memory cache
                    mLastResult = result;
                    mLastData = dbData;
                    mLastData.mData = STUB_DATA;
                    return result;
                }
            }

            // fallback to memCache
            if (!KVTDBData.isEmptyValue(mLastData)) {
                // A stale memory target is still returned rather than nothing.
                apiResult = mLastResult;
            } else {
                apiResult = null;
            }

            // TODO: RETRY LATER
        }

        return apiResult;
    }

    // -------------------------------------------------------------------------
    // mdata: api

    private static BLMDTarget requestFromMDataApQuietlyi(Context context,
            HttpCacheSaver cacheSaver) {
        BLMDTarget result = null;

        try {
            result = requestFromMDataApi(context, cacheSaver);
        } catch (BLMDException e) {
        }

        return result;
    }

    private static BLMDTarget requestFromMDataApi(Context context, HttpCacheSaver cacheSaver)
            throws BLMDException {
        // Fixed host and path; the request takes no parameters.
        final Uri.Builder uribuilder = Uri.parse("http://app.bilibili.com").buildUpon();
        uribuilder.path("mdata/android3/android3.ver");
        String url = uribuilder.toString();

        try {
            // The caller reads cacheSaver.mStringBuilder afterwards as the raw body to store, so
            // the same saver must be passed through here.
            JSONObject jRoot = HttpManager.executeGetForJSONObject(context, url, cacheSaver);
            BLMDTarget result = parseFromMDataApi(jRoot);
            return result;
        } catch (IOException e) {
            // Transport, HTTP and JSON failures are all wrapped so the quiet wrapper can catch a
            // single type.
            throw new BLMDException(e);
        } catch (HttpException e) {
            throw new BLMDException(e);
        } catch (JSONException e) {
            throw new BLMDException(e);
        }
    }

    /**
     * Any parse failure becomes null, so callers treat bad stored text like a missing row.
     */
    private static BLMDTarget parseFromMDataApiQuietly(String text) {
        BLMDTarget result = null;

        try {
            result = parseFromMDataApi(text);
        } catch (BLMDException e) {
        }

        return result;
    }

    /**
     * Rejects empty text and any root that is not an object; for example the text "[]" parses to
     * an array and is refused.
     */
    private static BLMDTarget parseFromMDataApi(String text) throws BLMDException {
        if (TextUtils.isEmpty(text))
            throw new BLMDException("target: invalid mdata json");

        Object oRoot = null;
        try {
            oRoot = new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            throw new BLMDException(e);
        }

        if (oRoot == null)
            throw new BLMDException("target: null mdata json");

        if (!(oRoot instanceof JSONObject))
            throw new BLMDException("target: invalid mdata json object");

        return parseFromMDataApi((JSONObject)oRoot);
    }

    /**
     * The upgrade node and a non-empty url are required. For {"upgrade":{"url":"u","ver":3}}, the
     * map gets one module with url u and version 3; other top-level keys are ignored.
     */
    private static BLMDTarget parseFromMDataApi(JSONObject jRoot) throws BLMDException {
        BLMDTarget result = new BLMDTarget();

        BLJSONNode jModUpgrade = new BLJSONObject(jRoot).opt(BLMDModule.MOD_UPGRADE);
        if (jModUpgrade.isNull())
            throw new BLMDException("target: can not find module: " + BLMDModule.MOD_UPGRADE);

        BLMDModule moduleUpgrade = new BLMDModule(BLMDModule.MOD_UPGRADE);
        moduleUpgrade.mUrl = jModUpgrade.opt("url").optString();
        moduleUpgrade.mVersion = jModUpgrade.opt("ver").optInt();

        if (TextUtils.isEmpty(moduleUpgrade.mUrl))
            throw new BLMDException("target: empty url for module: " + BLMDModule.MOD_UPGRADE);

        // fill result
        result.mModuleMap.put(moduleUpgrade.mName, moduleUpgrade);

        return result;
    }

    // sqlite
    public static class DBStorage extends KVTDBDataStorage {

        /**
         * Every read and write uses this one key, so the storage holds at most the value under it.
         */
        private final static String KEY = "key";

        public DBStorage(Context context) {
            super(context, DBNAME);
        }

        public final void writeQuietly(String value) {
            try {
                write(KEY, value);
            } catch (SQLException e) {
            }
        }

        /**
         * An SQLException gives null, so callers handle database failures the same way as a
         * missing row.
         */
        public final KVTDBData findQuietly() {
            KVTDBData ret = null;

            try {
                final KVTDBData data = openDBHelper().execute_Find(KEY);
                ret = data;
            } catch (SQLException e) {
            }

            return ret;
        }
    }
}
