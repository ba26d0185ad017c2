/*
 * Builds a description of the running device from the Build manufacturer, model and device
 * strings: a translated manufacturer name, a display name and a set of quirk flags. The
 * manufacturer is first looked up in an in-code table keyed by its lowercased text. If that fails,
 * it is looked up in an index XML asset, which can also name a per-manufacturer library asset.
 * That library is then scanned for a model tag that supplies the display name and quirks. The
 * static entry points all go through one cached instance, so the first call fixes the result,
 * while isTv decides TV status separately from system features, model and SoC vendor.
 */
package tv.danmaku.bili.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.danmaku.android.SystemFeatureHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.StreamHelper;
import tv.danmaku.android.util.StringHelper;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.device.SocId;
import tv.danmaku.bili.utils.device.TVModels;

public class DeviceInfoHelper {
	/**
	 * Cached result of the first parse; getDeviceInfo fills it once and returns it on every later
	 * call, whatever Context is passed.
	 */
	private static DeviceInfoHelper sInstance;
	/**
	 * Collects quirk names from both the data tags and the matching model tag of the manufacturer
	 * library; stays empty when the in-code table matched, because no library is read then.
	 */
	private DeviceQuirks mDeviceQuirks;

	/**
	 * Trimmed Build.MANUFACTURER and Build.MODEL, with null turned into a non-null string before
	 * trimming.
	 */
	public String mRawManufacturer;
	public String mRawModel;
	/**
	 * Set to "manufacturer model (device)", e.g. "Foo Bar (baz)" for manufacturer Foo, model Bar,
	 * device baz.
	 */
	public String mRawDeviceName;
	public String mTranslatedManufacturer;
	public String mTranslatedDeviceName;
	/**
	 * Asset file name taken from the index entry's file attribute and resolved under devices/;
	 * null unless the index lookup matched.
	 */
	public String mManufacturerLibrary;
	/**
	 * Known flags: the in-code table sets both, the index sets only the manufacturer flag, and the
	 * library model match sets only the model flag.
	 */
	public boolean mIsKnownManufacturer;
	public boolean mIsKnownModel;

	/**
	 * Grows on each lookup with the whole bucket for the key's first letter; the entries for a
	 * letter are re-put on every call with that letter.
	 */
	public HashMap<String, String> mManufacturerSimpleMap = new HashMap<String, String>();

	private DeviceInfoHelper(String manufacturer, String model) {
		mDeviceQuirks = new DeviceQuirks();
		mRawManufacturer = manufacturer;
		mRawModel = model;
	}

	/**
	 * Lazily parses on first use and caches the helper, so Build values and assets are read only
	 * once per process.
	 */
	public static DeviceInfoHelper getDeviceInfo(Context context) {
		if (sInstance != null) {
			return sInstance;
		}
		
		sInstance = parseDeviceName(context);
		return sInstance;
	}
	
	/**
	 * Returns the quirks gathered while parsing; they are empty unless a manufacturer library
	 * asset was read.
	 */
	public static DeviceQuirks getDeviceQuirks(Context context) {
		DeviceInfoHelper helper = getDeviceInfo(context);
		return helper.getQuirks();
	}

	private final DeviceQuirks getQuirks() {
		return mDeviceQuirks;
	}
	
	/**
	 * True when either the manufacturer or the model was resolved by any of the lookups, so the
	 * translated names are not just the raw fallbacks.
	 */
	public final boolean isTranslated() {
		return mIsKnownManufacturer || mIsKnownModel;
	}
	
	private boolean needFeedManufacturer() {
		return !mIsKnownManufacturer;
	}
	
	/**
	 * Reports the raw manufacturer and model through the analytics helper only when the
	 * manufacturer was not recognised by either the table or the index.
	 */
	public static void feedUnknownCpuManufacturer(Context context) {
		DeviceInfoHelper helper = DeviceInfoHelper.getDeviceInfo(context);
		if (helper.needFeedManufacturer()) {
			UMeng.feedEvent_CpuManufacturer(context, Build.MANUFACTURER, Build.MODEL);
		}
	}
	
	private final static DeviceInfoHelper parseDeviceName(Context context) {
		// notNullString guards against null Build fields so trim and the later lookups never see
		// null.
		String manufacturer = StringHelper.notNullString(Build.MANUFACTURER).trim();
		String model = StringHelper.notNullString(Build.MODEL).trim();
		String device = StringHelper.notNullString(Build.DEVICE).trim();
		
		return parseDeviceName(context, manufacturer, model, device);

	}
	
