/*
 * Serializes a BLBundle object by walking the instance fields declared on its runtime class and
 * handing each one to the per-annotation Access handlers in a fixed order. A handler returns true
 * once it recognizes and copies the field, and the loop then moves on, so each field is handled by
 * at most one annotation type. The four public methods differ only in direction (read or write)
 * and target (JSONObject or Bundle), and all of them skip static fields.
 */
package tv.danmaku.bili.widget.annotations.blbundle;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

public class BLBundleHelper {
	
	public static void readFromJSONObject(BLBundle obj, JSONObject jObject) throws JSONException {
		// getDeclaredFields returns only the fields declared on the runtime class itself, so
		// annotated fields inherited from a superclass are neither read nor written.
		Field[] fields = obj.getClass().getDeclaredFields();
		for (Field field : fields) {
			// Static fields are skipped even when annotated, so only per-instance state is copied.
			if ((field.getModifiers() & Modifier.STATIC) != 0) {
				continue;
			}
			
			// Order matters when a field carries several annotations. With both the boolean and
			// the int annotation, the boolean handler runs and returns true, and the int handler
			// is never tried. Fields with no annotation in this chain are left untouched.
			if (BLBundleBoolField.Access.readFromJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleIntField.Access.readFromJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleLongField.Access.readFromJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleStringField.Access.readFromJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleObjectField.Access.readFromJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleStringMapField.Access.readFromJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleFloatField.Access.readFromJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleObjectArrayField.Access.readFromJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
		}
	}
	
	/**
	 * Mirror of readFromJSONObject with the same skip rule and handler order. Keys of the same
	 * name already in jObject are overwritten by put.
	 */
	public static void writeToJSONObject(BLBundle obj, JSONObject jObject) throws JSONException {
		Field[] fields = obj.getClass().getDeclaredFields();
		for (Field field : fields) {
			if ((field.getModifiers() & Modifier.STATIC) != 0) {
				continue;
			}
			
			if (BLBundleBoolField.Access.writeToJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleIntField.Access.writeToJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleLongField.Access.writeToJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleStringField.Access.writeToJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleObjectField.Access.writeToJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleStringMapField.Access.writeToJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleFloatField.Access.writeToJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
			
			if (BLBundleObjectArrayField.Access.writeToJSONObjectIfNeed(obj, field, jObject)) {
				continue;
			}
		}
	}
	
	/**
	 * Bundle counterpart of readFromJSONObject. For the primitive handlers, keys missing from the
	 * bundle reset fields to their annotation defaults rather than leaving them unchanged.
	 */
	public static void readFromBundle(BLBundle obj, Bundle bundle) {
		Field[] fields = obj.getClass().getDeclaredFields();
		for (Field field : fields) {
			if ((field.getModifiers() & Modifier.STATIC) != 0) {
				continue;
			}
			
			if (BLBundleBoolField.Access.readFromBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleIntField.Access.readFromBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleLongField.Access.readFromBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleStringField.Access.readFromBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleObjectField.Access.readFromBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleStringMapField.Access.readFromBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleFloatField.Access.readFromBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleObjectArrayField.Access.readFromBundleIfNeed(obj, field, bundle)) {
				continue;
			}
		}
	}
	
	/**
	 * Bundle counterpart of writeToJSONObject, reached through the base object's writeToBundle
	 * when it writes itself into a Parcel.
	 */
	public static void writeToBundle(BLBundle obj, Bundle bundle) {
		Field[] fields = obj.getClass().getDeclaredFields();
		for (Field field : fields) {
			if ((field.getModifiers() & Modifier.STATIC) != 0) {
				continue;
			}
			
			if (BLBundleBoolField.Access.writeToBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleIntField.Access.writeToBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleLongField.Access.writeToBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleStringField.Access.writeToBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleObjectField.Access.writeToBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleStringMapField.Access.writeToBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleFloatField.Access.writeToBundleIfNeed(obj, field, bundle)) {
				continue;
			}
			
			if (BLBundleObjectArrayField.Access.writeToBundleIfNeed(obj, field, bundle)) {
				continue;
			}
		}
	}
	
}
