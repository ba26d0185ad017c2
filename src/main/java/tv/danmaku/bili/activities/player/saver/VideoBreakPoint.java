package tv.danmaku.bili.activities.player.saver;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 保存的视频断点
 */
public final class VideoBreakPoint {

    /**
     * JSON key，{@code String} 类型
     */
    private static final String FIELD_CID = "cid";
    /**
     * JSON key，{@code long} 类型
     */
    private static final String FIELD_POSITION = "position";
    /**
     * JSON key，{@code long} 类型
     */
    private static final String FIELD_DURATION = "duration";

    /**
     * 判断一个断点是否合理时，有合理开始位置的最小值 (ms)
     */
    public static final long REASONABLE_START_DIFF = 30000;
    /**
     * 判断一个断点是否合理时，有合理结束位置时与视频结尾的最小距离 (ms)
     */
    public static final long REASONABLE_END_DIFF = 60000;
    /**
     * 判断一个断点是否合理时，视频的合理长度最小值 (ms)
     */
    public static final long REASONABLE_MIN_DURATION = 420000;

    /**
     * 断点关联的视频 cid
     */
    public String mCid;
    /**
     * 断点的播放位置，单位是 ms
     */
    public long mPosition;
    /**
     * 断点对应的视频的总长，单位是 ms
     */
    public long mDuration;

    /**
     * Position and duration start at 0, which isReasonable rejects until data is loaded.
     */
    public VideoBreakPoint(String cid) {
        this.mCid = cid;
    }

    /**
     * 这个 VideoBreakPoint 是否是一个合理的断点
     * @return 当合理时返回 `true`
     */
    public boolean isReasonable() {
        return isReasonableBreakPoint(this);
    }

    /**
     * 判断一个 VideoBreakPoint 是不是一个合理的断点
     * @param bp 断点
     * @return `true` 时这个断点是个合理的断点
     */
    public static boolean isReasonableBreakPoint(VideoBreakPoint bp) {
        return VideoBreakPoint.isReasonableBreakPoint(bp.mPosition, bp.mDuration);
    }

    /**
     * 判断两个时间组成的断点是否合理
     * @param aPosition 断点的播放位置
     * @param aDuration 断点对应的视频的总长
     * @return `true` 时这个断点是个合理的断点
     */
    public static boolean isReasonableBreakPoint(long aPosition, long aDuration) {
        // The first two checks follow from the later ones. Example: for a 420000 ms video,
        // positions 30000 to 360000 pass; 400000 fails since 400000 + 60000 > 420000.
        return aPosition > 0 && aDuration > 0 && aDuration >= REASONABLE_MIN_DURATION
                && aPosition >= REASONABLE_START_DIFF && (aPosition + REASONABLE_END_DIFF <= aDuration);
    }

    /**
     * 从 JSON 中设置 BreakPoint 的数据 (for {@link VideoBreakPointStorage})
     * @param jData {@link VideoBreakPointStorage} 数据库中的原始数据
     */
    public void setJSONDataFromDatabase(JSONObject jData) {
        // A missing position or duration reads as -1, which isReasonableBreakPoint rejects.
        mCid = jData.optString(FIELD_CID);
        mPosition = jData.optLong(FIELD_POSITION, -1);
        mDuration = jData.optLong(FIELD_DURATION, -1);
    }

    /**
     * Only a top-level JSON object is accepted; an array or bare value throws and leaves this
     * object unchanged.
     */
    public void setJSONDataFromDatabase(String json) throws JSONException {
        Object oRoot = new JSONTokener(json).nextValue();
        if (!(oRoot instanceof JSONObject)) {
            throw new JSONException("failed to parse data");
        }
        JSONObject jRoot = (JSONObject) oRoot;
        setJSONDataFromDatabase(jRoot);
    }

    /**
     * 将此 BreakPoint 封装为 JSON
     * @throws JSONException 在 JSON 封装失败时抛出
     */
    public String getJSONDataForDatabase() throws JSONException {
        // Writes the same three keys that setJSONDataFromDatabase reads back.
        JSONObject jRoot = new JSONObject();
        jRoot.put(FIELD_CID, mCid);
        jRoot.put(FIELD_POSITION, mPosition);
        jRoot.put(FIELD_DURATION, mDuration);
        return jRoot.toString();
    }
}
