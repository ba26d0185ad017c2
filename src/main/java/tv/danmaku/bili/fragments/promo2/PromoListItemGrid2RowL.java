/*
 * Builds a grid row holding one large promo cell, taken from the front of a shared queue of large
 * promos.
 */
package tv.danmaku.bili.fragments.promo2;

import java.util.Queue;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.fragments.promo.PromoListItemGridRow;
import tv.danmaku.bili.fragments.promo.PromoListItemRow;

public class PromoListItemGrid2RowL extends PromoListItemGridRow{

    private static int[] LARGE_VIEW_ID_ARRAY = {R.id.large0};
    private PromoListItemGrid2RowL(int groupPosition) {
        super(groupPosition, R.layout.bili_app_promo2_item,PromoListItemRow.RowType.Grid2_L);
    }


    /**
     * Returns null when the queue is empty. Otherwise it polls one promo for each id in
     * LARGE_VIEW_ID_ARRAY, which has one entry, removing it from the caller's queue; child index j
     * matches the view id's index.
     */
    public static PromoListItemGrid2RowL makeRow(int groupPosition,Queue<BiliPromo> largePromoList){
        PromoListItemGrid2RowL row= null;
        if(!largePromoList.isEmpty()){
            row = new PromoListItemGrid2RowL(groupPosition);
            for(int j = 0; j < LARGE_VIEW_ID_ARRAY.length; j++){
                final BiliPromo promo = largePromoList.poll();
                row.addChild(new PromoListItemGridRow.Child(j, LARGE_VIEW_ID_ARRAY[j],promo));
            }
        }
        return row;
    }
}
