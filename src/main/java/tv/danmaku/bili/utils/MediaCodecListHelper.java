/*
 * Builds a plain-text report of the device's media codecs. It enumerates MediaCodecList, wraps
 * each codec once per supported type in a CodecInfo, and files it into that type's CodecInfoGroup
 * as an encoder, an "omx.google." decoder or another decoder. Only the last list, mHWCodecs, is
 * printed: AVC first, then the other types in case-insensitive alphabetical order. For AVC
 * decoders the CodecInfo constructor also reads the highest level per profile and the color
 * formats, and the report lists them under the codec name.
 */
package tv.danmaku.bili.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.media.ijk.IjkPluginLibLoader;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecListHelper {
	/**
	 * Lowercase prefix that addCodec compares against lowercased codec names to route decoders
	 * into mSWCodecs.
	 */
	private final static String OMX_GOOGLE_ = "omx.google.";
	private final static String TYPE_AVC = "video/avc";

	/**
	 * Returns the report text, a fixed message below API 16, or "N/A" when no codecs are listed.
	 * It returns null as soon as any codec gives a null info, an empty name or a null type array,
	 * and drops the groups already collected.
	 */
	public static String getParsedCodecListInfo(Context context) {
		if (!BuildHelper.isApi16_JellyBeanOrLater()) {
			return "Not supported until android 4.1 (JellyBean)";
		}

		// The libraries must be loaded before report building, because getColorFormatString calls
		// IjkMediaPlayer.getColorFormatName.
		IjkMediaPlayer.loadLibrariesOnce(IjkPluginLibLoader.getInstance(context));

        int count = MediaCodecList.getCodecCount();
        if (count <= 0) {
        	return "N/A";
        }
	        
        // Case-insensitive keys merge type strings that differ only in case, such as "video/avc"
        // and "Video/AVC", into one group. They also set the order in which the remaining groups
        // are printed.
        TreeMap<String, CodecInfoGroup> codecInfoGroupList = new TreeMap<String, CodecInfoGroup>(String.CASE_INSENSITIVE_ORDER);
        
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info == null) {
                return null;
            }

        	String name = info.getName();
        	if (TextUtils.isEmpty(name)) {
        		return null;
			}

            String[] types = info.getSupportedTypes();
            if (types == null) {
                return null;
            }
            
            // A codec that supports several types is wrapped once per type, so the same name can
            // appear under several groups. Empty type strings are skipped.
            for (String type : types) {
				if (TextUtils.isEmpty(type))
					continue;

				CodecInfoGroup codecInfoGroup = codecInfoGroupList.get(type);
				if (codecInfoGroup == null) {
					codecInfoGroup = new CodecInfoGroup(type);
					codecInfoGroupList.put(type, codecInfoGroup);
				}

				DebugLog.efmt("", "%s %s", name, type);
				CodecInfo codecInfo = new CodecInfo(name, type, info);
				codecInfoGroup.addCodec(codecInfo, info.isEncoder());
            }
		}
        
        return getParsedCodecListInfo(codecInfoGroupList);
	}

	/**
	 * Removing AVC from the map prints it first and keeps the following loop from printing it a
	 * second time.
	 */
	private static String getParsedCodecListInfo(TreeMap<String, CodecInfoGroup> codecInfoGroupList) {
		StringBuilder sb = new StringBuilder();

		// AVC
		CodecInfoGroup codecInfoGroup = codecInfoGroupList.remove(TYPE_AVC);
		appendCodecGroup(sb, codecInfoGroup);
		
		// The rest
		for (CodecInfoGroup groupInfo : codecInfoGroupList.values()) {
			appendCodecGroup(sb, groupInfo);
		}

		return sb.toString();
	}

	/**
	 * Writes the type line, then each mHWCodecs entry indented by two spaces, with its profile and
	 * color-format lines indented by four. A null group (no AVC codec found) or a group with no
	 * entries in mHWCodecs writes nothing.
	 */
	private static void appendCodecGroup(StringBuilder sb, CodecInfoGroup codecInfoGroup) {
		if (codecInfoGroup == null) {
			return;
		}

		if (codecInfoGroup.mHWCodecs.isEmpty()) {
			return;
		}

		sb.append(codecInfoGroup.mType);
		sb.append("\n");

		for (CodecInfo codecInfo : codecInfoGroup.mHWCodecs) {
			sb.append("  ");
			sb.append(codecInfo.mName);
			sb.append("\n");

			String[] profileLevelStrings = codecInfo.getProfileLevelStrings();
			// Null means the codec is not an AVC decoder, so no section and no "--" separator are
			// written. An empty array still writes the separator.
			if (profileLevelStrings != null) {
				for (String profileLevelString : profileLevelStrings) {
					if (TextUtils.isEmpty(profileLevelString)) {
						continue;
					}

					sb.append("    ");
					sb.append(profileLevelString);
					sb.append("\n");
				}
				sb.append("    --\n");
			}

			String[] colorFormatStrings = codecInfo.getColorFormatStrings();
			if (colorFormatStrings != null) {
				for (String colorFormatString : colorFormatStrings) {
					if (TextUtils.isEmpty(colorFormatString)) {
						continue;
					}

					sb.append("    ");
					sb.append(colorFormatString);
					sb.append("\n");
				}
				sb.append("    --\n");
			}
		}
		sb.append("\n");
	}

	/**
	 * Sorts one type's codecs into three lists. appendCodecGroup reads only mHWCodecs.
	 */
	private static class CodecInfoGroup {
		public ArrayList<CodecInfo> mHWCodecs = new ArrayList<CodecInfo>();
		public ArrayList<CodecInfo> mSWCodecs = new ArrayList<CodecInfo>();
		public ArrayList<CodecInfo> mEncoders = new ArrayList<CodecInfo>();
		
		public String mType;

		public CodecInfoGroup(String type) {
			this.mType = type;
		}
		
		/**
		 * Encoders go to mEncoders whatever their name. A decoder whose lowercased name starts
		 * with "omx.google." goes to mSWCodecs; for example, "OMX.Google.X" becomes "omx.google.x"
		 * and matches. Every other decoder goes to mHWCodecs.
		 */
		public void addCodec(CodecInfo codecInfo, boolean isEncoder) {
			
			String name = codecInfo.mName.toLowerCase(Locale.US);
			if (isEncoder) {
				mEncoders.add(codecInfo);
			} else if (name.startsWith(OMX_GOOGLE_)) {
				mSWCodecs.add(codecInfo);
			} else {
				mHWCodecs.add(codecInfo);
			}
		}
	}

	/**
	 * Stores the name and type of every codec but reads capabilities only for AVC decoders. For
	 * any other codec, both string getters return null.
	 */
	private static class CodecInfo {
		public static enum CodecType {
			AvcDecoder,
			Others
		}
		
		public String mName;
		public String mType;
		
		/**
		 * Keyed by profile, so iteration runs in ascending profile-constant order. Each profile
		 * maps to the entry with the largest level seen for it.
		 */
		public TreeMap<Integer, CodecProfileLevel> mHighestProfileLevels = new TreeMap<Integer, CodecProfileLevel>();
		public ArrayList<Integer> mColorFormats = new ArrayList<Integer>();
		
		public CodecType mCodecType = CodecType.Others;

		public CodecInfo(String name, String type,
				MediaCodecInfo codecInfo) {
			this.mName = name;
			this.mType = type;

			if (type.equalsIgnoreCase(TYPE_AVC) && !codecInfo.isEncoder()) {
				// AVC
				this.mCodecType = CodecType.AvcDecoder;
				
				if (codecInfo == null) return;
				
				// Any Throwable raised while reading capabilities is logged and swallowed, and the
				// profile and color lists keep whatever was added before it.
				try {
					MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(type);
					if (cap == null) return;
					
					if (cap.profileLevels != null) {
						for (CodecProfileLevel profileLevel : cap.profileLevels) {
							// If the capabilities list baseline at level 3.1 and later baseline at
							// level 4.1, the second has the larger level constant and replaces the
							// first. A lower level that arrives later is ignored.
							CodecProfileLevel prev = mHighestProfileLevels.get(profileLevel.profile);
							
							// Update profile levels
							if (prev == null || profileLevel.level > prev.level) {
								mHighestProfileLevels.put(profileLevel.profile, profileLevel);
							}
						}
					}
					
					// Color formats are kept in the order the codec reports them, duplicates
					// included.
					if (cap.colorFormats != null) {
						// Color formats
						for (int colorFormat : cap.colorFormats) {
							mColorFormats.add(colorFormat);
						}
					}
				} catch (Throwable e) {
					DebugLog.printStackTrace(e);
				}
			}
		}

		public final String[] getProfileLevelStrings() {
			String[] strings = null;
			switch (mCodecType) {
			case AvcDecoder:
				strings =getAvcProfileLevelStrings();
				break;

			default:
				break;
			}
			return strings;
		}
		
		/**
		 * Produces one line per profile, for example "high profile level 4.1".
		 */
		private final String[] getAvcProfileLevelStrings() {
			ArrayList<String> profileLevels = new ArrayList<String>(mHighestProfileLevels.size());
			for (CodecProfileLevel profileLevel : mHighestProfileLevels.values()) {
				String profileString = getAvcProfileString(profileLevel.profile);
				String levelString = getAvcLevelString(profileLevel.level);
				String profileLevelString = String.format(Locale.US, "%s profile level %s", profileString, levelString);
				profileLevels.add(profileLevelString);
			}
			return profileLevels.toArray(new String[profileLevels.size()]);
		}
		
		private static SparseArray<String> sAvcProfileMap = new SparseArray<String>() {
			{
				put(CodecProfileLevel.AVCProfileBaseline, "baseline");
				put(CodecProfileLevel.AVCProfileMain, "main");
				put(CodecProfileLevel.AVCProfileExtended, "extended");
				put(CodecProfileLevel.AVCProfileHigh, "high");
				put(CodecProfileLevel.AVCProfileHigh10, "high 10");
				put(CodecProfileLevel.AVCProfileHigh422, "high 422");
				put(CodecProfileLevel.AVCProfileHigh444, "high 444");
			}
		};
		
		private static SparseArray<String> sAvcLevelMap = new SparseArray<String>() {
			{
				put(CodecProfileLevel.AVCLevel1, "1");
				put(CodecProfileLevel.AVCLevel1b, "1b");
				put(CodecProfileLevel.AVCLevel11, "1.1");
				put(CodecProfileLevel.AVCLevel12, "1.2");
				put(CodecProfileLevel.AVCLevel13, "1.3");
				put(CodecProfileLevel.AVCLevel2, "2");
				put(CodecProfileLevel.AVCLevel21, "2.1");
				put(CodecProfileLevel.AVCLevel22, "2.2");
				put(CodecProfileLevel.AVCLevel3, "3");
				put(CodecProfileLevel.AVCLevel31, "3.1");
				put(CodecProfileLevel.AVCLevel32, "3.2");
				put(CodecProfileLevel.AVCLevel4, "4");
				put(CodecProfileLevel.AVCLevel41, "4.1");
				put(CodecProfileLevel.AVCLevel42, "4.2");
				put(CodecProfileLevel.AVCLevel5, "5");
				put(CodecProfileLevel.AVCLevel51, "5.1");
			}
		};
		
		/**
		 * Profiles missing from sAvcProfileMap print as "internal".
		 */
		private static String getAvcProfileString(int profile) {
			String profileString = sAvcProfileMap.get(profile);
			if (profileString == null) {
				profileString = "internal";
			}
			return profileString;
		}

		/**
		 * Levels missing from sAvcLevelMap print as "N/A".
		 */
		private static String getAvcLevelString(int level) {
			String levelString = sAvcLevelMap.get(level);
			if (levelString == null) {
				levelString = "N/A";
			}
			return levelString;
		}
		
		public final String[] getColorFormatStrings() {
			String[] strings = null;
			switch (mCodecType) {
			case AvcDecoder:
				strings = getAvcColorFormatStrings();
				break;

			default:
				break;
			}
			return strings;
		}
		
		private final String[] getAvcColorFormatStrings() {
			ArrayList<String> colorFormatStrings = new ArrayList<String>(mColorFormats.size());
			for (Integer colorFormat : mColorFormats) {
				String colorFormatString = getColorFormatString(colorFormat);
				colorFormatStrings.add(colorFormatString);
			}
			return colorFormatStrings.toArray(new String[colorFormatStrings.size()]);
		}
		
		/**
		 * Appends the value in lowercase hex to the name from IjkMediaPlayer, or to
		 * "FormatUnknown" when that name is empty. For example, 255 with no name gives
		 * "FormatUnknown_0xff".
		 */
		private static String getColorFormatString(int colorFormat) {
			String formatString = IjkMediaPlayer.getColorFormatName(colorFormat); 
			if (TextUtils.isEmpty(formatString)) {
				formatString = String.format(Locale.US, "FormatUnknown_0x%x", colorFormat);
			} else {
				formatString = String.format(Locale.US, "%s_0x%x", formatString, colorFormat);
			}
			
			return formatString;
		}
	}
	
}
