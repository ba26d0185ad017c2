/*
 * Builds and caches the app's category tree: a root node, an optional live entry, and top-level
 * categories with their nested children parsed from a JSON document. The JSON comes from a cached
 * copy in the app files directory when it parses and yields children, and otherwise from the
 * bundled asset. Each first build of the root also starts a background thread that refreshes the
 * cached file from the network once it is older than the configured cache duration. The root is
 * built once and kept in a static field, and the registry flattens it into a tid-keyed map that
 * the name and parent queries read.
 */
package tv.danmaku.bili.api.category;

import android.content.Context;
import android.os.Environment;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.app.AppConfig;
import tv.danmaku.org.apache.commons.io.IOUtils;

public class CategoryManager {

    /**
     * Negative ids kept apart from the positive tids parsed from the category JSON; nothing in
     * this class registers them.
     */
    public static final int LOCAL_TID_ADV_DANMAKU = -1001;
    public static final int LOCAL_TID_TEST_VIDEO = -1002;

    /**
     * T_NONE is used as the root's parent tid and T_ROOT as the root's own tid when the root is
     * built.
     */
    public static final int T_NONE = -1;
    public static final int T_ROOT = 0;

    public static final int T1_ANIME = 1;
    public static final int T1_BANGUMI = 13;
    public static final int T1_DANCE = 129;
    public static final int T1_GAME = 4;
    public static final int T1_ENTERTAINMENT = 5;
    public static final int T1_KICHIKU = 119;
    public static final int T1_SCI_TECH = 36;
    public static final int T1_MUSIC = 3;
    public static final int T1_FILM = 23;
    public static final int T1_TV = 11;
    /**
     * Tid of the live entry added directly under the root; it has no entry in sResouces and passes
     * its own drawable.
     */
    public static final int T1_LIVE = 131072;

    public static final int T2_KICHIKU__DIM3 = 22;
    public static final int T2_KICHIKU__DIM2 = 26;
    public static final int T2_KICHIKU__VOCALOID = 126;
    public static final int T2_KICHIKU__TUTORIAL = 127;

    public static final int T2_GAME__GAME = 17;
    public static final int T2_GAME__PLAY = 18;
    public static final int T2_GAME__MUGEN = 19;
    public static final int T2_GAME__SPORTS = 60;

    public static final int T2_MUSIC__COVER = 31;
    public static final int T2_DANCE__DANCE = 20;
    public static final int T2_MUSIC__VOCALOID = 30;
    public static final int T2_MUSIC__DIM3 = 29;
    public static final int T2_MUSIC__MV = 28;
    public static final int T2_MUSIC__INSTRUMENT = 59;
    public static final int T2_MUSIC__COLLECTION = 130;
    public static final int T2_ENTERTAINMENT__LIFE = 21;
    public static final int T2_ENTERTAINMENT__TV_SHOW = 71;
    public static final int T2_ENTERTAINMENT__FOOD = 76;
    public static final int T2_ENTERTAINMENT__KOREA = 131;
    public static final int T2_SCI_TECH__EXTRA = 124;
    public static final int T2_SCI_TECH__WILD_TECH = 122;
    public static final int T2_SCI_TECH__GLOBAL = 39;
    public static final int T2_SCI_TECH__DOCUMENTARY = 37;
    public static final int T2_BANGUMI__ON_AIR = 33;

    public static final int T2_BANGUMI__END = 32;
    public static final int T2_FILM__MOVIE = 83;
    public static final int T2_TV__SERIALS_END = 34;
    public static final int T2_ANIME__MAD_AMV = 24;
    public static final int T2_ANIME__ORIG = 47;
    public static final int T2_ANIME__GENERAL = 27;
    public static final int T2_ANIME__MMD_3D = 25;
    public static final int T2_FILM__PV = 82;
    public static final int T2_MICRO_FILM = 85;
    public static final int T2_TV__SERIALS = 15;
    public static final int T2_TV__SFX = 86;
    public static final int T2_TV__PREVUE = 128;

