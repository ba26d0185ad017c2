/*
 * Loads up to three string resources as format patterns and picks one by a progress value, so
 * exactly 0 and exactly 1 can have their own wording. create keeps only the last built holder in a
 * static field. It returns that holder again when all three resource ids match and replaces it
 * when any id differs. fill resolves the ids through the given Context, and getFormatedText
 * chooses a pattern before passing args to String.format.
 */
package tv.danmaku.bili.utils;

import android.content.Context;

public class ResourceTextHelper {

    public static ResourceTextHolder LAST_RESOURCE_TEXT_HOLDER;

    public static ResourceTextHolder create(Context context, int fmtResId, int maxResId, int minResId) {
        if (LAST_RESOURCE_TEXT_HOLDER != null) {
            // The match compares ids only, so a later call with a different Context still gets
            // strings resolved through the first one.
            if (LAST_RESOURCE_TEXT_HOLDER.isTheSameResources(fmtResId, maxResId, minResId)) {
                return LAST_RESOURCE_TEXT_HOLDER;
            }
        }
        LAST_RESOURCE_TEXT_HOLDER = new ResourceTextHolder(context, fmtResId, maxResId, minResId);
        return LAST_RESOURCE_TEXT_HOLDER;
    }

    public static class ResourceTextHolder {
        public String textFMT, textMAX, textMIN;

        private int mFMTResId;
        private int mMAXResId;
        private int mMINResId;

        public ResourceTextHolder(Context context, int fmtResId, int maxResId, int minResId) {
            fill(context, fmtResId, maxResId, minResId);
        }

        public void fill(Context context, int fmtResId, int maxResId, int minResId) {
            // With a null Context nothing is stored, so a new holder keeps ids of 0 and null
            // texts.
            if (context == null) return;

            mFMTResId = fmtResId;
            mMAXResId = maxResId;
            mMINResId = minResId;

            // An id of 0 means no resource; max and min then fall back to the general pattern.
            if (fmtResId != 0)
                textFMT = context.getString(fmtResId);
            if (maxResId != 0)
                textMAX = context.getString(maxResId);
            else
                textMAX = textFMT;
            if (minResId != 0)
                textMIN = context.getString(minResId);
            else
                textMIN = textFMT;
        }

        public String getFMTText() {
            return textFMT;
        }

        public String getMAXText() {
            return textMAX;
        }

        public String getMINText() {
            return textMIN;
        }

        public String getFormatedText(float percent, Object... args) {
            String format = textFMT;
            // This is exact float equality, so 0.999f still uses textFMT.
            if (percent == 1.0f)
                format = textMAX;
            else if (percent == 0.0f)
                format = textMIN;
            return String.format(format, args);
        }

        public boolean isTheSameResources(int fmtResId, int maxResId, int minResId) {
            return mFMTResId == fmtResId && mMAXResId == maxResId && mMINResId == minResId;
        }
    }
}
