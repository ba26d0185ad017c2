/*
 * Guesses the SoC vendor with three probes, tried in order: vendor-specific device nodes, the ARM
 * CPU implementer code, then substring matches in /proc/iomem. Each probe walks a TreeMap, so keys
 * are tried in sorted string order rather than insertion order, and the first hit wins. The
 * outcome, Unknown included, is stored in sMyVendor, so detection runs at most once per process.
 */
package tv.danmaku.bili.utils.device;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("DefaultLocale")
public class SocId {

	public static enum CLASS {
		Unknown, 
		Snapdragon_S1, 
		Snapdragon_S2, 
		Snapdragon_S3, 
		Snapdragon_S4_Play, 
		Snapdragon_S4_Plus, 
		Snapdragon_S4_Pro, 
		Snapdragon_810, 
		Snapdragon_808, 
		Snapdragon_805, 
		Snapdragon_801, 
		Snapdragon_800, 
		Snapdragon_600, 
		Snapdragon_602A,
		Snapdragon_610, 
		Snapdragon_615, 
		Snapdragon_400, 
		Snapdragon_410, 
		Snapdragon_200,
		Exynos_3110, 
		Exynos_421X, 
		Exynos_441X, 
		Exynos_5250, 
		Exynos_5260, 
		Exynos_5410, 
		Exynos_542X,
		};
		
	public static enum VENDOR {
		Unknown, 
		Amlogic,
		Allwinner,
		Emulator,
		Hisilicon,
		Intel,
		Marvell, 
		MediaTek,
		nVidia,
		Qualcomm,
		Spreadtrum, 
		RockChips,
		Samsung, 
		TI, 
		};
	
	/**
	 * Maps device node paths to the vendor whose driver creates them.
	 */
	private static Map<String, VENDOR> sDevVendorMap = null;

    static {         
        sDevVendorMap = new TreeMap<String, VENDOR>();  

        sDevVendorMap.put("/dev/amvideo", VENDOR.Amlogic);  
        sDevVendorMap.put("/dev/k3v2-seceng", VENDOR.Hisilicon);
        sDevVendorMap.put("",  VENDOR.Hisilicon);
        sDevVendorMap.put("",  VENDOR.Hisilicon);
        sDevVendorMap.put("/dev/msocket",  VENDOR.Marvell);
        sDevVendorMap.put("/dev/M4U_device",  VENDOR.MediaTek);
        sDevVendorMap.put("",  VENDOR.Qualcomm);
        sDevVendorMap.put("",  VENDOR.Qualcomm);
        sDevVendorMap.put("/dev/s5p-smem",  VENDOR.Samsung);
        sDevVendorMap.put("",  VENDOR.Samsung);
		sDevVendorMap.put("/dev/card0",  VENDOR.Intel);
        sDevVendorMap.put("/dev/nvhost-gr3d",  VENDOR.nVidia);
        sDevVendorMap.put("/dev/tegra-crypto",  VENDOR.nVidia);		
    }
    
    /**
     * Returns the vendor of the first key, in sorted order, that names an existing path.
     */
    private static VENDOR getMySocVendorFromDev() {
        for (Map.Entry<String, VENDOR> item : sDevVendorMap.entrySet()) {
        	File test = new File(item.getKey());
        	if ( test.exists() ) {
        		return item.getValue();
        	}
        }
        
        return VENDOR.Unknown;
    }
    
    /**
     * Only ARM ids are decoded. Only the Qualcomm and Marvell implementer codes map to a vendor;
     * any other implementer gives Unknown.
     */
    private static VENDOR getMySocVendorFromCpu() {
    	CpuId.GenericCpuId cpuID = CpuId.getMyCpuId();
    	
		if (!(cpuID instanceof CpuId.ArmCpuId)) {
			return VENDOR.Unknown;
		}
		
    	CpuId.ArmCpuId armCpuID = (CpuId.ArmCpuId)cpuID;
    	
    	switch ( armCpuID.getImplementer() ) {
    	case CpuId.ArmCpuId.MAINID_IMPLEMENTER_QUALCOMM:
    		return VENDOR.Qualcomm;
    	case CpuId.ArmCpuId.MAINID_IMPLEMENTER_MARVELL:
    		return VENDOR.Marvell;
    	}
    	
    	return VENDOR.Unknown;
	}
    
