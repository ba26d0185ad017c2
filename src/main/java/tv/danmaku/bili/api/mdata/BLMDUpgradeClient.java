/*
 * Singleton client that loads the upgrade file list, whose URL and version come from the upgrade
 * module of BLMDTargetClient. It uses the same memory, SQLite and web tiers as that client, but
 * cached data is tied to the module: database rows are keyed by the module version as text, and a
 * memory hit also needs the same module version and URL. Each database write clears the table
 * inside a transaction, so only the most recently written version stays. getCurrent reads cached
 * data without requesting the list itself.
 */
package tv.danmaku.bili.api.mdata;

import android.content.Context;
import android.database.SQLException;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.http.HttpCacheSaver;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.kvtdatabase.KVTDB;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.utils.jsonhandle.BLJSONNode;
import tv.danmaku.bili.utils.jsonhandle.BLJSONObject;
import tv.danmaku.ijk.media.player.pragma.DebugLog;
import tv.danmaku.org.apache.http.util.TextUtils;

public final class BLMDUpgradeClient {

    private final static String    DBNAME         = "B943A6C7";
    /**
     * 3600 * 1000 = 3,600,000, passed as the expiry span to KVTDBData.isExpiredValue.
     */
    private final static long      CACHE_DURATION = 3600 * 1000;
    private static final String    STUB_DATA      = "-";

    private static final String TAG = "BLMDUpgradeClient";

    private static volatile BLMDUpgradeClient sInstance;

    public static synchronized BLMDUpgradeClient defaultClient(Context context) {
        if (sInstance == null) {
            if (context == null)
                return null;

            // The target client is created, or reused, with the same context, and this instance
            // then depends on it for every module lookup.
            sInstance = new BLMDUpgradeClient(context,
                    BLMDTargetClient.defaultClient(context));
        }
        return sInstance;
    }

    private Context             mAppContext;
    private BLMDUpgradeClient.DBStorage mDBStorage;
    private BLMDTargetClient    mMDTargetClient;

    private BLMDUpgradeClient(Context context, BLMDTargetClient mdClient) {
        mAppContext = context.getApplicationContext();
        mDBStorage = new BLMDUpgradeClient.DBStorage(mAppContext);
        mMDTargetClient = mdClient;
    }

    // cache result
    private KVTDBData    mLastData;
    private BLMDUpgrade mLastResult;
    /**
     * Together with mLastModuleUrl, this records which module the memory cache was built for.
     */
    private int          mLastModuleVersion;
    private String       mLastModuleUrl;

    /**
     * force reaches only the module lookup. The list itself still goes through the caches, but a
     * new module version or URL misses both the memory check and the database key.
     */
    public synchronized BLMDUpgrade load(boolean force) throws BLMDException {
        BLMDModule module = mMDTargetClient.loadModule_Upgrade(force);
        Assure.checkNotNull(module);

        return load(module);
    }

    /**
     * A null result from loadQuietly becomes a BLMDException.
     */
    private synchronized BLMDUpgrade load(BLMDModule moduleUpgrade) throws BLMDException {
        BLMDUpgrade result = loadQuietly(moduleUpgrade);
        if (result != null)
            return result;

        throw new BLMDException("null BLMDUpgrade");
    }

