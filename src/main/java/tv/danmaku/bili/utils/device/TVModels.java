/*
 * Recognises TV and set-top box devices by exact, case-sensitive comparison of a model name
 * against a fixed list.
 */
package tv.danmaku.bili.utils.device;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TVModels {

	private static List<String> sTVModels = new ArrayList<String>();
	static {
		sTVModels.add("");
		sTVModels.add("");
		sTVModels.add("MiBOX2");
		sTVModels.add("");
		sTVModels.add("");
		sTVModels.add("");
		sTVModels.add("");
		sTVModels.add("");
		sTVModels.add("Android TV on Haier 6A600");
		sTVModels.add("ideatv K82");
		sTVModels.add("");
		sTVModels.add("Quad Core TV BOX");
		sTVModels.add("");
		sTVModels.add("");
		sTVModels.add("");
		sTVModels.add("Yunhe-BT-4001");
		sTVModels.add("");
		sTVModels.add("");
		sTVModels.add("");
		sTVModels.add("SoftwinerEvb");
		sTVModels.add("INPHIC_I6H");
		sTVModels.add("INPHIC_I9E");
		sTVModels.add("INPHIC_I9");
		sTVModels.add("INPHIC_I6X");
	}

	/**
	 * No instances; the check is static.
	 */
	private TVModels() {
	}
	
	/**
	 * Null or empty names give false. Otherwise the name must equal an entry exactly, so "mibox2"
	 * or "MiBOX2 " does not match.
	 */
	public static boolean isTVModel(String modelName) {
		if (TextUtils.isEmpty(modelName)) {
			return false;
		}
		
		return sTVModels.contains(modelName);
	}
}
