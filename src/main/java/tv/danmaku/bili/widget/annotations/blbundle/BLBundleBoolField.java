/*
 * Maps a boolean field to a named key, and its nested Access class copies that field by reflection
 * between a BLBundle object and a JSONObject or an Android Bundle. Each Access method returns
 * false at once when the field lacks this annotation, and true after copying. That return value is
 * how the helper's dispatch chain knows to stop for that field. Access failures and non-boolean
 * fields surface as a RuntimeException that wraps the reflection error.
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
public @interface BLBundleBoolField {
	/**
	 * Key used for the field in both the JSON object and the Bundle.
	 */
	public String name();
	public boolean defValue() default false;
	
	public static class Access {
		
		public static boolean readFromJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject) throws JSONException {
			BLBundleBoolField fieldAnnotation = field.getAnnotation(BLBundleBoolField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// A missing key, or a value org.json cannot read as a boolean, yields
					// defValue, so absent input resets the field rather than leaving it unchanged.
					field.setBoolean(obj, jObject.optBoolean(fieldAnnotation.name(),fieldAnnotation.defValue()));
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
			BLBundleBoolField fieldAnnotation = field.getAnnotation(BLBundleBoolField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					jObject.put(fieldAnnotation.name(), field.getBoolean(obj));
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
			BLBundleBoolField fieldAnnotation = field.getAnnotation(BLBundleBoolField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// Bundle.getBoolean returns defValue when the key is absent or holds a value
					// of another type.
					field.setBoolean(obj, bundle.getBoolean(fieldAnnotation.name(),fieldAnnotation.defValue()));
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
			BLBundleBoolField fieldAnnotation = field.getAnnotation(BLBundleBoolField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// A value is always stored, so a field that is false still writes its key.
					bundle.putBoolean(fieldAnnotation.name(), field.getBoolean(obj));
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
