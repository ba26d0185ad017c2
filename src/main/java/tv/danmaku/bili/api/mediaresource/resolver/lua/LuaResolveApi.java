/*
 * Bridges player resolution steps to named Lua functions run through LuaHelper. Each call
 * serializes its inputs and the current device info into JSON strings, usually adding the decoder
 * rank with the user's codec mode. It then calls runUserLuaApi or runMiscLuaApi and parses a
 * string result back into a MediaResource, Segment, PlayerParams or option array. Non-string
 * results and JSONExceptions give null or fall back to the caller's input. The version helpers
 * read codes from the bundled luaverinfo raw resource or from LuaHelper's locally stored script
 * versions.
 */
package tv.danmaku.bili.api.mediaresource.resolver.lua;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.preferences.BiliPrefHelper;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.utils.LuaHelper;
import tv.danmaku.bili.utils.device.DeviceRankHelper;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.Segment;
import tv.danmaku.org.apache.http.util.TextUtils;

public class LuaResolveApi {
    /**
     * Names of the functions the Lua scripts are called by; this group serves resolution, the next
     * one script versions and VLC options.
     */
    private static final String FUNC_RESOLVE_MEDIA_RESOURCE = "resolve_media_resource";
    private static final String FUNC_HANDLE_RESOLVER = "handle_resolver";
    private static final String FUNC_RESOLVE_SEGMENT = "resolve_segment";
    private static final String FUNC_RESOLVE_PLAYER_PARAMS = "resolve_player_params";

    private final static String FUNC_GET_COREVER_NAME = "get_corever_name";
    private final static String FUNC_GET_VERSION_NAME = "get_version_name";
    private final static String FUNC_GET_VERSION_CODE = "get_version_code";
    private final static String FUNC_GET_VLCMEDIA_OPTIONS = "get_vlcmedia_options";