	/**
	 * Tries the in-code table, then the index asset, then the manufacturer library, and finally
	 * fills empty names with fallbacks, so both translated names end up non-empty.
	 */
	private final static DeviceInfoHelper parseDeviceName(Context context, String manufacturer, String model, String device) {
		Assure.checkNotNull(manufacturer);
		Assure.checkNotNull(model);
		DeviceInfoHelper helper = new DeviceInfoHelper(manufacturer, model);
		
		helper.mRawDeviceName = String.format(Locale.US, "%s %s (%s)", manufacturer, model, device);
		
		// look up the built-in map first
		helper.mTranslatedManufacturer = helper.findManufacturerInSimpleMap(manufacturer);
		// An empty manufacturer also lands here, because the table lookup returns a fixed
		// non-empty string for it, and both known flags are then set.
		if (!TextUtils.isEmpty(helper.mTranslatedManufacturer)) {
			helper.mIsKnownManufacturer = true;
			helper.mIsKnownModel = true;
			// The model is not checked against anything on this path, yet it still counts as
			// known, and no library is chosen, so the model step below is skipped.
			helper.mTranslatedDeviceName = String.format(Locale.US, "%s %s", helper.mTranslatedManufacturer, model);
		} else if (!TextUtils.isEmpty(manufacturer)) {
			// not in the built-in map: look up the index asset
			InputStream inputStream = null;
			try {
				// A missing asset throws IOException, which is logged; the helper then keeps its
				// unresolved fields and gets the fallbacks at the end.
				inputStream = context.getAssets().open("devices/index.xml");
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			    XmlPullParser xpp = factory.newPullParser();
			    xpp.setInput(new InputStreamReader(inputStream));
			    int eventType = xpp.getEventType();
			    // Streams through start tags until the first manufacturer tag whose key attribute
			    // matches the manufacturer, compared without regard to case.
			    while (eventType != XmlPullParser.END_DOCUMENT) {
			    	if (eventType == XmlPullParser.START_TAG) {
			    		String name = xpp.getName();
			    		if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("manufacturer")) {
			    			String key = xpp.getAttributeValue(null, "key");
			    			if (!TextUtils.isEmpty(key) && key.equalsIgnoreCase(manufacturer)) {
			    				helper.mTranslatedManufacturer = xpp.getAttributeValue(null, "name");
			    				// The library is recorded even when the name attribute is empty,
			    				// so the model lookup can still run for a manufacturer that is not
			    				// counted as known.
			    				helper.mManufacturerLibrary = xpp.getAttributeValue(null, "file");
			    				if (!TextUtils.isEmpty(helper.mTranslatedManufacturer)) {
			    					helper.mIsKnownManufacturer = true;
			    				}
			    				// Stops at the first matching entry, so later duplicate keys in
			    				// the index are never seen.
			    				break;
			    			}
			    		}
			    		
			    	}
			    	
			    	eventType = xpp.next();
			    }
		    } catch (IOException e) {
		    	DebugLog.printStackTrace(e);
		    } catch (XmlPullParserException e) {
		    	DebugLog.printStackTrace(e);
		    } finally {
				// Runs on success and on both caught failures, so the asset stream is released
				// whichever way parsing ends.
				StreamHelper.closeStream(inputStream);
			}
		}
		
