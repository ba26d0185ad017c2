/*
 * Maps a long field to a named key, and the nested Access class copies it by reflection between a
 * BLBundle object and a JSONObject or Bundle. Each method returns false when the annotation is
 * absent and true once the value is copied, which tells the helper to stop trying other handlers
 * for the field. Reflection errors, including a field that is not a long, are rethrown as a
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
public @interface BLBundleLongField {
	public String name();
	/**
	 * Used on read when the key is missing or unreadable. Writes ignore it and always store the
	 * current value.
	 */
	public long defValue() default 0;
	
	public static class Access {
		
		public static boolean readFromJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject) throws JSONException {
			BLBundleLongField fieldAnnotation = field.getAnnotation(BLBundleLongField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// optLong truncates fractional numbers, so 2.5 reads as 2. Missing or
					// non-numeric values give defValue.
					field.setLong(obj, jObject.optLong(fieldAnnotation.name(),fieldAnnotation.defValue()));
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
			BLBundleLongField fieldAnnotation = field.getAnnotation(BLBundleLongField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					jObject.put(fieldAnnotation.name(), field.getLong(obj));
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
			BLBundleLongField fieldAnnotation = field.getAnnotation(BLBundleLongField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// Bundle.getLong returns defValue when the key is absent or holds another
					// type.
					field.setLong(obj, bundle.getLong(fieldAnnotation.name(),fieldAnnotation.defValue()));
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
			BLBundleLongField fieldAnnotation = field.getAnnotation(BLBundleLongField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// An int stored under the same key by other code is not widened on read;
					// getLong returns defValue instead.
					bundle.putLong(fieldAnnotation.name(), field.getLong(obj));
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