    public static final int T3_MUSIC__VOCALOID__VOCALOID = 56;
    public static final int T3_MUSIC__VOCALOID__UTAU = 57;
    public static final int T3_MUSIC__VOCALOID__CHINESE = 58;
    public static final int T3_MUSIC__MV__OP_ED = 54;
    public static final int T3_MUSIC__MV__EXTRA = 55;
    public static final int T3_TV__SERIALS_END__CHINESE = 87;
    public static final int T3_TV__SERIALS_END__JAPANESE = 88;
    public static final int T3_TV__SERIALS_END__AMERICAN = 89;
    public static final int T3_TV__SERIALS_END__EXTRA = 90;
    public static final int T3_TV__SFX__TOKUSATSU = 91;
    public static final int T3_TV__SFX__PUPPETRY = 92;
    public static final int T3_TV__SERIALS__CHINESE = 110;
    public static final int T3_TV__SERIALS__JAPANESE = 111;
    public static final int T3_TV__SERIALS__AMERICAN = 112;
    public static final int T3_TV__SERIALS__EXTRA = 113;
    public static final int T3_BANGUMI__END_OVA = 94;
    public static final int T3_BANGUMI__ON_AIR_OVA = 120;
    public static final int T3_ANIME__ORIG__ANIME = 48;
    public static final int T3_ANIME__ORIG__DUBBING = 49;
    public static final int T3_ANIME__MAD_3D__DANCE = 43;
    public static final int T3_ANIME__MAD_3D__STORY = 44;
    public static final int T3_ANIME__MAD_3D__ORIG_MODEL = 45;
    public static final int T3_ANIME__MAD_3D__EXTRA = 46;
    public static final int T3_ANIME__GENERAL__TOUHOU = 50;
    public static final int T3_ANIME__GENERAL__INFORMATION = 51;
    public static final int T3_ANIME__GENERAL__TALK = 52;
    public static final int T3_ANIME__GENERAL__EXTRA = 53;
    public static final int T3_GAME__GAME__PV = 61;
    public static final int T3_GAME__PLAY__PC_GAME = 64;
    public static final int T3_GAME__PLAY__ONLINE_GAME = 65;
    public static final int T3_GAME__PLAY__TV_GAME = 66;
    public static final int T3_GAME__PLAY__EXTRA = 67;
    public static final int T3_GAME__GAME__EXTRA = 63;
    public static final int T3_ENTERTAINMENT__FOOD__FOOD = 80;
    public static final int T3_ENTERTAINMENT__FOOD__COOK = 81;
    public static final int T3_ENTERTAINMENT__ANIMALS = 75;
    public static final int T3_ENTERTAINMENT__ANIMALS__CATS = 77;
    public static final int T3_ENTERTAINMENT__ANIMALS__DOGS = 78;
    public static final int T3_ENTERTAINMENT__ANIMALS__EXTRA = 79;
    public static final int T3_ENTERTAINMENT__LIFE__SPORTS = 72;
    public static final int T3_ENTERTAINMENT__LIFE__SKETCH = 73;
    public static final int T3_ENTERTAINMENT__LIFE__EXTRA = 74;
    public static final int T3_ENTERTAINMENT__KOREA__MUSIC = 132;
    public static final int T3_ENTERTAINMENT__KOREA__TV_SHOW = 133;
    public static final int T3_ENTERTAINMENT__KOREA__EXTRA = 134;
    public static final int T3_SCI_TECH__WILD_TECH_OTAKU = 40;
    public static final int T3_SCI_TECH__WILD_TECH_GK = 123;
    public static final int T3_SCI_TECH__WILD_TECH_TUTORIAL = 105;
    public static final int T3_SCI_TECH__EXTRA__TED_TALKS = 103;
    public static final int T3_SCI_TECH__EXTRA__FUN = 108;
    public static final int T3_SCI_TECH__EXTRA__OPEN_CLASS = 104;
    public static final int T3_SCI_TECH__EXTRA__HUMANITY = 107;
    public static final int T3_SCI_TECH__GLOBAL__DIGITAL = 95;
    public static final int T3_SCI_TECH__GLOBAL__SMARTPHONE = 97;
    public static final int T3_SCI_TECH__GLOBAL__MILITARY = 96;
    public static final int T3_SCI_TECH__GLOBAL__EXTRA = 98;
    public static final int T3_SCI_TECH__DOCUMENTARY__DISCOVERY = 100;
    public static final int T3_SCI_TECH__DOCUMENTARY__BBC_DOCUMENTARY = 99;
    public static final int T3_SCI_TECH__DOCUMENTARY__EXTRA = 125;
    public static final int T3_SCI_TECH__DOCUMENTARY__NHK = 102;
    public static final int T3_SCI_TECH__DOCUMENTARY__NAT_GEO = 101;

