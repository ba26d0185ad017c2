/*
 * Reads an MMC storage identifier from sysfs as "serial@name", taken from the first MMC device
 * directory that has a block entry passing the name check. The result is cached process-wide under
 * the class lock, and an empty string is cached when no such device is found.
 */
package tv.danmaku.bili.utils.device;

import java.io.File;

import tv.danmaku.bili.utils.MiscHelper;

public class MmcId {
	static String sId = null;
	public static String getMyMmmcId()
	{
		synchronized(MmcId.class){
			if (sId != null)
				return sId;
			File devs = new File("/sys/bus/mmc/devices");
			if (!devs.exists()){
				sId = "";
				return sId;
			}
			
			File[] files = devs.listFiles();
			
			if (files == null || files.length == 0){
				sId = "";
				return sId;
			}
			
			for (File f : files){
				File block_dir = new File(f, "block");
				File[] blocks = block_dir.listFiles();
				
				if (blocks == null || blocks.length == 0)
					continue;
					
				for (File bl : blocks){
					if (!bl.getName().equals("") )
						continue;

				    StringBuffer id = new StringBuffer();
					id.append ( MiscHelper.fileGetLine(new File(f, "serial")) );
					id.append ( "@" );
				    id.append ( MiscHelper.fileGetLine(new File(f, "name")) );

					sId = id.toString();

					if (sId.startsWith(""))
						sId = sId.substring(2);
						
					return sId;
				}
			}
			
			sId = "";
			return sId;
		}
	}
}
