/*
 * Holds quirk flags in a case-insensitive set; null or empty names are ignored. supportV2HW and
 * supportYV12 return true unless their matching "no" flag was added, so "NoV2HW" counts the same
 * as "nov2hw".
 */
package tv.danmaku.bili.utils;

import android.text.TextUtils;

import java.util.TreeSet;

public class DeviceQuirks
{
	private static final String QUIRK_NO_V2HW = "nov2hw";
	private static final String QUIRK_NO_YV12 = "noyv12";
	
	private TreeSet<String> mQuirkSet = 
		new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	
	public final void addQuirk(String quirk)
	{
		if (!TextUtils.isEmpty(quirk))
		{
			mQuirkSet.add(quirk);
		}
	}
	
	public final void addQuirks(String[] quirkList)
	{
		if (quirkList != null)
		{
			for (String quirk : quirkList)
			{
				if (!TextUtils.isEmpty(quirk))
					addQuirk(quirk);
			}
		}
	}
	
	public final boolean supportV2HW()
	{
		return !mQuirkSet.contains(QUIRK_NO_V2HW);
	}
	
	public final boolean supportYV12()
	{
		return !mQuirkSet.contains(QUIRK_NO_YV12);
	}
}