    // GAMES
    public static final int T3_GAME__SPORTS__MATCH = 68;
    public static final int T3_GAME__SPORTS__COMMENTATION = 69;
    public static final int T3_GAME__SPORTS__EXTRA = 70;

    /**
     * Home-page drawables for top-level tids; SparseIntArray.get returns 0 for an unlisted tid,
     * which fillCategoryMeta turns into the placeholder drawable.
     */
    private static SparseIntArray sResouces = new SparseIntArray();
    static {
        sResouces.put(T1_BANGUMI, R.drawable.ic_cate_bangumi);
        sResouces.put(T1_ANIME, R.drawable.ic_cate_animation);
        sResouces.put(T1_MUSIC, R.drawable.ic_cate_music);
        sResouces.put(T1_DANCE, R.drawable.ic_cate_dance);
        sResouces.put(T1_GAME, R.drawable.ic_cate_game);
        sResouces.put(T1_ENTERTAINMENT, R.drawable.ic_cate_entertainment);
        sResouces.put(T1_KICHIKU, R.drawable.ic_cate_kichiku);
        sResouces.put(T1_SCI_TECH, R.drawable.ic_cate_science);
        sResouces.put(T1_FILM, R.drawable.ic_cate_movie);
        sResouces.put(T1_TV, R.drawable.ic_cate_tv);
    }

    public static final int T_LEVEL_INVALID = -1;
    /**
     * Depth values stored in CategoryMeta.mLevel: the root is 0 and each addChild adds one, so
     * entries from the JSON root list are level 1 and their children level 2.
     */
    public static final int T_LEVEL_1 = 1;
    public static final int T_LEVEL_2 = 2;
    public static final int T_LEVEL_3 = 3;
    public static final int T_LEVEL_ROOT = 0;

    private static CategoryMeta sRootMeta;
    private static SparseArray<CategoryMeta> sMetaRegistery;

    /**
     * Shared by the download thread and addCategoryMetaFromJsonFile so the cached file is never
     * written while it is being read.
     */
    private static final Object sFileLock = new Object();
    private static final String CATEGORY_JSON_DIR = "data";
    private static final String CATEGORY_ASSET_PATH = CATEGORY_JSON_DIR + "/" + "cate.json";
    private static final String CATEGORY_JSON_FILE = "cate.json";


    /**
     * Prefers the app-specific external directory when storage is mounted, and falls back to the
     * internal files directory when it is unmounted or getExternalFilesDir returns null; creates
     * the directory if missing, ignoring whether mkdirs succeeds.
     */
    private static File getFilesDirectory(final Context context, String type) {
        File file = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = getExternalFilesDir(context, type);
        }
        if (file == null) {
            file = new File(context.getFilesDir(), type);
        }
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private static File getExternalFilesDir(final Context context, String type) {
        return context.getExternalFilesDir(type);
    }


    /**
     * Location of the downloaded copy; the bundled copy lives in assets at CATEGORY_ASSET_PATH.
     */
    private static File getCateJsonFile(final Context context) {
        final File dir = getFilesDirectory(context, CATEGORY_JSON_DIR);
        return new File(dir, CATEGORY_JSON_FILE);
    }


    /**
     * Goes through the registry, so the first call builds the whole tree; returns null for an
     * unregistered tid.
     */
    public static CategoryMeta getCategoryMeta(final Context context, int tid) {
        return getMetaRegistery(context).get(tid);
    }

    /**
     * Walks parent links until the level is at or below the requested one, then keeps the node
     * only if it landed exactly there. Example: a level-3 tid asked for level 1 climbs twice to
     * its top-level ancestor; a level-1 tid asked for level 3 never enters the loop and the
     * mismatch yields null. A parent tid missing from the registry also ends in null.
     */
    public static CategoryMeta getParentAtLevel(final Context context, int tid, int level) {
        CategoryMeta meta = getCategoryMeta(context, tid);
        // Go up
        while (meta != null && meta.mLevel > level) {
            meta = getCategoryMeta(context, meta.mParentTid);
        }
        // Assert meta.mLevel == level || meta.mLevel <level
        meta = (meta != null && meta.mLevel == level) ? meta : null;
        return meta;
    }