    private synchronized BLMDUpgrade loadQuietly(BLMDModule moduleUpgrade) {
        // A half-set pair is cleared so the checks below see both parts or neither.
        if (mLastData == null || mLastResult == null) {
            mLastData = null;
            mLastResult = null;
        }

        // check memory cache
        if (!KVTDBData.isExpiredValue(mLastData, CACHE_DURATION)
                && moduleUpgrade.mVersion == mLastModuleVersion
                && moduleUpgrade.mUrl != null && moduleUpgrade.mUrl.equals(mLastModuleUrl)) {
            return mLastResult;
        }

        // check sqlite cache
        KVTDBData dbData = mDBStorage.findQuietly(moduleUpgrade.mVersion);
        if (!KVTDBData.isExpiredValue(dbData, CACHE_DURATION)) {
            // parse debData
            BLMDUpgrade result = parseFromMDataApiQuietly(dbData.mData);
            if (result != null) {
                // update memory cache
                mLastResult = result;
                mLastData = dbData;
                // Only the timestamp is kept in memory; the version and URL below record what this
                // cache belongs to.
                mLastData.mData = STUB_DATA;
                mLastModuleVersion = moduleUpgrade.mVersion;
                mLastModuleUrl = moduleUpgrade.mUrl;
                return result;
            } else {
                // clear invalid dbdata
                dbData = null;
            }
        }

        // retrieve from web api
        HttpCacheSaver cacheSaver = new HttpCacheSaver();
        // The list is fetched from the URL given by the module, not from a fixed address.
        BLMDUpgrade apiResult = requestFromMDataApQuietlyi(mAppContext,
                moduleUpgrade.mUrl, cacheSaver);
        if (apiResult != null) {
            // update memory cache and db cache
            KVTDBData apiData = new KVTDBData();
            apiData.mData = cacheSaver.mStringBuilder.toString();
            apiData.mTimeStamp = KVTDB.getCurrentTimeStamp();
            // Clears older rows and stores this body under the module version.
            mDBStorage.writeQuietly(moduleUpgrade.mVersion, apiData.mData);

            mLastResult = apiResult;
            mLastData = apiData;
            mLastData.mData = STUB_DATA;
            mLastModuleVersion = moduleUpgrade.mVersion;
            mLastModuleUrl = moduleUpgrade.mUrl;
        } else {
            // fallback to dbCache
            if (!KVTDBData.isEmptyValue(dbData)
                    && (mLastData == null || dbData.mTimeStamp > mLastData.mTimeStamp)) {
                // parse debData
                BLMDUpgrade result = parseFromMDataApiQuietly(dbData.mData);
                // The parsed list must also have a higher version than the memory one: memory 4
                // and database 5 takes the database copy, while an equal version falls through to
                // memory.
                if (result != null
                        && (mLastResult == null || result.mVersion > mLastResult.mVersion)) {
                    // update memory cache
                    mLastResult = result;
                    mLastData = dbData;
                    mLastData.mData = STUB_DATA;
                    mLastModuleVersion = moduleUpgrade.mVersion;
                    mLastModuleUrl = moduleUpgrade.mUrl;
                    return result;
                }
            }

            // fallback to memCache
            if (!KVTDBData.isEmptyValue(mLastData)) {
                apiResult = mLastResult;
            } else {
                apiResult = null;
            }

            // TODO: RETRY LATER
        }

        return apiResult;
    }

    /**
     * Returns the memory result without any expiry or module check. Otherwise it loads the module,
     * which can reach the network through the target client, and reads the row for that version
     * ignoring expiry. It returns null if the row does not parse and throws if no row exists.
     */
    public synchronized BLMDUpgrade getCurrent() throws BLMDException {
        if (mLastResult != null)
            return mLastResult;

        // load module
        BLMDModule moduleUpgrade = mMDTargetClient.loadModule_Upgrade(false);
        Assure.checkNotNull(moduleUpgrade);

        // check sqlite cache
        KVTDBData dbData = mDBStorage.findQuietly(moduleUpgrade.mVersion);
        if (dbData != null) {
            BLMDUpgrade result = parseFromMDataApiQuietly(dbData.mData);
            return result;
        }

        throw new BLMDException();
    }

    // -------------------------------------------------------------------------
    // mdata: api

    private static BLMDUpgrade requestFromMDataApQuietlyi(Context context, String url,
            HttpCacheSaver cacheSaver) {
        BLMDUpgrade result = null;

        try {
            // Any BLMDException from the request or parse becomes null.
            result = requestFromMDataApi(context, url, cacheSaver);
        } catch (BLMDException e) {
        }

        return result;
    }

    private static BLMDUpgrade requestFromMDataApi(Context context, String url,
            HttpCacheSaver cacheSaver) throws BLMDException {
        // The raw body is left in cacheSaver for the caller to store.
        try {
            JSONObject jRoot = HttpManager.executeGetForJSONObject(context, url, cacheSaver);
            BLMDUpgrade result = parseFromMDataApi(jRoot);
            return result;
        } catch (IOException e) {
            throw new BLMDException(e);
        } catch (HttpException e) {
            throw new BLMDException(e);
        } catch (JSONException e) {
            throw new BLMDException(e);
        }
    }

