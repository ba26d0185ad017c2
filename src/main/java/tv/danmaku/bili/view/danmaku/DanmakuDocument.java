/*
 * Loads timed danmaku comments for a video from a fresh cache file, a downloaded copy or the
 * comment server, and parses each <d p="..."> entry into a CommentItem. Items are kept in a
 * TreeMap keyed by time in milliseconds, so playback can pull the groups that fall in a time
 * window. loadDanmaku picks the source, and each source goes through loadDanmakuFromStream and
 * parseDanmaku2. Every match must then pass the keyword filter, blocked-user list and validity
 * checks in appendRawDanmakuItem before it is stored. Live comments arrive separately as JSON
 * strings, pass through parseRawJsonDanmaku, and land in two synchronized lists: a short pending
 * queue drained by popLiveComments and a longer history copied by copyLiveCommentsTo. Flags
 * gathered while parsing are reported later by feedDanmakuInfo.
 */
package tv.danmaku.bili.view.danmaku;

import android.content.Context;
import android.net.Uri;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.StringHelper;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironmentManager;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;
import tv.danmaku.bili.view.danmaku.comment.CommentItemFactory;
import tv.danmaku.bili.view.danmaku.comment.CommentParseException;
import tv.danmaku.org.apache.commons.io.IOUtils;

public class DanmakuDocument {
    public static final int MAX_DANMAKU_ITEM = 15000;
    /**
     * Equals 1,800,000 ms; loadDanmaku reuses a cached file only when its last-modified time is
     * younger than this.
     */
    public static final long CACHE_DURATION = 1000 * 60 * 30;// 30 minutes
    public static final String TAG = DanmakuDocument.class.getName();

    /**
     * player script process
     */
    public static Pattern PatternPlayerScript = null;
    /**
     * Set by appendRawDanmakuItem when an item of COMMENT_TYPE_ABSOLUTE is seen; mHasMode8 is set
     * likewise for COMMENT_TYPE_SCRIPT, and mHasException when an entry fails to parse.
     * feedDanmakuInfo reports each flag that is set.
     */
    public boolean mHasMode7 = false;
    public boolean mHasMode8 = false;
    public boolean mHasException = false;

    /**
     * 按时间(毫秒)分组存放的弹幕
     */
    public TreeMap<Long, Collection<CommentItem>> mCommentStorage = new TreeMap<Long, Collection<CommentItem>>();
    /**
     * Script comments whose body contains a Player.seek(n); call; hasPlayerSeekScript tests this
     * list, and getTimeMSFromPlayerSeekScript reads the number from such a body.
     */
    public List<CommentItem> mPlayerScriptItems = new LinkedList<CommentItem>();

    /**
     * Pending live comments, capped at 10 by addLiveRawJsonDanmaku (oldest dropped first) and
     * drained by popLiveComments; compound operations on both live lists lock on this list.
     */
    public List<CommentItem> mLiveCommentStorage = Collections
            .synchronizedList(new LinkedList<CommentItem>());

    /**
     * The last 50 live comments added; it keeps them after popLiveComments drains the pending
     * queue, so copyLiveCommentsTo can still return them, and it counts toward isEmpty.
     */
    public List<CommentItem> mLiveCommentHistory = Collections
            .synchronizedList(new LinkedList<CommentItem>());
    /**
     * Static, so every instance shares it; loadDanmaku replaces it with the player's blocked user
     * ids, and appendRawDanmakuItem reads it, so it must be set before any parse.
     */
    private static Collection<String> mDanmakuBlockIds = null;

    /**
     * default pattern for danmaku body
     */
    private Pattern mPatterDanmakuItem = null;
    /**
     * Created lazily by parseDanmaku2 together with the item pattern; appendRawDanmakuItem calls
     * this filter, so it depends on parseDanmaku2 having run first.
     */
    private DanmakuKeywordsFilter mDanmkuKeywordsFilter = null;
    /**
     * Types of items that are neither absolute nor script and that CommentItem reports invalid;
     * because this is a set, each unknown type is reported once.
     */
    public HashSet<Integer> mModeUnknownSet = new HashSet<Integer>();
    /**
     * Next id for live comments that arrive without a positive id; it counts down from
     * Integer.MAX_VALUE.
     */
    private int mDanmakuIdCounter = Integer.MAX_VALUE;

