/*
 * Parsed upgrade list: its version and the valid files keyed by path.
 */
package tv.danmaku.bili.api.mdata;

import java.util.HashMap;

public class BLMDUpgrade {

    public int                             mVersion;
    public HashMap<String, BLMDUpgradeFile> mFileMap = new HashMap<String, BLMDUpgradeFile>();

}