		// detect model from the manufacturer's library
		if (!TextUtils.isEmpty(helper.mManufacturerLibrary) && !TextUtils.isEmpty(model)) {
			InputStream inputStream = null;
			try {
				// For example, a file attribute of "foo.xml" opens the asset "devices/foo.xml".
				String assetPath = String.format(Locale.US, "devices/%s", helper.mManufacturerLibrary);
				inputStream = context.getAssets().open(assetPath);
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			    XmlPullParser xpp = factory.newPullParser();
			    xpp.setInput(new InputStreamReader(inputStream));
			    int eventType = xpp.getEventType();
			    while (eventType != XmlPullParser.END_DOCUMENT) {
			    	if (eventType == XmlPullParser.START_TAG) {
			    		String name = xpp.getName();
			    		if (!TextUtils.isEmpty(name)) {
			    			if (name.equalsIgnoreCase("model")) {
			    				String key = xpp.getAttributeValue(null, "key");
				    			// A key of "*" matches any model, so tag order decides the
				    			// outcome: the first model tag that matches, whether wildcard or
				    			// exact, ends the scan.
				    			if (!TextUtils.isEmpty(key) && (key.equals("*") || key.equalsIgnoreCase(model))) {
				    				// Quirks on the matching model tag are added to those already
				    				// taken from data tags earlier in the file; data tags after
				    				// the match are never read.
				    				helper.retrieveQuirks(xpp);
				    				helper.mTranslatedDeviceName = xpp.getAttributeValue(null, "name");
				    				if (!TextUtils.isEmpty(helper.mTranslatedDeviceName)) {
				    					helper.mIsKnownModel = true;
				    				}
				    				if (!TextUtils.isEmpty(helper.mTranslatedDeviceName)
				    						&& !TextUtils.isEmpty(helper.mTranslatedManufacturer)) {
				    					// Name templates: with translated manufacturer M and model
				    					// X, the name "@ Pro" becomes "M Pro" and the name "*"
				    					// becomes "M X"; this runs only when both names are
				    					// non-empty.
				    					if (helper.mTranslatedDeviceName.startsWith("@")) {
				    						helper.mTranslatedDeviceName = helper.mTranslatedDeviceName
					    							.replaceFirst("@", helper.mTranslatedManufacturer);
				    					} else if (helper.mTranslatedDeviceName.startsWith("*")) {
				    						helper.mTranslatedDeviceName = String.format(
				    								Locale.US, "%s %s", helper.mTranslatedManufacturer, model);
				    					}
				    				}
				    				break;
				    			}
			    			} else if (name.equals("data")) {
			    				// Quirks from data tags are taken whatever model is running, but
			    				// only from tags placed before the matching model tag.
			    				helper.retrieveQuirks(xpp);
			    			}
			    		}
			    		
			    	}
			    	
			    	eventType = xpp.next();
			    }
		    } catch (IOException e) {
		    	DebugLog.printStackTrace(e);
		    } catch (XmlPullParserException e) {
		    	DebugLog.printStackTrace(e);
		    } finally {
				StreamHelper.closeStream(inputStream);
			}			
		}
		
