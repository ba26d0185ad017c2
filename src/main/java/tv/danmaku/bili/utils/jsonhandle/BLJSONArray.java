/*
 * Wraps an org.json array as a node that answers only index lookups: opt(int) wraps the element
 * through BLJSONNodeBuilder, while key lookups and a null array fall back to the shared null
 * value.
 */
package tv.danmaku.bili.utils.jsonhandle;

import org.json.JSONArray;

public class BLJSONArray extends BLJSONNonValue
{
   public final JSONArray mJArray;

   public BLJSONArray(JSONArray jArray)
   {
      mJArray = jArray;
   }

   @Override
   public boolean isNull()
   {
      return mJArray == null;
   }

   @Override
   public int length()
   {
      return mJArray == null ? 0 : mJArray.length();
   }

   @Override
   public BLJSONNode opt(String key)
   {
      return BLJSONValue.sNullValue;
   }

   @Override
   public BLJSONNode opt(int index)
   {
      return mJArray == null ? BLJSONValue.sNullValue : BLJSONNodeBuilder.buildUpon(mJArray.opt(index));
   }
}
