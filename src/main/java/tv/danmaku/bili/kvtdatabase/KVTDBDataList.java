package tv.danmaku.bili.kvtdatabase;

import java.util.ArrayList;

/**
 * One page of rows plus a flag for the last page.
 */
public class KVTDBDataList {

	public boolean mLastPage;
	public ArrayList<KVTDBData> mDataArray = new ArrayList<KVTDBData>();

	public ArrayList<String> getKeys() {
		ArrayList<String> keyArray = new ArrayList<String>();
		// Keys keep list order, and null keys are included. A null array gives an empty list.
		if (mDataArray != null) {
			for (KVTDBData data : mDataArray) {
				keyArray.add(data.mKey);
			}
		}
		return keyArray;
	}
}
