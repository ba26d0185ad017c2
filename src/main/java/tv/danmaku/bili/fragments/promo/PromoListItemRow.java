/*
 * Defines the abstract base for one row of a promo list. Each row keeps its list position and a
 * RowType, and the RowType's integer code serves as the row's view type. Subclasses build the
 * row's view and start, refresh or cancel its image loads through a PromoListImageLoaderLauncher.
 */
package tv.danmaku.bili.fragments.promo;

import android.view.View;
import android.view.ViewGroup;

public abstract class PromoListItemRow {

    /**
     * Codes run from 0 to 9 in declaration order, so getType always stays below getTypeCount (10),
     * which is the range an Android adapter requires for view types.
     */
    public static enum RowType {
        SmallRow(0),
        Grid2_MM(1),
        Grid2_L(2),
        Grid3_LMM(3),
        Grid3_MML(4),
        Grid3_MMM(5),
        Grid4_LMMMM(6),
        Grid4_MMMML(7),
        Grid4_MMMM(8),
        Grid4_LL(9);
        private int mCode = 0;
        
        private RowType(int code) {
            mCode = code;
        }
        
        public final int getCode() {
            return mCode;
        }
    }
    
    public PromoListItemRow(int position, RowType rowType) {
        mPosition = position;
        mRowType = rowType;
    }
    
    public final int getType() {
        return mRowType.getCode();
    }
    
    public static int getTypeCount() {
        return RowType.values().length;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent, PromoListImageLoaderLauncher imageLoaderLuancher);
    public abstract void refreshImageAt(int position, String key, PromoListImageLoaderLauncher imageLoaderLuancher);
    public abstract void cancelImageLoadingAt(int position, String key, PromoListImageLoaderLauncher imageLoaderLuancher);
    
    public int mPosition;
    public RowType mRowType;
}