    /**
     * Builds the remote XML address by appending cid plus ".xml" as an already-encoded path
     * segment, so cid is not percent-escaped.
     */
    public static String getDanmakuUrlFromCid(String cid) {
        Uri.Builder builder = Uri.parse("http://comment.bilibili.com").buildUpon();
        builder.appendEncodedPath(cid + ".xml");

        return builder.toString();
    }

    /**
     * Address that loadDanmakuFromRemote uses when the cid is empty; the vid is formatted after
     * "dm,".
     */
    public static String getDanmakuUrlFromVid_deprecated(String vid) {
        Uri.Builder builder = Uri.parse("http://comment.bilibili.com").buildUpon();
        builder.appendEncodedPath(String.format("dm,%s", vid));
        return builder.toString();
    }

    /**
     * Returns the .danmaku folder under the app cache directory, creating it and any missing
     * parents on first use; the result of mkdirs is not checked.
     */
    public static File getCacheDir(Context context) {
        File danmakuDir = new File(context.getCacheDir(), ".danmaku");
        if (!danmakuDir.exists()) {
            danmakuDir.mkdirs();
        }

        return danmakuDir;
    }

    /**
     * The cache file name is the cid with an .xml suffix, so each cid has one cached copy.
     */
    public static File getCachedFileFromCid(Context context, String cid) {
        return new File(getCacheDir(context), String.format("%s.xml", cid));
    }

    /**
     * Chooses a source in order. A cached file younger than CACHE_DURATION comes first. Then, on a
     * metered network or when only local danmaku is wanted, the downloaded copy is tried with the
     * server as fallback; otherwise the server is tried with the downloaded copy as fallback.
     * Blocked user ids are captured first because every parse path consults them.
     */
    public static DanmakuDocument loadDanmaku(Context context, PlayerParams playerParams)
            throws DanmakuLoadException {
        boolean isMetered = ConnectivityManagerHelper.isActiveNetworkMetered(context);
        mDanmakuBlockIds = new ArrayList<String>(playerParams.mDanmakuBlockUserIds);
        File cachedDanmaku = getCachedFileFromCid(context, playerParams.obtainResolveParams().mCid);

        // A stale cache file is left in place and skipped; only a fresh one that parses to an
        // empty document is deleted.
        if (cachedDanmaku.exists()) {
            long diff = System.currentTimeMillis() - cachedDanmaku.lastModified();
            if (diff < CACHE_DURATION) {
                try {
                    DebugLog.d(TAG, "load danmaku from cache");
                    DanmakuDocument result = loadDanmakuFromCachedFile(context, playerParams);
                    // An empty result is treated as a bad cache: the file is removed and control
                    // falls through to the other sources.
                    if (result != null && !result.isEmpty()) {
                        return result;
                    }
                    cachedDanmaku.delete();
                } catch (DanmakuLoadException e) {
                    DebugLog.d(TAG, "load danmaku from remote");
                    DanmakuDocument result = loadDanmakuFromRemote(context, playerParams);
                    return result;
                }
            }
        }

        if (isMetered || playerParams.mLoadLocalDanmakuOnly) {
            try {
                DebugLog.d(TAG, "load danmaku from local");
                return loadDanmakuFromLocal(context, playerParams);
            } catch (DanmakuLoadException e) {
                DebugLog.d(TAG, "load danmaku from remote");
                DanmakuDocument result = loadDanmakuFromRemote(context, playerParams);
                return result;
            }
        }

        // Example: on an unmetered network with local-only off and the server failing, the failure
        // is logged and the downloaded copy is tried; an exception from that attempt reaches the
        // caller.
        try {
            DebugLog.d(TAG, "load danmaku from remote");
            return loadDanmakuFromRemote(context, playerParams);
        } catch (DanmakuLoadException e) {
            DebugLog.printCause(e);
        }

        DebugLog.d(TAG, "load danmaku from local");
        return loadDanmakuFromLocal(context, playerParams);
    }

    /**
     * Throws DanmakuLoadException when no regular file exists for the cid, which lets loadDanmaku
     * fall back to the server.
     */
    public static DanmakuDocument loadDanmakuFromCachedFile(Context context,
            PlayerParams playerParams) throws DanmakuLoadException {

        ResolveParams params = playerParams.obtainResolveParams();
        File cachedDanmaku = getCachedFileFromCid(context, params.mCid);
        if (!cachedDanmaku.isFile()) {
            throw new DanmakuLoadException("cached danmaku is missing");
        }

        return loadDanmakuFromFile(context, cachedDanmaku);
    }

