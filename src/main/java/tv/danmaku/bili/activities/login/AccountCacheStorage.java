/*
 * Stores login account names as keys in the key-value database kvtdb_accounts, on top of
 * KVTDBDataStorage. Callers can read the latest accounts a page at a time, write an account
 * asynchronously, or create a KVTDBLoader that pages the same database for a LoaderManager.
 */
package tv.danmaku.bili.activities.login;

import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;

import java.util.ArrayList;

import tv.danmaku.bili.kvtdatabase.KVTDBDataList;
import tv.danmaku.bili.kvtdatabase.KVTDBDataStorage;
import tv.danmaku.bili.kvtdatabase.KVTDBLoader;
import tv.danmaku.bili.kvtdatabase.KVTDBPager;

/**
 * 帐号缓存数据结构
 */
public class AccountCacheStorage extends KVTDBDataStorage {

    private static final String DATABASE_NAME = "kvtdb_accounts";

    public AccountCacheStorage(Context context) {
        super(context, DATABASE_NAME);
    }

    /**
     * 分页查询
     * @param page 從1開始
     * @param pagesize 每頁條數
     */
    public ArrayList<String> queryLatestAccountsByPage(int page, int pagesize) throws SQLException {
        // Pages are 1-based: page 1 with pagesize 10 gives offset 0, and page 3 gives offset 20.
        int offset = (page - 1) * pagesize;
        final KVTDBDataList kvtdbDataList = queryLatest(offset, pagesize);
        // Returns null when the query yields no list; otherwise it returns only the keys, which
        // are the account names.
        return kvtdbDataList == null ? null : kvtdbDataList.getKeys();
    }

    /**
     * 异步添加帐号缓存
     */
    public void asyncWriteAccounts(String account) {
        // The account is written as the key, with no value stored alongside it.
        asyncWrite(account, null);
    }

    /**
     * 创建获取帐号记录的Loader
     * @param context 上下文
     * @param args Loader参数，可以为空
     * @param tag loader tag
     * @param page 從1開始
     * @param pagesize 每頁條數
     */
    public static KVTDBLoader createLoader(Context context, Bundle args, Object tag,
                                           int page, int pagesize) {
        // KVTDBPager converts page and pagesize into the offset and limit that the loader queries
        // with.
        KVTDBPager pager = new KVTDBPager(page, pagesize);
        return new KVTDBLoader(context, args, tag, DATABASE_NAME, pager.getOffset(), pager.getLimit());
    }
}
