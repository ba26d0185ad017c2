/*
 * Maps an int field to a named key, and the nested Access class copies it by reflection between a
 * BLBundle object and a JSONObject or Bundle. Each method returns false without touching anything
 * when the annotation is absent, and true after copying, which ends the helper's search for a
 * handler. Reflection errors, including a field that is not an int, are rethrown as a
 * RuntimeException.
 */
package tv.danmaku.bili.widget.annotations.blbundle;

import android.os.Bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BLBundleIntField {
	public String name();
	/**
	 * Used on read when the key is missing or unreadable. Writes ignore it and always store the
	 * current value.
	 */
	public int defValue() default 0;
	
	public static class Access {
		
		public static boolean readFromJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject) throws JSONException {
			BLBundleIntField fieldAnnotation = field.getAnnotation(BLBundleIntField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// optInt coerces numbers and numeric strings and truncates fractions, so 3.9
					// reads as 3. Missing or non-numeric values give defValue.
					field.setInt(obj, jObject.optInt(fieldAnnotation.name(),fieldAnnotation.defValue()));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				}
				return true;
			}
			return false;
		}
		
		public static boolean writeToJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject) throws JSONException {
			BLBundleIntField fieldAnnotation = field.getAnnotation(BLBundleIntField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					jObject.put(fieldAnnotation.name(), field.getInt(obj));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				}
				return true;
			}
			return false;
		}
		
		public static boolean readFromBundleIfNeed(BLBundle obj, Field field, Bundle bundle) {
			BLBundleIntField fieldAnnotation = field.getAnnotation(BLBundleIntField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// Bundle.getInt returns defValue when the key is absent or holds a non-int
					// value, with no numeric conversion.
					field.setInt(obj, bundle.getInt(fieldAnnotation.name(),fieldAnnotation.defValue()));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				}
				return true;
			}
			return false;
		}
		
		public static boolean writeToBundleIfNeed(BLBundle obj, Field field, Bundle bundle) {
			BLBundleIntField fieldAnnotation = field.getAnnotation(BLBundleIntField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					bundle.putInt(fieldAnnotation.name(), field.getInt(obj));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				}
				return true;
			}
			return false;
		}
		
	}
}