    /**
     * Looks up the downloaded entry for the avid and page. A missing entry, a missing danmaku file
     * or an IOException from the lookup all become DanmakuLoadException.
     */
    public static DanmakuDocument loadDanmakuFromLocal(Context context, PlayerParams playerParams)
            throws DanmakuLoadException {
        try {
            ResolveParams params = playerParams.obtainResolveParams();
            VideoDownloadEntry entry = VideoDownloadEnvironmentManager.loadExistingEntryQuietly(
                    context, params.mAvid, params.mPage, false);
            if (entry == null) {
                throw new DanmakuLoadException("unable to find downloaded danmaku");
            }

            File danmakuFile = entry.mDownloadEnv.getDanmakuFile(false);
            if (!danmakuFile.isFile()) {
                throw new DanmakuLoadException("local danmaku is missing");
            }

            return loadDanmakuFromFile(context, danmakuFile);
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            throw new DanmakuLoadException(e);
        }
    }

    public static DanmakuDocument loadDanmakuFromRemote(Context context, PlayerParams playerParams)
            throws DanmakuLoadException {

        // An empty cid selects the vid-based address; otherwise the cid-based one is used.
        ResolveParams params = playerParams.obtainResolveParams();
        return params.isEmptyCid() ? loadDanmakuFromUrl(context,
                getDanmakuUrlFromVid_deprecated(params.mVid)) : loadDanmakuFromUrl(context,
                getDanmakuUrlFromCid(params.mCid));
    }

    /**
     * Parses into a fresh document and closes the stream in every case. A parse failure is
     * swallowed when some comments were already stored, so a truncated download still yields a
     * partial document; a failure with nothing stored is rethrown.
     */
    public static DanmakuDocument loadDanmakuFromStream(Context context, InputStream istream)
            throws DanmakuLoadException {
        DanmakuDocument doc = new DanmakuDocument();
        try {
            doc.parseDanmaku2(context, istream);
        } catch (DanmakuLoadException e) {
            if (doc.isEmpty()) {
                throw e;
            }
        } finally {
            IOUtils.closeQuietly(istream);
        }
        return doc;
    }

    /**
     * Fetches the address with an HTTP GET and wraps network or HTTP errors in
     * DanmakuLoadException; the stream is closed here as well as inside loadDanmakuFromStream.
     */
    public static DanmakuDocument loadDanmakuFromUrl(Context context, String url)
            throws DanmakuLoadException {
        InputStream isStream = null;
        DanmakuDocument doc = null;
        try {
            DebugLog.v(TAG, url);
            isStream = HttpManager.executeForContent(context, new HttpGet(url));
            doc = loadDanmakuFromStream(context, isStream);
            return doc;
        } catch (IOException IOEx) {
            throw new DanmakuLoadException(IOEx);
        } catch (HttpException HTTPEx) {
            throw new DanmakuLoadException(HTTPEx);
        } finally {
            IOUtils.closeQuietly(isStream);
        }
    }

    /**
     * Opens the file and delegates to loadDanmakuFromStream; a missing or unreadable file surfaces
     * as DanmakuLoadException.
     */
    public static DanmakuDocument loadDanmakuFromFile(Context context, File file)
            throws DanmakuLoadException {
        InputStream isStream = null;
        try {
            DebugLog.v(TAG, file.getPath());
            isStream = new FileInputStream(file);
            return loadDanmakuFromStream(context, isStream);
        } catch (IOException IOEx) {
            DebugLog.printStackTrace(IOEx);
            throw new DanmakuLoadException(IOEx);
        } finally {
            IOUtils.closeQuietly(isStream);
        }
    }

    /**
     * Live history counts too, so a document holding only live comments is not empty; the pending
     * queue alone does not count.
     */
    public final boolean isEmpty() {
        return mCommentStorage.isEmpty() && mLiveCommentHistory.isEmpty();
    }

