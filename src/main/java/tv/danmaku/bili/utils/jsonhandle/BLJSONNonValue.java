/*
 * Base for container nodes: every scalar getter ignores the container and returns the caller's
 * default, and optString returns null, so reading an array or object as a number never throws.
 */
package tv.danmaku.bili.utils.jsonhandle;

public abstract class BLJSONNonValue extends BLJSONNode
{
   @Override
   public int optInt(final int defValue)
   {
      return defValue;
   }

   @Override
   public long optLong(final long defValue)
   {
      return defValue;
   }

   @Override
   public double optDouble(final double defValue)
   {
      return defValue;
   }

   @Override
   public String optString()
   {
      return null;
   }

   @Override
   public boolean optBoolean(final boolean defValue)
   {
      return defValue;
   }

}
