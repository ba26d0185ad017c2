/*
 * Turns raw org.json values into nodes: arrays and objects get their container wrappers, any other
 * non-null value becomes a leaf value, and null becomes the shared null value.
 */
package tv.danmaku.bili.utils.jsonhandle;

import org.json.JSONArray;
import org.json.JSONObject;

public class BLJSONNodeBuilder
{
   public static BLJSONNode buildUponJSONObject(final JSONObject jObject)
   {
      return new BLJSONObject(jObject);
   }

   public static BLJSONNode buildUponJSONArray(final JSONArray jArray)
   {
      return new BLJSONArray(jArray);
   }

   public static BLJSONNode buildUpon(final Object object)
   {
      // Null input returns the shared instance, so no node is allocated for a missing entry.
      BLJSONNode bljsonNode = BLJSONValue.sNullValue;
      if (object != null) {
         if (object instanceof JSONArray) {
            bljsonNode = new BLJSONArray((JSONArray)object);
         } else if (object instanceof JSONObject) {
            bljsonNode = new BLJSONObject((JSONObject)object);
         } else {
            bljsonNode = new BLJSONValue(object);
         }
      }
      return bljsonNode;
   }
}