    /**
     * 使用SAX解析弹幕xml的实现
     */
    @Deprecated
    public final void parseDanmaku(final InputStream iStream) throws DanmakuLoadException {
        DebugLog.i(TAG, "danmaku parse with sax");
        assert (iStream != null);
        try {
            // Sets a JVM-wide system property so that XMLReaderFactory creates this driver; it
            // affects every later createXMLReader call in the process.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

            // Matches <d> children of the <i> root: start keeps the p attribute, and end passes it
            // with the element text to appendRawDanmakuItem, then clears it for the next element.
            RootElement baseElem = new RootElement("i");
            Element messageElem = baseElem.getChild("d");
            messageElem.setTextElementListener(new TextElementListener() {
                private String mDammakuAttr = null;

                @Override
                public void start(Attributes attributes) {
                    mDammakuAttr = attributes.getValue("p");
                }

                @Override
                public void end(String body) {
                    appendRawDanmakuItem(mDammakuAttr, StringHelper.dup(body));
                    mDammakuAttr = null;
                }
            });

            InputSource input = new InputSource(iStream);
            input.setEncoding("UTF-8");
            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setContentHandler(baseElem.getContentHandler());
            reader.parse(input);
        } catch (SAXException e) {
            throw new DanmakuLoadException(e);
        } catch (IOException e) {
            throw new DanmakuLoadException(e);
        }
    }

    /**
     * Returns null for null or empty input and a plain copy when there is no '&'. Otherwise it
     * returns the text of Html.fromHtml, which decodes entities, so &lt;b&gt; becomes <b>. Callers
     * treat a null result as a reason to skip the entry.
     */
    private final String unescapeHtmlQuietly(String html) {
        String reult = null;
        if (!TextUtils.isEmpty(html)) {
            if (!html.contains("&")) {
                reult = new String(html);
            } else {
                Spanned sp = Html.fromHtml(html);
                if (sp != null) {
                    reult = sp.toString();
                }
            }
        }

        return reult;
    }