    public static MediaResource resolveMediaResource(Context context, ResolveParams params)
            throws LuaHelper.LuaException, InstantiationException, IllegalAccessException {
        MediaResource mediaResource = null;
        try {
            JSONObject resolveJsonObject = new JSONObject();
            params.writeToJSONObject(resolveJsonObject);

            JSONObject deviceJsonObject = new JSONObject();
            LuaHelper.DeviceInfo.getCurrent(context).writeToJSONObject(deviceJsonObject);

            // The decoder rank is overwritten with the names of the user's VOD and live codec mode
            // preferences before it is serialized as the third script argument.
            DeviceRankHelper.DecoderRank decoderRank = DeviceRankHelper.getMyDecoderRank(context);
            int codecMode = BiliPrefHelper.getDefaultHelper(context).getPref_Player_CodecMode();
            decoderRank.codecMode = DeviceRankHelper.DecoderRank.getCodecModeName(codecMode);
            int liveCodecMode = BiliPrefHelper.getDefaultHelper(context).getPref_Player_LiveCodecMode();
            decoderRank.liveCodecMode = DeviceRankHelper.DecoderRank.getLiveCodecModeName(liveCodecMode);
            // Arguments are positional and always in this order: resolve params, device info,
            // decoder rank.
            LuaHelper.LuaValue resultValue = LuaHelper.runUserLuaApi(context,
                    FUNC_RESOLVE_MEDIA_RESOURCE, resolveJsonObject.toString(), deviceJsonObject.toString(), decoderRank.toJSONString());
            // Any non-string script result means no resource, and null is returned instead of
            // throwing.
            if (!resultValue.isStringValue()) {
                return null;
            }

            String resultJson = resultValue.toString();
            mediaResource = parseJsonToMediaResource(resultJson);
            // A resource is returned only when it has a play index that reports itself playable;
            // otherwise the caller sees the same null as for a failed script.
            if (mediaResource == null || mediaResource.mPlayIndex == null || !mediaResource.mPlayIndex.isPlayable()) {
                mediaResource = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mediaResource;
    }

    private static MediaResource parseJsonToMediaResource(String resultJson) throws JSONException, InstantiationException, IllegalAccessException {
        MediaResource mediaResource = null;
        // An empty result string yields null rather than a JSON parse error.
        if (!TextUtils.isEmpty(resultJson)) {
            JSONObject jObject = new JSONObject(resultJson);
            mediaResource = new MediaResource();
            mediaResource.readFromJSONObject(jObject);
        }
        return mediaResource;
    }

    public static boolean isLuaTypeTag(String typeTag) {
        // Tags beginning with "lua." mark Lua resolvers; null or empty tags never match.
        return TextUtils.isEmpty(typeTag) ? false : typeTag.startsWith("lua.");
    }

    /**
     * Asks the script whether it handles the given resolver type tag, passing only the tag and
     * device info; returns false when device info cannot be serialized.
     */
    public static boolean handleResolver(Context context, String resolverTypeTag) throws LuaHelper.LuaException {
        try {
            JSONObject deviceJsonObject = new JSONObject();
            LuaHelper.DeviceInfo.getCurrent(context).writeToJSONObject(deviceJsonObject);
            LuaHelper.LuaValue resultValue = LuaHelper.runUserLuaApi(context,
                    FUNC_HANDLE_RESOLVER, resolverTypeTag, deviceJsonObject.toString());
            return resultValue.booleanValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Segment resolveSegment(Context context, PlayIndex playIndex, Segment segment) throws LuaHelper.LuaException {
        try {
            JSONObject resolveJsonObject = new JSONObject();
            JSONObject playIndexJsonObject = new JSONObject();
            playIndex.writeToJSONObject(playIndexJsonObject);
            resolveJsonObject.put("play_index", playIndexJsonObject);
            // A null segment is allowed: the "segment" key is then omitted and the request holds
            // only play_index.
            if (segment != null) {
                JSONObject segmentJsonObject = new JSONObject();
                segment.writeToJSONObject(segmentJsonObject);
                resolveJsonObject.put("segment", segmentJsonObject);
            }

            JSONObject deviceJsonObject = new JSONObject();
            LuaHelper.DeviceInfo.getCurrent(context).writeToJSONObject(deviceJsonObject);

            // Unlike resolveMediaResource, only the VOD codec mode is filled in; liveCodecMode
            // keeps whatever getMyDecoderRank set.
            DeviceRankHelper.DecoderRank decoderRank = DeviceRankHelper.getMyDecoderRank(context);
            int codecMode = BiliPrefHelper.getDefaultHelper(context).getPref_Player_CodecMode();
            decoderRank.codecMode = DeviceRankHelper.DecoderRank.getCodecModeName(codecMode);

            LuaHelper.LuaValue resultValue = LuaHelper.runUserLuaApi(context,
                    FUNC_RESOLVE_SEGMENT, resolveJsonObject.toString(), deviceJsonObject.toString(), decoderRank.toJSONString());
            // A non-string result returns null, which LuaAnyResolver passes on as the segment.
            if (!resultValue.isStringValue()) {
                return null;
            }

            String resultJson = resultValue.toString();
            // An empty string makes the JSONObject constructor throw JSONException, which is
            // caught below and gives null.
            segment = parseJsonToSegment(resultJson);
            return segment;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs through runMiscLuaApi and never throws. A null input, a non-string result or any
     * exception returns the original playerParams object; success returns a new PlayerParams read
     * from the script's JSON.
     */
    public static PlayerParams resolvePlayerParams(Context context, PlayerParams playerParams) {
        if (playerParams != null) {
            JSONObject deviceJsonObject = new JSONObject();
            try {
                LuaHelper.DeviceInfo.getCurrent(context).writeToJSONObject(deviceJsonObject);

                DeviceRankHelper.DecoderRank decoderRank = DeviceRankHelper.getMyDecoderRank(context);
                int codecMode = BiliPrefHelper.getDefaultHelper(context).getPref_Player_CodecMode();
                decoderRank.codecMode = DeviceRankHelper.DecoderRank.getCodecModeName(codecMode);

                LuaHelper.LuaValue result = LuaHelper.runMiscLuaApi(context, FUNC_RESOLVE_PLAYER_PARAMS,
                        playerParams.toJSONString(), deviceJsonObject.toString(), decoderRank.toJSONString());
                if (result.isStringValue()) {
                    PlayerParams newPlayerParams = new PlayerParams();
                    newPlayerParams.readFromJSONString(result.toString());
                    return newPlayerParams;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (LuaHelper.LuaException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return playerParams;
    }

    /**
     * Unlike parseJsonToMediaResource there is no empty check, so empty or malformed JSON throws
     * JSONException to the caller.
     */
    private static Segment parseJsonToSegment(String resultJson) throws JSONException {
        Segment segment = new Segment();

        JSONObject jObject = new JSONObject(resultJson);
        segment.readFromJSONObject(jObject);

        return segment;
    }


    /**
     * Shared call path for the version getters. It passes only device info and the decoder rank,
     * with the VOD codec mode set, and lets JSONException and LuaException propagate.
     */
    private static LuaHelper.LuaValue runFuncWithDeviceInfo(Context context, String funcname)
            throws JSONException, LuaHelper.LuaException {
        JSONObject deviceJsonObject = new JSONObject();
        LuaHelper.DeviceInfo.getCurrent(context).writeToJSONObject(deviceJsonObject);
        DeviceRankHelper.DecoderRank decoderRank = DeviceRankHelper.getMyDecoderRank(context);
        int codecMode = BiliPrefHelper.getDefaultHelper(context).getPref_Player_CodecMode();
        decoderRank.codecMode = DeviceRankHelper.DecoderRank.getCodecModeName(codecMode);
        LuaHelper.LuaValue result = LuaHelper.runUserLuaApi(context, funcname,
                deviceJsonObject.toString(), decoderRank.toJSONString());
        return result;
    }

    public static String getVersionName(Context context)
            throws Exception {
        LuaHelper.LuaValue result = runFuncWithDeviceInfo(context, FUNC_GET_VERSION_NAME);
        return result.isStringValue() ? result.toString() : null;
    }

    public static Integer getVersionCode(Context context)
            throws Exception {
        LuaHelper.LuaValue result = runFuncWithDeviceInfo(context, FUNC_GET_VERSION_CODE);
        // A non-numeric result is reported as version code 0, not null.
        return result.isNumberValue() ? result.intValue() : 0;
    }

    public static String getCoreVersionName(Context context)
            throws Exception {
        LuaHelper.LuaValue result = runFuncWithDeviceInfo(context, FUNC_GET_COREVER_NAME);
        // No type check here: the result's toString is returned whatever the Lua value type.
        return result.toString();
    }

    /**
     * Opens luaverinfo separately for each key, so each lookup reads a fresh stream. Returns {base
     * (VERCODE_MINI), user (VERCODE_BILI)}.
     */
    public static int[] getAssetVersionCodes(Context context) {
        int assetsBaseScriptVerCode = LuaHelper.getLuaVersionCodesFromStream(context,
                context.getResources().openRawResource(R.raw.luaverinfo), "VERCODE_MINI");
        int assetsUserScriptVerCode = LuaHelper.getLuaVersionCodesFromStream(context,
                context.getResources().openRawResource(R.raw.luaverinfo), "VERCODE_BILI");
        return new int[]{assetsBaseScriptVerCode, assetsUserScriptVerCode};
    }

    /**
     * Returns four codes interleaved as {bundled base, local base, bundled user, local user}, so
     * index pairs 0/1 and 2/3 set bundled against local for the base and user scripts.
     */
    public static int[] getLocalVersionCodes(Context context) {
        int assetsBaseScriptVerCode = LuaHelper.getLuaVersionCodesFromStream(context,
                context.getResources().openRawResource(R.raw.luaverinfo), "VERCODE_MINI");
        int assetsUserScriptVerCode = LuaHelper.getLuaVersionCodesFromStream(context,
                context.getResources().openRawResource(R.raw.luaverinfo), "VERCODE_BILI");
        int localBaseScriptVerCode = LuaHelper.getLocalBaseVersionCode(context);
        int localUserScriptVerCode = LuaHelper.getLocalUserVersionCode(context);
        return new int[]{assetsBaseScriptVerCode, localBaseScriptVerCode,
                assetsUserScriptVerCode, localUserScriptVerCode};
    }

    public static String[] getVlcMediaOptions(Context context, String[] mediaOptions) {
        try {
            JSONArray mediaOptionsArray = new JSONArray();
            int mediaOptionsCount = (mediaOptions != null) ? mediaOptions.length : 0;
            if (mediaOptionsCount > 0) {
                for (int i = 0; i < mediaOptionsCount; ++i) {
                    mediaOptionsArray.put(mediaOptions[i]);
                }
            }

            JSONObject deviceJsonObject = new JSONObject();
            LuaHelper.DeviceInfo.getCurrent(context).writeToJSONObject(deviceJsonObject);

            DeviceRankHelper.DecoderRank decoderRank = DeviceRankHelper.getMyDecoderRank(context);
            int codecMode = BiliPrefHelper.getDefaultHelper(context).getPref_Player_CodecMode();
            decoderRank.codecMode = DeviceRankHelper.DecoderRank.getCodecModeName(codecMode);
            int liveCodecMode = BiliPrefHelper.getDefaultHelper(context).getPref_Player_LiveCodecMode();
            decoderRank.liveCodecMode = DeviceRankHelper.DecoderRank.getLiveCodecModeName(liveCodecMode);

            // With no input options, a null or empty array, the first argument is null instead of
            // an empty JSON array string.
            LuaHelper.LuaValue result = LuaHelper.runMiscLuaApi(context, FUNC_GET_VLCMEDIA_OPTIONS,
                    (mediaOptionsCount > 0) ? mediaOptionsArray.toString() : null,
                    deviceJsonObject.toString(), decoderRank.toJSONString());
            // Only a string result is parsed; any other result leaves mediaOptions as passed.
            if (result.isStringValue()) {
                String resultJson = result.toString();
                JSONArray jArray = new JSONArray(resultJson);
                int arrayCount = jArray.length();
                // An empty array from the script keeps the caller's options, so the script cannot
                // reduce them to nothing. Example: input {"a"} with script result "[]" returns
                // {"a"}.
                if (arrayCount == 0) {
                    return mediaOptions;
                }
                // fill a fresh array so a parse failure leaves the caller's options untouched
                String[] newMediaOptions = new String[arrayCount];
                for (int i = 0; i < arrayCount; i++) {
                    newMediaOptions[i] = jArray.getString(i);
                }
                // Example: a script result of ["x","y"] gives a new two-element array {"x","y"}
                // whatever the input length.
                mediaOptions = newMediaOptions;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (LuaHelper.LuaException e) {
            e.printStackTrace();
        }
        return mediaOptions;
    }

}
