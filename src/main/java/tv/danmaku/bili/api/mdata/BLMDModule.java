/*
 * One named module description, whose version and url are set after parsing.
 */
package tv.danmaku.bili.api.mdata;

public class BLMDModule {

    public static final String MOD_UPGRADE = "upgrade";

    public final String         mName;

    public int          mVersion;
    public String       mUrl;

    public BLMDModule(String name) {
        mName = name;
    }

}
