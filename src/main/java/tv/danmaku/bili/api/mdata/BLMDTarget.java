/*
 * Parsed target data: modules keyed by their name, such as the upgrade module.
 */
package tv.danmaku.bili.api.mdata;

import java.util.HashMap;

public class BLMDTarget {

    public HashMap<String, BLMDModule> mModuleMap = new HashMap<String, BLMDModule>();

}