    /**
     * Scans the raw text with a regular expression rather than an XML parser, so malformed markup
     * between entries does not stop the scan. Example: <d p="2,1,25,0">hi</d> yields the attribute
     * text 2,1,25,0 and the body hi.
     */
    public final void parseDanmaku2(Context context, final InputStream iStream)
            throws DanmakuLoadException {
        DebugLog.i(TAG, "danmaku parse with regexp");
        if (mPatterDanmakuItem == null) {
            // Group 1 is the lazily matched p value and group 2 the body; the non-greedy .+?
            // before p also lets other attributes come before p inside the same tag.
            mPatterDanmakuItem = Pattern.compile("<d.+?p=\"(.+?)\">(.*?)</d>");
        }
        if (mDanmkuKeywordsFilter == null) {
            mDanmkuKeywordsFilter = new DanmakuKeywordsFilter(context);
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(iStream);
            // A horizon of 0 tells Scanner to search without a limit, reading ahead as far as each
            // match needs.
            final int horizon = 0;
            while (scanner.findWithinHorizon(mPatterDanmakuItem, horizon) != null) {
                MatchResult result = scanner.match();
                if (result.groupCount() >= 2) {
                    String dmkAttr = unescapeHtmlQuietly(result.group(1));
                    String dmkBody = unescapeHtmlQuietly(result.group(2));
                    // Entries whose attribute or body is empty after unescaping are dropped
                    // silently, without setting mHasException.
                    if (!TextUtils.isEmpty(dmkAttr) && !TextUtils.isEmpty(dmkBody)) {
                        appendRawDanmakuItem(dmkAttr, dmkBody);
                    }
                }
            }
        } catch (IllegalStateException e) {
            throw new DanmakuLoadException(e);
        } catch (IllegalArgumentException e) {
            throw new DanmakuLoadException(e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    public boolean hasPlayerSeekScript() {
        return !mPlayerScriptItems.isEmpty();
    }

    /**
     * The steps run in a fixed order. The keyword filter checks the body before parsing, a parse
     * failure sets mHasException, and blocked publishers are dropped next. Only after these come
     * the mode flags, seek-script capture and storage, so a filtered or blocked entry never
     * reaches the flags.
     */
    private void appendRawDanmakuItem(String dmkAttr, String dmkBody) {
        /**
         * skip the danmaku if its body is blocked by the keywords filter
         */
        if (mDanmkuKeywordsFilter.blockThis(dmkBody)) {
            DebugLog.d(TAG, "danmaku block->" + dmkBody);
            return;
        }

        CommentItem commentItem = parseDanmakuItem(dmkAttr, dmkBody);
        if (commentItem == null) {
            mHasException = true;
            return;
        }

        if (mDanmakuBlockIds.contains(commentItem.mPublisherId)) {
            DebugLog.d(TAG, "danmaku user blocked:" + commentItem.mPublisherId);
            return;
        }

        // parseDanmakuItem returns an item that CommentItem reports invalid without filling its
        // fields, so such items get here only to have their type recorded; absolute and script
        // types are not checked for validity.
        switch (commentItem.getCommentType()) {
            case DanmakuConfig.COMMENT_TYPE_ABSOLUTE:
                mHasMode7 = true;
                break;
            case DanmakuConfig.COMMENT_TYPE_SCRIPT:
                mHasMode8 = true;
                break;
            default:
                if (!commentItem.isValid()) {
                    mModeUnknownSet.add(commentItem.getCommentType());
                }
                break;
        }

        // A script item whose body contains a Player.seek(n); call is also kept in
        // mPlayerScriptItems; a setBody failure is only printed, and the item is still added.
        if (isPlayerSeekScriptCommentItem(commentItem, dmkBody)) {
            try {
                commentItem.setBody(dmkBody);
            } catch (CommentParseException e) {
                e.printStackTrace();
            }
            mPlayerScriptItems.add(commentItem);
        }

        // Valid items are grouped by mTimeMilli: a LinkedList is created the first time a time
        // appears, and later items at the same millisecond are appended in document order.
        if (commentItem.isValid()) {
            // The id is the number of distinct time keys stored so far.
            commentItem.mDanmakuId = mCommentStorage.size();
            Collection<CommentItem> oneFrameComments = mCommentStorage.get(commentItem.mTimeMilli);
            if (oneFrameComments == null) {
                oneFrameComments = new LinkedList<CommentItem>();
                mCommentStorage.put(commentItem.mTimeMilli, oneFrameComments);
            }

            oneFrameComments.add(commentItem);
        }
    }

    /**
     * Initialize a CommentItem from a list of comment attributes and a string
     * (which is the body of the comment).
     * 
     * @param danmakuAttr : Danmaku attributes, comma-separated
     * @param danmakuBody : Body text of the danmu
     * @return a CommentItem instance, or null if the input is invalid.
     */
    public static CommentItem parseDanmakuItem(String danmakuAttr, String danmakuBody) {
        assert (danmakuBody != null);
        assert (danmakuAttr != null);

        CommentItem itemResult = null;
        // Fields by index are 0 time in seconds, 1 type, 2 size and 3 color; the rest depend on
        // the field count. With more than 8 fields (live form), index 5 is the danmaku id and 7
        // the publisher. Otherwise 7 fields give a publisher at 6, and 8 fields add an id at 7.
        // Example: 9 fields read the id from [5], while 8 fields read it from [7].
        String[] dmkAttrArr = danmakuAttr.split(",");
        boolean parsingLiveDanmaku = (dmkAttrArr.length > 8);  // Separate parsing for live danmaku
        
        // Fewer than four fields means time, type, size or color is missing, so null is returned
        // and appendRawDanmakuItem sets mHasException.
        if (dmkAttrArr.length < 4)
            return itemResult;

        // Do parsing
        try {
            itemResult = CommentItemFactory.createComment(dmkAttrArr[1]);  // Type
            if (itemResult != null && itemResult.isValid()) {
                itemResult.setTimeInSeconds(dmkAttrArr[0]);  // Time, seconds
                itemResult.setBody(danmakuBody);
                itemResult.setSize(dmkAttrArr[2]);  // Size
                itemResult.setTextColor(dmkAttrArr[3]);  // Color
                if (parsingLiveDanmaku) {
                    itemResult.setDmId(dmkAttrArr[5]);
                }
                if (dmkAttrArr.length > 6) {
                    itemResult.setPublisherId( parsingLiveDanmaku ? dmkAttrArr[7] : dmkAttrArr[6]);
                    if (dmkAttrArr.length > 7 && !parsingLiveDanmaku) {
                        itemResult.setDmId(dmkAttrArr[7]);
                    }
                }
            }
        } catch (NumberFormatException e) {
            itemResult = null;
            DebugLog.printStackTrace(e);
        } catch (CommentParseException e) {
            itemResult = null;
            DebugLog.printStackTrace(e);
        }
        
        return itemResult;
    }
    
    /**
     * Creates a single CommentItem of type 1 with size 25 and color -1.
     * 
     * @param body The danmaku text
     * @param currenttime The current time for which the displayed danmaku
     *            should be associated with
     * @return the created CommentItem, or null if it could not be created
     */
    public static CommentItem obtainDanmakuItem(String body, int currenttime) {
        // currenttime is passed to setTimeInMilliSeconds in the five-argument overload, so it is
        // in milliseconds.
        CommentItem itemResult = DanmakuDocument.obtainDanmakuItem(
                DanmakuConfig.COMMENT_TYPE_FLY_TO_LEFT, // type
                body,
                currenttime,
                DanmakuConfig.TEXT_SIZE_MEDIUM,  // fontsize
                DanmakuConfig.COLOR_DEFAULT);  // color
                
        return itemResult;
    }
    
    /**
     * Creates a single CommentItem from the given attributes.
     * 
     * @param type Comment type
     * @param body The danmaku text
     * @param currenttime The current time for which the displayed danmaku
     *            should be associated with
     * @param fontsize
     * @param color
     * @return the created CommentItem, or null if it could not be created
     */
    public static CommentItem obtainDanmakuItem(int type, String body, int currenttime, int fontsize, int color) {
        // Unlike parseDanmakuItem, this performs no isValid check; a CommentParseException from
        // any setter yields null.
        CommentItem itemResult = CommentItemFactory.createComment(type);
        if (itemResult != null) {
            try {
                itemResult.setTimeInMilliSeconds(currenttime);
                itemResult.setBody(body);
                itemResult.setSize(fontsize);
                itemResult.setTextColor(color);
            } catch (CommentParseException e) {
                itemResult = null;
                DebugLog.printStackTrace(e);
            }
        }
        return itemResult;
    }

    /**
     * Each call returns a new iterator over this document, starting at position 0.
     */
    public DanmakuForwardIterator iterator() {
        return new DanmakuForwardIterator(this);
    }

    /**
     * 将实时弹幕列表中的弹幕pop到ArrayList之中，直到列表大小达到maxPop
     * 
     * @param liveComments
     * @param maxPop
     */
    public void popLiveComments(ArrayList<CommentItem> liveComments, int maxPop) {
        // The emptiness check outside the lock only skips locking when nothing is queued; the loop
        // rechecks under the lock and removes from the front, so the oldest comment goes first.
        // Example: with 4 queued, liveComments already holding 1 and maxPop 3, two comments are
        // moved and two stay queued.
        if (!mLiveCommentStorage.isEmpty()) {
            synchronized (mLiveCommentStorage) {
                while (!mLiveCommentStorage.isEmpty() && liveComments.size() < maxPop) {
                    CommentItem elem = mLiveCommentStorage.remove(0);
                    if (elem != null) {
                        liveComments.add(elem);
                    }
                }
            }
        }
    }

    /**
     * Returns a view of the time groups backed by the map, with lastTime inclusive and newTime
     * exclusive; for example, 1000 and 2000 cover keys 1000 to 1999. TreeMap.subMap throws
     * IllegalArgumentException when lastTime exceeds newTime.
     */
    public Collection<Collection<CommentItem>> peekArchiveComments(long lastTime, long newTime) {
        return mCommentStorage.subMap(lastTime, newTime).values();
    }

    /**
     * Adds to the time-grouped storage directly, bypassing the keyword filter, blocked users,
     * validity check and id assignment that appendRawDanmakuItem performs.
     */
    public void appendDanmaku(CommentItem commentItem) {
        Collection<CommentItem> oneFrameComments = mCommentStorage.get(commentItem.mTimeMilli);
        if (oneFrameComments == null) {
            oneFrameComments = new LinkedList<CommentItem>();
            mCommentStorage.put(commentItem.mTimeMilli, oneFrameComments);
        }

        oneFrameComments.add(commentItem);
    }

    /**
     * Reports each mode flag and each unknown type collected during parsing, tagged with dmk_aid;
     * call it after parsing, since only parsing sets these values.
     */
    public void feedDanmakuInfo(Context context, int dmk_aid) {
        if (mHasMode7) {
            UMeng.feedEvent_DanmakuMode7(context, dmk_aid);
        }
        if (mHasMode8) {
            UMeng.feedEvent_DanmakuMode8(context, dmk_aid);
        }
        if (!mModeUnknownSet.isEmpty()) {
            for (final int mode : mModeUnknownSet) {
                UMeng.feedEvent_DanmakuModeUnknown(context, dmk_aid, mode);
            }
        }
        if (mHasException) {
            UMeng.feedEvent_DanmakuException(context, dmk_aid);
        }
    }

    /**
     * Parses a raw JSON string received from the danmaku server. Initializes a
     * CommentItem if the JSON string is in a previously known format. Returns
     * null otherwise.
     * 
     * @param danmaku Raw JSON string received from danmaku server to be parsed
     *            into a CommentItem
     * @return A valid CommentItem if we were able to parse the input, null
     *         otherwise.
     * @throws JSONException
     */
    public static CommentItem parseRawJsonDanmaku(String danmaku) throws JSONException {
        if (TextUtils.isEmpty(danmaku)) {
            return null;
        }
        
        // A string starting with [[ means element 0 is itself an array of fields; anything else is
        // tried as the legacy [attributes, body] form.
        if (danmaku.startsWith("[[")) {
            // A new server side JSON object encoding information such as the danmu writer
            return parseLiveJsonDanmaku(danmaku);
        } else {
            // Old style danmu encoding
            return parseLegacyJsonDanmaku(danmaku);
        }
    }
    
    /**
     * Parses a raw JSON string in the legacy format into a valid CommentItem.
     * 
     * @param danmaku Raw JSON string received from danmaku server to be parsed
     *            into a CommentItem
     * @return A valid CommentItem instance if parsing succeeds, null otherwise.
     * @throws JSONException
     */
    private static CommentItem parseLegacyJsonDanmaku(String danmaku) throws JSONException {
        // Expects a JSON array whose element 0 is the comma-separated attribute string and element
        // 1 the body; other JSON values or shorter arrays give null, and malformed JSON throws
        // JSONException from nextValue.
        CommentItem comment = null;
        if (!TextUtils.isEmpty(danmaku)) {
            Object damakuObjects = new JSONTokener(danmaku).nextValue();
            if (damakuObjects != null && ((damakuObjects instanceof JSONArray))) {
                JSONArray damakuJSONArray = (JSONArray) damakuObjects;
                if (damakuJSONArray.length() < 2) {
                    return comment;
                }
                String danmakuAttr = damakuJSONArray.optString(0);
                String danmakuBody = damakuJSONArray.optString(1);
                
                if (!TextUtils.isEmpty(danmakuAttr) && !TextUtils.isEmpty(danmakuBody)) {
                    comment = parseDanmakuItem(danmakuAttr, danmakuBody);
                }
            }
        }
        return comment;
    }
    
    /**
     * Parses a raw JSON string in the format from server side.
     * 
     * @param danmaku Raw JSON string received from danmaku server to be parsed
     *            into a CommentItem
     * @return A valid CommentItem instance if parsing succeeds, null otherwise.
     * @throws JSONException
     */
    private static CommentItem parseLiveJsonDanmaku(String danmaku) throws JSONException {
        CommentItem comment = null;
        if (!TextUtils.isEmpty(danmaku)) {
            // Unlike the legacy path, a top-level value that is not an array throws JSONException
            // from this constructor.
            JSONArray danmakuJSONArray = new JSONArray(danmaku);
            
            if (danmakuJSONArray.length() < 2) {
                return comment;
            }
            JSONArray fieldsArray = danmakuJSONArray.optJSONArray(0);
            String danmakuBody = danmakuJSONArray.optString(1);
            
            if (fieldsArray != null && fieldsArray.length()!=0 && !TextUtils.isEmpty(danmakuBody)) {
                // The field array is turned back into comma-separated text by stripping the
                // brackets from its JSON form. Example: [[2,1,25,0],"hi"] gives the attribute text
                // 2,1,25,0 and the body hi, while [[2,1,25],"hi"] gives only three fields, so the
                // result is null.
                String fields = fieldsArray.toString();
                String danmakuAttr = fields.substring(1, fields.length()-1);  // Remove "[" and "]"
                comment = parseDanmakuItem(danmakuAttr, danmakuBody);  // Parse
            }
        }
        
        return comment;
    }
    
    /**
     * Checks whether the input is a script danmaku
     * 
     * @param item A CommentItem
     * @return true if item is a script danmaku, false otherwise
     */
    public static boolean isScriptCommentItem(CommentItem item) {
        return ((item != null) && (item.getCommentType() == DanmakuConfig.COMMENT_TYPE_SCRIPT));
    }

    /**
     * Compiles the shared seek pattern on first use; both seek helpers call this first, so their
     * callers need not.
     */
    public static void initPatternPlayerScript() {
        if (PatternPlayerScript == null) {
            PatternPlayerScript = Pattern.compile("Player\\.seek\\((\\d+)\\);");
        }
    }

    /**
     * Checks whether the input is a player seek script
     * 
     * @param item A CommentItem
     * @param body Body of a player seek script
     * @return true if item is a player seek script, false otherwise
     */
    public static boolean isPlayerSeekScriptCommentItem(final CommentItem item, final String body) {
        initPatternPlayerScript();
        // All three conditions are required: script type, a non-empty body, and a
        // Player.seek(digits); match anywhere in the body.
        return (isScriptCommentItem(item) && !TextUtils.isEmpty(body) && PatternPlayerScript
                .matcher(body).find());

    }

    /**
     * Returns the first seek argument as written, so Player.seek(90000); gives 90000, and no match
     * gives 0. A digit run beyond the long range throws NumberFormatException, and a null body
     * throws from matcher.
     */
    public static long getTimeMSFromPlayerSeekScript(final String body) {
        initPatternPlayerScript();

        Matcher match = PatternPlayerScript.matcher(body);
        if (match.find()) {
            String temp = match.group(1);
            if (!TextUtils.isEmpty(temp)) {
                return Long.parseLong(temp);
            }
        }
        return 0;
    }
    
    /**
     * Parses a raw JSON danmaku string received from server into a
     * CommentItem, then adds it to the list of current live danmu.
     * See parseRawJsonDanmaku() for details
     * 
     * @param danmaku : Raw danmu JSON string send from the danmu server
     * @throws JSONException
     */
    public void addLiveRawJsonDanmaku(String danmaku) throws JSONException {
        // A string that parses to null is passed on, and the overload below ignores it.
        CommentItem comment = parseRawJsonDanmaku(danmaku);
        addLiveRawJsonDanmaku(comment);
    }

    /**
     * Adds an already parsed CommentItem to the list of live danmu.
     * @param comment : Danmu to be added
     * @throws JSONException
     */
    public void addLiveRawJsonDanmaku(CommentItem comment) throws JSONException {
        if (comment != null) {
            // Items without a positive id get the next value of the descending counter: the first
            // receives Integer.MAX_VALUE and the next one less. When the counter reaches 0 it
            // restarts at the maximum, so assigned ids stay positive.
            if (comment.mDanmakuId <= 0) {
                if (mDanmakuIdCounter <= 0) {
                    // Loops around
                    mDanmakuIdCounter = Integer.MAX_VALUE;
                }
                comment.mDanmakuId = mDanmakuIdCounter--;
            }
            // Both lists change under one lock on the pending list. The pending list is trimmed to
            // the newest 10; the history drops its oldest entry once it passes 50, which holds it
            // at 50 because each call adds one item.
            synchronized (mLiveCommentStorage) {
                mLiveCommentStorage.add(comment);
                while (mLiveCommentStorage.size() > 10) {
                    mLiveCommentStorage.remove(0);
                }
                mLiveCommentHistory.add(comment);
                if (mLiveCommentHistory.size() > 50) {
                    mLiveCommentHistory.remove(0);
                }
            }
        }
    }

    /**
     * Clears the pending queue and the history together, under the same lock addLiveRawJsonDanmaku
     * uses.
     */
    public void removeAllLiveDanmakus() {
        synchronized (mLiveCommentStorage) {
            mLiveCommentStorage.clear();
            mLiveCommentHistory.clear();
        }
    }

    /**
     * Appends the current history to ret rather than replacing ret's contents, holding the history
     * list's own lock during the copy.
     */
    public void copyLiveCommentsTo(ArrayList<CommentItem> ret) {
        synchronized (mLiveCommentHistory) {
            ret.addAll(mLiveCommentHistory);
        }
    }
}
