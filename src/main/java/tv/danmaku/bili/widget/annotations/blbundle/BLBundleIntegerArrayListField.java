/*
 * Maps an integer-list field to a named key and copies it by reflection between a BLBundle object
 * and either a JSONObject, as a JSONArray, or a Bundle, as an integer ArrayList. Like the other
 * field annotations, each Access method returns false when the annotation is absent and true once
 * it has handled the field. The JSON paths choose between copying a list and a fallback value,
 * while the Bundle paths pass the list straight through.
 */
package tv.danmaku.bili.widget.annotations.blbundle;

import android.os.Bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BLBundleIntegerArrayListField {
	public String name();
	/**
	 * When true, absent or unusable JSON leaves the field null. When false, the field gets a new
	 * instance of its declared type.
	 */
	public boolean nullAsDefValue() default true;
	
	public static class Access {
		
		private static Object getDefaultValue(Field field, BLBundleIntegerArrayListField fieldAnnotation) throws InstantiationException, IllegalAccessException {
			// Class.newInstance needs a concrete type with an accessible no-arg constructor. A
			// field declared as List would throw InstantiationException, which is rethrown as a
			// RuntimeException.
			return fieldAnnotation.nullAsDefValue() ? null : field.getType().newInstance();
		}
		
		public static boolean readFromJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject) throws JSONException {
			Class<?> fieldClass = field.getType();
			BLBundleIntegerArrayListField fieldAnnotation = field.getAnnotation(BLBundleIntegerArrayListField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					Object jField = jObject.opt(fieldAnnotation.name());
					// Copies only when the value is a JSONArray and an ArrayList fits the field
					// type (ArrayList, List, Collection or Object). A JSON string or object, or a
					// field declared as LinkedList, takes the default branch.
					if (jField != null && jField instanceof JSONArray && fieldClass.isAssignableFrom(ArrayList.class)) {
						ArrayList<Integer> fieldObject = new ArrayList<Integer>();
						JSONArray jsonField = (JSONArray) jField;
						int length = jsonField.length();
						for (int i = 0; i < length; ++i) {
							// optInt maps elements it cannot read as numbers to 0 and truncates
							// fractions, so [1, "x", 2.7] becomes [1, 0, 2].
							fieldObject.add(jsonField.optInt(i));
						}
						field.set(obj, fieldObject);
					} else {
						field.set(obj, getDefaultValue(field, fieldAnnotation));
					}
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				}
				return true;
			}
			return false;
		}
		
		public static boolean writeToJSONObjectIfNeed(BLBundle obj, Field field, JSONObject jObject) throws JSONException {
			Class<?> fieldClass = field.getType();
			BLBundleIntegerArrayListField fieldAnnotation = field.getAnnotation(BLBundleIntegerArrayListField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					Object fieldObject = field.get(obj);
					if (fieldObject != null && Collection.class.isAssignableFrom(fieldClass)) {
						JSONArray jField = new JSONArray();
						@SuppressWarnings("unchecked")
						Collection<Integer> fieldCollection = (Collection<Integer>) fieldObject;
						for (Integer value : fieldCollection) {
							jField.put(value);
						}
						jObject.put(fieldAnnotation.name(), jField);
					} else {
						// When the field is null or its declared type is not a Collection, no key
						// is written and the field on obj is set to null.
						field.set(obj, null);
					}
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
			BLBundleIntegerArrayListField fieldAnnotation = field.getAnnotation(BLBundleIntegerArrayListField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// getIntegerArrayList yields null for a missing key, so nullAsDefValue is not
					// consulted on this path.
					field.set(obj, bundle.getIntegerArrayList(fieldAnnotation.name()));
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
			BLBundleIntegerArrayListField fieldAnnotation = field.getAnnotation(BLBundleIntegerArrayListField.class);
			if (fieldAnnotation != null) {
				try {
					field.setAccessible(true);
					// The field must hold an ArrayList or null. Another Collection, such as a
					// LinkedList, fails the cast with an uncaught ClassCastException.
					bundle.putIntegerArrayList(fieldAnnotation.name(), (ArrayList<Integer>) field.get(obj));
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