    /**
     * Parse failures become null, so bad stored text is treated like no data.
     */
    private static BLMDUpgrade parseFromMDataApiQuietly(String text) {
        BLMDUpgrade result = null;

        try {
            result = parseFromMDataApi(text);
        } catch (BLMDException e) {
        }

        return result;
    }

    /**
     * Empty text or a root that is not a JSON object is rejected before field parsing.
     */
    private static BLMDUpgrade parseFromMDataApi(String text) throws BLMDException {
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
     * Builds the result from version and list. A missing list throws, but invalid entries are only
     * logged and skipped, so a list with no valid files still gives an empty map.
     */
    private static BLMDUpgrade parseFromMDataApi(JSONObject jRoot) throws BLMDException {
        BLMDUpgrade result = new BLMDUpgrade();

        BLJSONObject jRootNode = new BLJSONObject(jRoot);

        // version
        result.mVersion = jRootNode.opt("version").optInt();

        // list
        BLJSONNode jFileList = jRootNode.opt("list");
        if (jFileList.isNull())
            throw new BLMDException("target: can not find module: " + BLMDModule.MOD_UPGRADE);

        int count = jFileList.length();
        for (int i = 0; i < count; ++i) {
            BLJSONNode jFile = jFileList.opt(i);

            String type = jFile.opt("type").optString();
            if (TextUtils.isEmpty(type)) {
                DebugLog.efmt(TAG, "BLMDUpgrade empty type");
                continue;
            }
            // Only file and http types are accepted, in any letter case; for example, FILE passes.
            if (!type.equalsIgnoreCase("file")
                    && !type.equalsIgnoreCase("http")) {
                DebugLog.wfmt(TAG, "BLMDUpgrade unknown type %s", type);
                continue;
            }

            String path = jFile.opt("path").optString();
            if (TextUtils.isEmpty(path)) {
                DebugLog.efmt(TAG, "BLMDUpgrade empty path");
                continue;
            }

            BLMDUpgradeFile moduleFile = new BLMDUpgradeFile(path);
            moduleFile.mUrl = jFile.opt("url").optString();
            moduleFile.mMD5 = jFile.opt("md5").optString();
            // A missing size defaults to -1 and is rejected below, so each kept file has size 0 or
            // more.
            moduleFile.mSize = jFile.opt("size").optLong(-1);
            // ver defaults to -1 and is not checked, so files without it are still kept.
            moduleFile.mVersion = jFile.opt("ver").optInt(-1);

            if (TextUtils.isEmpty(moduleFile.mUrl)) {
                DebugLog.efmt(TAG, "BLMDUpgrade empty url: %s", path);
                continue;
            }

            if (TextUtils.isEmpty(moduleFile.mMD5)) {
                DebugLog.efmt(TAG, "BLMDUpgrade empty md5: %s", path);
                continue;
            }

            if (moduleFile.mSize < 0) {
                DebugLog.efmt(TAG, "BLMDUpgrade invalid size %d: %s",
                        moduleFile.mSize, path);
                continue;
            }

            // matched
            result.mFileMap.put(moduleFile.mPath, moduleFile);
        }

        // empty file-list is OK

        return result;
    }

    // sqlite
    public static class DBStorage extends KVTDBDataStorage {

        public DBStorage(Context context) {
            super(context, DBNAME);
        }

        /**
         * setTransactionSuccessful is reached only when both clear and write succeed;
         * endTransaction runs in finally whenever a transaction was begun. An SQLException is
         * swallowed.
         */
        public final void writeQuietly(int vercode, String value) {
            Transaction tran = null;
            try {
                tran = beginTransaction();
                clear(tran);
                write(tran, String.valueOf(vercode), value);
                tran.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                if (tran != null)
                    tran.endTransaction();
            }
        }

        /**
         * Uses the same version-as-text key as writeQuietly; an SQLException gives null.
         */
        public final KVTDBData findQuietly(int vercode) {
            KVTDBData ret = null;

            try {
                final KVTDBData data = openDBHelper().execute_Find(String.valueOf(vercode));
                ret = data;
            } catch (SQLException e) {
            }

            return ret;
        }
    }
}