    /**
     * Unknown tids map to tname_unknown; metas built from JSON carry 0 here, which getStringByTid
     * treats as having no resource.
     */
    public static int getStringIdByTid(final Context context, int tid) {
        CategoryMeta meta = getCategoryMeta(context, tid);
        int resId = meta == null ? R.string.tname_unknown : meta.mNameResId;
        return resId;
    }

    public static String getMetaNameByTid(final Context context, int tid) {
        CategoryMeta meta = getCategoryMeta(context, tid);
        String name = meta == null ? "" : meta.mNameString;
        return name;
    }

    /**
     * A non-zero resource id wins, as for the live entry; JSON-built nodes have 0, so their stored
     * typename is returned instead.
     */
    public static String getStringByTid(final Context context, int tid) {
        int resId = getStringIdByTid(context, tid);
        String name;
        if (resId != 0) {
            name = context.getString(resId);
        } else {
            name = getMetaNameByTid(context, tid);
        }

        return name;
    }

    /**
     * Builds the tid map once, registering the root and every descendant, visible or hidden,
     * including the root tid itself. It asks for the tree with the live entry, but a root already
     * cached without it is used as is.
     */
    public synchronized static SparseArray<CategoryMeta> getMetaRegistery(final Context context) {
        if (sMetaRegistery != null) {
            return sMetaRegistery;
        }

        sMetaRegistery = new SparseArray<>();
        CategoryMeta rootMeta = getRootCategoryMeta(context);
        rootMeta.registerTo(sMetaRegistery);
        return sMetaRegistery;
    }

    /**
     * Background refresh of the cached JSON: skips when the file is younger than
     * AppConfig.CACHE_DUR__CATEGORY_META_DATA milliseconds, otherwise waits two seconds and copies
     * the network response over the file. The running process keeps the tree it already built, so
     * a new file is only read by a later process's first build.
     */
    private static void downloadCateJsonAsync(final Context context) {
        new Thread() {
            @Override
            public void run() {
                File cateJsonFile = getCateJsonFile(context);

                if (cateJsonFile.exists() && cateJsonFile.isFile()) {
                    long lastModified = cateJsonFile.lastModified();
                    long now = System.currentTimeMillis();
                    // Age is measured from the file's modification time, which each download
                    // resets by rewriting the file.
                    if (now - lastModified < AppConfig.CACHE_DUR__CATEGORY_META_DATA) {
                        DebugLog.i(TAG, "over frequent, lastModified:" + lastModified + ",time:" + now);
                        return;
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (sFileLock) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        String cateJson = "http://app.example/category.json";
                        URL url = new URL(cateJson);
                        // The output stream is opened, emptying the file, before the connection is
                        // made, so a failed request leaves a file that fails to parse and the
                        // reader falls back to the asset.
                        out = new FileOutputStream(cateJsonFile);
                        in = url.openStream();

                        IOUtils.copy(in, out);
                    } catch (FileNotFoundException e) {
                        DebugLog.printStackTrace(e);
                    } catch (IOException e) {
                        DebugLog.printStackTrace(e);
                    } catch (Exception e) {
                        DebugLog.printStackTrace(e);
                    } finally {
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(out);
                    }
                }
            }
        }.start();

    }

    protected static final String TAG = "CategoryManager";

