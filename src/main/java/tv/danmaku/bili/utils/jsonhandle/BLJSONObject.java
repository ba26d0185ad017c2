/*
 * Wraps an org.json object as a node that answers only key lookups: opt(String) wraps the member
 * through BLJSONNodeBuilder, while index lookups and a null object fall back to the shared null
 * value.
 */
package tv.danmaku.bili.utils.jsonhandle;

import org.json.JSONObject;

public class BLJSONObject extends BLJSONNonValue
{
   public final JSONObject mJObject;

   public BLJSONObject(JSONObject jObject)
   {
      mJObject = jObject;
   }

   @Override
   public boolean isNull()
   {
      return mJObject == null;
   }

   @Override
   public int length()
   {
      return mJObject == null ? 0 : mJObject.length();
   }

   @Override
   public BLJSONNode opt(String key)
   {
      return mJObject == null ? BLJSONValue.sNullValue : BLJSONNodeBuilder.buildUpon(mJObject.opt(key));
   }

   @Override
   public BLJSONNode opt(int index)
   {
      return BLJSONValue.sNullValue;
   }
}