		// Fallbacks keep both names non-empty: the raw manufacturer, then "manufacturer model"
		// built from whatever manufacturer name is now set.
		if (TextUtils.isEmpty(helper.mTranslatedManufacturer)) {
			helper.mTranslatedManufacturer = manufacturer;
		}
		if (TextUtils.isEmpty(helper.mTranslatedDeviceName)) {
			helper.mTranslatedDeviceName = String.format("%s %s", helper.mTranslatedManufacturer, model);
		}
		return helper;
	}

	/**
	 * Reads the quirks attribute of the current tag, splits it on "|" (e.g. "a|b" gives a and b),
	 * and hands the parts to DeviceQuirks.
	 */
	private final void retrieveQuirks(XmlPullParser xpp) {
		Assure.checkNotNull(xpp);
		
		String quirks = xpp.getAttributeValue(null, "quirks");
		if (!TextUtils.isEmpty(quirks)) {
			String[] quirkList = quirks.split("\\|"); 
			mDeviceQuirks.addQuirks(quirkList);
		}
	}
	
	/**
	 * Lowercases the manufacturer, loads only the table bucket for its first character, then looks
	 * up the full lowercased key; returns null when there is no bucket or no entry.
	 */
	private final synchronized String findManufacturerInSimpleMap(String manufacturer) {
		if (TextUtils.isEmpty(manufacturer)) {
			// Early return so charAt(0) below is never called on an empty string; this fixed
			// non-empty value makes the caller treat the manufacturer as known.
			return "未知";
		}

		// only the entries sharing the first letter are loaded
		String key = manufacturer.toLowerCase(Locale.US);
		// Keys are matched exactly after lowercasing, e.g. "Sony Ericsson" becomes "sony
		// ericsson"; spaces and punctuation must match the table entry.
		switch (key.charAt(0)) {
		case 'a':
			mManufacturerSimpleMap.put("acer", "宏碁");
			mManufacturerSimpleMap.put("aigo_aigopad", "爱国者");
			mManufacturerSimpleMap.put("ainol", "艾诺");
			mManufacturerSimpleMap.put("ainol", "艾诺");
			mManufacturerSimpleMap.put("alcatel", "阿尔卡特");
			mManufacturerSimpleMap.put("alps", "alps");
			mManufacturerSimpleMap.put("allwinner", "全志");
			mManufacturerSimpleMap.put("aocos", "奥可视");
			mManufacturerSimpleMap.put("amazon", "亚马逊");
			mManufacturerSimpleMap.put("amoi", "夏新");
			mManufacturerSimpleMap.put("amlogic", "晶晨");
			mManufacturerSimpleMap.put("android", "安卓");
			mManufacturerSimpleMap.put("apanda", "首派");
			mManufacturerSimpleMap.put("archos", "爱可视");
			mManufacturerSimpleMap.put("asus", "华硕");
			mManufacturerSimpleMap.put("aux", "奥克斯");
			break;
		case 'b':
			mManufacturerSimpleMap.put("baidu", "百度");
			mManufacturerSimpleMap.put("basewin", "盛本");
			mManufacturerSimpleMap.put("bbk", "步步高");
			mManufacturerSimpleMap.put("benwee", "本为");
			mManufacturerSimpleMap.put("bfb", "百分百");
			mManufacturerSimpleMap.put("bird", "波导");
			mManufacturerSimpleMap.put("blephone", "百立丰");
			mManufacturerSimpleMap.put("blw", "葳朗");
			mManufacturerSimpleMap.put("bn", "Barnes & Noble");
			mManufacturerSimpleMap.put("bn llc", "Barnes & Noble");
			mManufacturerSimpleMap.put("barnes&noble", "Barnes & Noble");
			mManufacturerSimpleMap.put("barnes & noble", "Barnes & Noble");
			mManufacturerSimpleMap.put("boway", "邦华");
			mManufacturerSimpleMap.put("bror", "铂锐");
			mManufacturerSimpleMap.put("bungbungame", "戏智");
			break;
		case 'c':
			mManufacturerSimpleMap.put("changhong", "长虹");
			mManufacturerSimpleMap.put("chaoxing", "超星");
			mManufacturerSimpleMap.put("chinaleap", "本易");
			mManufacturerSimpleMap.put("chinaleap_armm3v", "本易");
			mManufacturerSimpleMap.put("chuvi v99", "漫音");
			mManufacturerSimpleMap.put("commtiva", "康法");
			mManufacturerSimpleMap.put("colorfly", "七彩虹");
			mManufacturerSimpleMap.put("coolpad", "酷派");
			mManufacturerSimpleMap.put("cowon", "爱欧迪");
			mManufacturerSimpleMap.put("ctyon", "世纪天元");
			mManufacturerSimpleMap.put("cube", "酷比魔方");
			mManufacturerSimpleMap.put("chinafuture", "ChinaFuture");
			mManufacturerSimpleMap.put("cth", "CTH");
			break;
		case 'd':
			mManufacturerSimpleMap.put("dakele", "大可乐");
			mManufacturerSimpleMap.put("dbror", "铂锐");
			mManufacturerSimpleMap.put("dell", "戴尔");
			mManufacturerSimpleMap.put("dell inc", "戴尔");
			mManufacturerSimpleMap.put("dell inc.", "戴尔");
			mManufacturerSimpleMap.put("doov", "朵唯");
			break;
		case 'e':
			mManufacturerSimpleMap.put("eavoo", "奕虎");
			mManufacturerSimpleMap.put("ebest", "E派");
			mManufacturerSimpleMap.put("epade", "易派");
			mManufacturerSimpleMap.put("ephone", "易丰");
			mManufacturerSimpleMap.put("ereneben", "E人E本");
			mManufacturerSimpleMap.put("ergotech", "人因");
			mManufacturerSimpleMap.put("eton", "易通");
			break;
		case 'f':
			mManufacturerSimpleMap.put("fdt", "锋达通");
			mManufacturerSimpleMap.put("fih", "富士康");
			mManufacturerSimpleMap.put("five", "五元素");
			mManufacturerSimpleMap.put("foreverdragon", "ForeverDragon");
			mManufacturerSimpleMap.put("freescale", "飞思卡尔");
			mManufacturerSimpleMap.put("fujitsu", "富士通");
			break;
		case 'g':
			mManufacturerSimpleMap.put("gadmei", "佳的美");
			mManufacturerSimpleMap.put("garmin-asus", "Garmin-Asus");
			mManufacturerSimpleMap.put("gionee", "金立");
			mManufacturerSimpleMap.put("greenorange", "青橙");
			mManufacturerSimpleMap.put("guangxin", "广信");
			mManufacturerSimpleMap.put("galaxy", "Galaxy");
			mManufacturerSimpleMap.put("gt-g2", "佳通");
			mManufacturerSimpleMap.put("gt-i9220", "GT-I9220");
			mManufacturerSimpleMap.put("gt-i9300", "GT-I9300");
			break;
		case 'h':
			mManufacturerSimpleMap.put("haier", "海尔");
			mManufacturerSimpleMap.put("hesens", "和信");
			mManufacturerSimpleMap.put("hisense", "海信");
			mManufacturerSimpleMap.put("hosin", "欧新");
			mManufacturerSimpleMap.put("hp", "惠普");
			mManufacturerSimpleMap.put("htc", "HTC");
			mManufacturerSimpleMap.put("huawei", "华为");
			mManufacturerSimpleMap.put("hualu", "华录");
			mManufacturerSimpleMap.put("huaqin", "华勤");
			mManufacturerSimpleMap.put("hyundai", "HYUNDAI");
			break;
		case 'i':
			mManufacturerSimpleMap.put("ifive", "五元素");
			mManufacturerSimpleMap.put("infotmic", "盈方微");
			mManufacturerSimpleMap.put("intel", "英特尔");
			mManufacturerSimpleMap.put("ireadygo", "瑞高");
			break;
		case 'j':
			mManufacturerSimpleMap.put("jiayu", "佳域");
			mManufacturerSimpleMap.put("jsr", "JSR");
			mManufacturerSimpleMap.put("jy", "佳域");
			mManufacturerSimpleMap.put("jyt", "佳域");
			break;
		case 'k':
			mManufacturerSimpleMap.put("kingpad", "森密");
			mManufacturerSimpleMap.put("kttech", "KTTECH");
			mManufacturerSimpleMap.put("konka", "康佳");
			mManufacturerSimpleMap.put("koobee", "酷比");
			mManufacturerSimpleMap.put("kyocera", "京瓷");
			mManufacturerSimpleMap.put("k-touch", "天语");
			break;
		case 'l':
			mManufacturerSimpleMap.put("lge", "LG");
			mManufacturerSimpleMap.put("lenovo", "联想");
			mManufacturerSimpleMap.put("longcheer", "齐乐");
			mManufacturerSimpleMap.put("lovme", "爱我");
			break;
		case 'm':
			mManufacturerSimpleMap.put("matsunichi", "松日");
			mManufacturerSimpleMap.put("mid", "MID");
			mManufacturerSimpleMap.put("mimi", "米米");
			mManufacturerSimpleMap.put("mot", "摩托罗拉");
			mManufacturerSimpleMap.put("moto", "摩托罗拉");
			mManufacturerSimpleMap.put("motorola", "摩托罗拉");
			mManufacturerSimpleMap.put("mt6515m", "MT6515M");
			mManufacturerSimpleMap.put("mtk6515m", "MTK6515M");
			break;
		case 'n':
			mManufacturerSimpleMap.put("nec", "NEC");
			mManufacturerSimpleMap.put("neo", "里奥");
			mManufacturerSimpleMap.put("newman", "纽曼");
			mManufacturerSimpleMap.put("njx", "南极星");
			mManufacturerSimpleMap.put("noahedu", "诺亚舟");
			mManufacturerSimpleMap.put("nvidia", "英伟达");
			mManufacturerSimpleMap.put("n90 dual core fhd", "原道");
			break;
		case 'o':
			mManufacturerSimpleMap.put("odys", "Odys");
			mManufacturerSimpleMap.put("onda", "昂达");
			mManufacturerSimpleMap.put("oppo", "OPPO");
			mManufacturerSimpleMap.put("oushang", "欧尚");
			mManufacturerSimpleMap.put("ozzo", "奥卓");
			break;
		case 'p':
			mManufacturerSimpleMap.put("panasonic", "松下");
			mManufacturerSimpleMap.put("pantech", "泛泰");
			mManufacturerSimpleMap.put("philips", "飞利浦");
			mManufacturerSimpleMap.put("pipo", "品铂");
			break;
		case 'r':
			mManufacturerSimpleMap.put("raymond", "高仿iPhone4S");
			mManufacturerSimpleMap.put("ramos", "蓝魔");
			mManufacturerSimpleMap.put("renesas", "优派");
			mManufacturerSimpleMap.put("rockchip", "瑞芯微");
			mManufacturerSimpleMap.put("roma", "roma");
			break;
		case 's':
			mManufacturerSimpleMap.put("samsung", "三星");
			mManufacturerSimpleMap.put("saihon", "赛鸿");
			mManufacturerSimpleMap.put("saf", "SAF");
			mManufacturerSimpleMap.put("se", "索爱");
			mManufacturerSimpleMap.put("semc", "索爱");
			mManufacturerSimpleMap.put("sharp", "夏普");
			mManufacturerSimpleMap.put("simdo", "心动");
			mManufacturerSimpleMap.put("sk telesys", "SK Telesys");
			mManufacturerSimpleMap.put("smartdevice", "智器");
			mManufacturerSimpleMap.put("smartdevices", "智器");
			mManufacturerSimpleMap.put("snd", "SND");
			mManufacturerSimpleMap.put("snda.com", "盛大");
			mManufacturerSimpleMap.put("sony", "索尼");
			mManufacturerSimpleMap.put("sonyericsson", "索爱");
			mManufacturerSimpleMap.put("sony_nw", "索尼");
			mManufacturerSimpleMap.put("sony corporation", "索尼");
			mManufacturerSimpleMap.put("sony ericsson", "索爱");
			mManufacturerSimpleMap.put("sprd", "展讯");
			mManufacturerSimpleMap.put("suning", "苏宁");
			mManufacturerSimpleMap.put("sxz", "SXZ");
			mManufacturerSimpleMap.put("sh-06d", "SH-06D");
			mManufacturerSimpleMap.put("simcom", "simcom");
			break;
		case 't':
			mManufacturerSimpleMap.put("tcl", "TCL");
			mManufacturerSimpleMap.put("tct", "阿尔卡特");
			mManufacturerSimpleMap.put("technicolor", "Technicolor");
			mManufacturerSimpleMap.put("teclast", "台电");
			mManufacturerSimpleMap.put("telechips", "Telechips");
			mManufacturerSimpleMap.put("thl", "ThL");
			mManufacturerSimpleMap.put("thl-v12", "ThL");
			mManufacturerSimpleMap.put("tianyu", "天语");
			mManufacturerSimpleMap.put("tonewin", "同威");
			mManufacturerSimpleMap.put("tooky", "京崎");
			mManufacturerSimpleMap.put("toshiba", "东芝");
			mManufacturerSimpleMap.put("t-smart", "天迈");
			mManufacturerSimpleMap.put("tripndroid mobile eng", "TripNDroid Mobile Engineering");
			mManufacturerSimpleMap.put("tegra", "Tegra");
			break;
		case 'u':
			mManufacturerSimpleMap.put("umi", "优米");
			mManufacturerSimpleMap.put("upad", "UPad");
			mManufacturerSimpleMap.put("utime", "联代");
			mManufacturerSimpleMap.put("unknown", "未知");
			mManufacturerSimpleMap.put("u9gt v", "U9GT V");
			break;
		case 'v':
			mManufacturerSimpleMap.put("viewsonic", "优派");
			mManufacturerSimpleMap.put("vollo", "唯乐");
			mManufacturerSimpleMap.put("vanilla", "七彩虹");
			mManufacturerSimpleMap.put("vinus", "维纳斯");
			break;
		case 'w':
			mManufacturerSimpleMap.put("wondermedia", "WonderMedia");
			break;
		case 'y':
			mManufacturerSimpleMap.put("yuandao", "原道");
			mManufacturerSimpleMap.put("yulong", "宇龙");
			mManufacturerSimpleMap.put("yusun", "语信");
			break;
		case 'z':
			mManufacturerSimpleMap.put("zhiqi", "ZhiQi");
			mManufacturerSimpleMap.put("zopo", "卓普");
			mManufacturerSimpleMap.put("zte", "中兴");
			break;
		// Manufacturers starting with a letter or character that has no bucket return null, which
		// sends the caller to the index asset.
		default:
			break;
		}
	
		return mManufacturerSimpleMap.get(key);
	}
	
	/**
	 * Returns false on any exception from the checks, since the catch leaves the initial false in
	 * place.
	 */
	public static boolean isTv(Context context) {
		boolean isTv = false;
		try {
			// devices with telephony are never treated as TVs
			if (!SystemFeatureHelper.hasSystemFeature(
					context, "android.hardware.telephony")) {
				// Checked in order (television feature, then model list, then SoC vendor), and the
				// first that holds decides; only reached when telephony is absent.
				if (SystemFeatureHelper.hasSystemFeature(context, "android.hardware.type.television")) {
					// dedicated television feature flag
					isTv = true;
				} else if (TVModels.isTVModel(Build.MODEL)) {
					// known TV models, one by one
					isTv = true;
				} else if (SocId.getMySocVendor() == SocId.VENDOR.Amlogic) {
					// Amlogic SoCs are treated as TVs
					isTv = true;
				}
			}
		} catch (Exception e) {
		}
		return isTv;
	}	
}