	/**
	 * Maps substrings of /proc/iomem region names to vendors; matching is case-insensitive because
	 * both sides are lowercased.
	 */
	private static Map<String, VENDOR> sIoMemVendorMap = null;
	
    static {         
    	sIoMemVendorMap = new TreeMap<String, VENDOR>();  

    	sIoMemVendorMap.put( "AMLOGIC",  VENDOR.Amlogic );
    	sIoMemVendorMap.put( "",  VENDOR.Amlogic );
        sIoMemVendorMap.put( "goldfish",  VENDOR.Emulator );
    	sIoMemVendorMap.put( "",  VENDOR.Samsung );
    	sIoMemVendorMap.put( "",  VENDOR.Samsung );
    	sIoMemVendorMap.put( "exynos-",  VENDOR.Samsung );
    	sIoMemVendorMap.put( "exynos4-",  VENDOR.Samsung );
    	sIoMemVendorMap.put( "exynos5-",  VENDOR.Samsung );
    	sIoMemVendorMap.put( "sunxi-",  VENDOR.Allwinner );
    	sIoMemVendorMap.put( "",  VENDOR.Allwinner );
        sIoMemVendorMap.put( "langwell", VENDOR.Intel );
    	sIoMemVendorMap.put( "tegra-", VENDOR.nVidia );
    	sIoMemVendorMap.put( "omap-", VENDOR.TI );
    	sIoMemVendorMap.put( "omap4-", VENDOR.TI );
    	sIoMemVendorMap.put( "",  VENDOR.RockChips );
    	sIoMemVendorMap.put( "",  VENDOR.RockChips );
    }

    /**
     * Reads /proc/iomem line by line and returns on the first line that contains any key. Within
     * that line, the first key in sorted order wins. Read errors are printed and give Unknown.
     */
    private static VENDOR getMySocVendorFromIoMem() {
    	
    	BufferedReader r = null;
    	InputStream is = null;
    	
    	try {
    		is = new FileInputStream("/proc/iomem");
    	
    		r = new BufferedReader(new InputStreamReader(is));
   
    		String line = null;
    		while ( ( line = r.readLine() ) != null ) {
    			line = line.toLowerCase();
    			
    			for (Map.Entry<String, VENDOR> item : sIoMemVendorMap.entrySet()) {
    				String x = item.getKey().toLowerCase();
    				if( line.indexOf(x) >= 0 ) {
    					return item.getValue();
    				}
    			}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		// Closing the reader also closes the underlying stream, so the second close has
    		// nothing left to release.
    		if (r != null) {
    			try {
    				r.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		if (is != null) {
    			try {
    				is.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	return VENDOR.Unknown;
    }
    
    private static VENDOR sMyVendor = null;

    /**
     * Unknown is non-null, so once every probe misses, it is cached and later calls return it
     * without probing again.
     */
    public static synchronized VENDOR getMySocVendor() {
    	if (sMyVendor != null)
    		return sMyVendor;
    	
    	sMyVendor = getMySocVendorFromDev();
    	
    	if (sMyVendor != VENDOR.Unknown)
    		return sMyVendor;
    	
    	sMyVendor = getMySocVendorFromCpu();
    	
    	if (sMyVendor != VENDOR.Unknown)
    		return sMyVendor;
    	
    	sMyVendor = getMySocVendorFromIoMem();
    	
    	if (sMyVendor != VENDOR.Unknown)
    		return sMyVendor;
    	
    	return VENDOR.Unknown;
    }
    
    /**
     * Runs detection once so that the result is cached.
     */
    public static void test() {
    	getMySocVendor();
    }
};
