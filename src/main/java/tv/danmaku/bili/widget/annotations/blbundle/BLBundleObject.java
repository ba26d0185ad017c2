/*
 * Base class for value objects that get Bundle, Parcel and JSON conversion by delegating to the
 * reflective helper, so a subclass only declares annotated fields. Parcel output is a single
 * Bundle filled by writeToBundle. The JSON string methods wrap readFromJSONObject and
 * writeToJSONObject.
 */
package tv.danmaku.bili.widget.annotations.blbundle;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.JSONParcelable;

public abstract class BLBundleObject implements JSONParcelable, android.os.Parcelable, BLBundle {

	protected BLBundleObject() {
	}

	//
	// android.os.Parcelable
	//
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		this.writeToBundle(bundle);
		dest.writeBundle(bundle);
	}
	
	//
	// Bundle
	//	
	public void writeToBundle(Bundle bundle) {
		// Only fields declared on the concrete subclass are visited, so fields placed in an
		// intermediate superclass are not serialized.
		BLBundleHelper.writeToBundle(this, bundle);
	}
	public void readFromBundle(Bundle bundle) {
		BLBundleHelper.readFromBundle(this, bundle);
	}
	
	//
	// JSON
	//	
	public void readFromJSONObject(JSONObject jObject) throws JSONException {
		BLBundleHelper.readFromJSONObject(this, jObject);
	}
	public void writeToJSONObject(JSONObject jObject) throws JSONException {
		BLBundleHelper.writeToJSONObject(this, jObject);		
	}
	
	public final void readFromJSONString(String jsonText) throws JSONException {
		// Null or empty text is rejected before parsing.
		if (TextUtils.isEmpty(jsonText)) {
			throw new JSONException("null json text");
		}
		
		Object oRoot = new JSONTokener(jsonText).nextValue(); 
		if (oRoot == null) {
			throw new JSONException("invalid json");
		}
		
		// check root
		if (!(oRoot instanceof JSONObject)) {
			throw new JSONException("not JSONObject");
		}
		JSONObject jRoot = (JSONObject) oRoot;
		
		this.readFromJSONObject(jRoot);
	}
	public final JSONObject toJSONObject() throws JSONException {
		JSONObject jObject = new JSONObject();
		// Goes through the overridable writeToJSONObject, so a subclass override also changes what
		// toJSONString returns.
		this.writeToJSONObject(jObject);
		return jObject;
	}
	
	public final String toJSONString() throws JSONException {
		return toJSONObject().toString();
	}
	
}
