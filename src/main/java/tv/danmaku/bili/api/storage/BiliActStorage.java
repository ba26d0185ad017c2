/*
 * Reads and writes one cached JSON text for the activity share page in a key-value database,
 * always under the same fixed key. Access goes through a lazily created process-wide instance
 * built on the application context. Both save and load are synchronized on that instance, and
 * neither uses its Context argument.
 */
package tv.danmaku.bili.api.storage;

import android.content.Context;

import tv.danmaku.bili.MainApplication;
import tv.danmaku.bili.kvtdatabase.KVTDBData;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;

/**
 * 存储活动分享页面 数据 
 * 
 *
 */
public final class BiliActStorage extends KVTDBDataStorage {
    
    private static final String DATABASE_NAME = "kvtdb_asck_api";
    private static final String CACHE_KEY = "act";
    
    private static BiliActStorage sInstance;
    
    public static synchronized BiliActStorage getInstance() {
        return (sInstance != null ? sInstance : (sInstance = new BiliActStorage(MainApplication.getInstance())));
    }

    private BiliActStorage(Context context) {
        super(context, DATABASE_NAME);
    }
    
    /**
     * 保存读取信息通用方法
     * @param context
     * @param jsonText
     */
    public synchronized void save(Context context, String jsonText) {
        super.write(CACHE_KEY, jsonText);
    }
    
    /**
     * 读取活动分享页面 数据 通用方法
     * @return 保存的数据，不存在时返回 null
     */
    public synchronized String load(Context context) {
        KVTDBData data = super.find(CACHE_KEY);
        return data == null ? null : data.mData;
    }
}
