/*
 * Holds the member id and access key from a login response, each tagged with its bundle key.
 */
package tv.danmaku.bili.api2.entity;

import tv.danmaku.bili.widget.annotations.blbundle.BLBundleObject;
import tv.danmaku.bili.widget.annotations.blbundle.BLBundleStringField;

public class BLAToken extends BLBundleObject {

	@BLBundleStringField(name = "mid")
	public String mMid;
	
	@BLBundleStringField(name="access_key")
	public String mAccessKey;

}