    /**
     * Builds the root once per process; later calls return it whatever withLive is, so the first
     * caller decides whether the live entry exists. Parse exceptions are caught here, leaving any
     * children added before the failure attached.
     */
    public synchronized static CategoryMeta getRootCategoryMeta(final Context context, boolean withLive) {
        if (sRootMeta != null) {
            return sRootMeta;
        }
        downloadCateJsonAsync(context);
        sRootMeta = new CategoryMeta(T_ROOT, T_NONE, T_LEVEL_ROOT, 0, "root", false, 0, true);
        if (withLive) {
            // Added before the JSON children, so the live entry comes first in the ordered child
            // lists.
            sRootMeta.addChild(T1_LIVE, R.string.BiliT1_LIVE, "live", true, R.drawable.ic_cate_live, true);
        }
        {
            try {
                addCategoryMetaFromJsonFile(context, sRootMeta);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sRootMeta;
    }

    public synchronized static CategoryMeta getRootCategoryMeta(Context context) {
        return getRootCategoryMeta(context, true);
    }

    /**
     * Tries the cached file first and returns only if it parsed and left the root with more than
     * one visible child; with the live entry present, that means at least one category came from
     * the file. Otherwise it parses the bundled asset into the same root, outside the lock since
     * the asset is not shared.
     */
    private static void addCategoryMetaFromJsonFile(final Context context, CategoryMeta rootMeta) throws IOException, JSONException {
        boolean ok = false;
        synchronized (sFileLock) {
            File cateJsonFile = getCateJsonFile(context);
            if (cateJsonFile.exists() && cateJsonFile.isFile()) {
                InputStream instream = new FileInputStream(cateJsonFile);
                ok = fillCategoryMeta(context, instream, rootMeta);
                if (ok && rootMeta.getChildren().size() > 1) {
                    return;
                }
            }
        }
        // A failure to open the asset propagates as IOException to getRootCategoryMeta.
        fillCategoryMeta(context, context.getAssets().open(CATEGORY_ASSET_PATH), rootMeta);
    }

    /**
     * Expects an object whose root array lists top-level categories by tid and typename, and whose
     * child object maps a parent tid, as a string key, to its children's array. Top-level entries
     * are visible and navigable and get a drawable from sResouces or the placeholder; a missing
     * tid reads as 0. Any exception, including a non-object entry in the root array, returns
     * false; the stream is closed in every case.
     */
    private static boolean fillCategoryMeta(final Context context, InputStream instream, CategoryMeta rootMeta) {
        boolean ok = false;
        try {
            String json = IOUtils.toString(instream, Xml.Encoding.UTF_8.toString());
            JSONObject object = new JSONObject(json);
            JSONArray root = object.optJSONArray("root");
            // An absent or empty root array counts as failure, which sends the caller on to the
            // asset.
            if (root == null || root.length() <= 0) {
                return false;
            }

            for (int i = 0; i < root.length(); i++) {
                JSONObject category = root.optJSONObject(i);
                int tid = category.optInt("tid");
                String name = category.optString("typename");
                CategoryMeta cate = rootMeta.addChild(tid, 0, name, true, sResouces.get(tid) == 0 ? R.drawable.ic_cate_placehold : sResouces.get(tid), true);
                fillCategoryMeta(object, cate, tid);
            }
            ok = true;
        } catch (IOException e) {
            ok = false;
        } catch (JSONException e) {
            ok = false;
        } catch (Exception e) {
            ok = false;
        } finally {
            try {
                instream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    /**
     * Seeds the ancestor path with the top-level tid so a child list pointing back to it is
     * skipped.
     */
    private static void fillCategoryMeta(JSONObject root, CategoryMeta cate, int rootTid) {
        Set<Integer> path = new HashSet<>();
        path.add(rootTid);
        fillCategoryMeta(root, cate, rootTid, path);
    }

    /**
     * Depth-first: looks up the array keyed by parentTid, attaches each entry under cate and
     * recurses with its tid. path holds the tids on the current branch, added before and removed
     * after the recursion, so a cycle is cut while the same tid may still appear on other
     * branches. Example: child map 1 → [24], 24 → [1] adds 24 under 1, then skips 1 under 24.
     */
    private static void fillCategoryMeta(JSONObject root, CategoryMeta cate, int parentTid, Set<Integer> path) {
        JSONObject childMap = root.optJSONObject("child");
        if (childMap == null) {
            return;
        }
        JSONArray childs = childMap.optJSONArray(String.valueOf(parentTid));
        if (childs == null || childs.length() <= 0) {
            return;
        }
        for (int i = 0; i < childs.length(); i++) {
            JSONObject child = childs.optJSONObject(i);
            if (child == null) {
                continue;
            }
            int tid = child.optInt("tid");
            if (path.contains(tid)) {
                continue;
            }
            // Entries without a typename get an empty name, which getStringByTid returns as is.
            String name = child.optString("typename", "");
            CategoryMeta cateMeta = cate.addChild(tid, 0, name);
            path.add(tid);
            fillCategoryMeta(root, cateMeta, tid, path);
            path.remove(tid);
        }
    }
}
