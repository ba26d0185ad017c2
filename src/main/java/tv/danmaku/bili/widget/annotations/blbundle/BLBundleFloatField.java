/*
 * Maps a float field to a named key, and the nested Access class copies it by reflection between a
 * BLBundle object and a JSONObject or Bundle. Each method returns false when the annotation is
 * absent and true once the value is copied, so the helper stops trying other annotation types.
 * Reflection errors, including a field that is not a float, become a RuntimeException.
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
public @interface BLBundleFloatField {
	public String name();
	public float defValue() default 0;
	
	public static class Access {
		
		public static boolean readFromJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject) throws JSONException {
			BLBundleFloatField fieldAnnotation = field.getAnnotation(BLBundleFloatField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// org.json only offers doubles, so the value is read with optDouble, falling
					// back to defValue when the key is missing or non-numeric, then narrowed to
					// float.
					field.setFloat(obj, (float) jObject.optDouble(fieldAnnotation.name(),fieldAnnotation.defValue()));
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
			BLBundleFloatField fieldAnnotation = field.getAnnotation(BLBundleFloatField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// The float is widened to double before storing, so 0.1f appears in JSON as
					// 0.10000000149011612 and narrows back to 0.1f on read. NaN or infinite values
					// make put throw JSONException.
					jObject.put(fieldAnnotation.name(), Float.valueOf(field.getFloat(obj)).doubleValue());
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
			BLBundleFloatField fieldAnnotation = field.getAnnotation(BLBundleFloatField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// A missing key, or a value of another type, gives defValue.
					field.setFloat(obj, bundle.getFloat(fieldAnnotation.name(),fieldAnnotation.defValue()));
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
			BLBundleFloatField fieldAnnotation = field.getAnnotation(BLBundleFloatField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					bundle.putFloat(fieldAnnotation.name(), field.getFloat(obj));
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
