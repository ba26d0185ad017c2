/*
 * Builds a three-slot row of medium promos; an empty queue gives null, and a queue shorter than
 * three leaves trailing children with null data.
 */
package tv.danmaku.bili.fragments.promo;

import java.util.Queue;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;

public class PromoListItemGrid3RowMMM extends PromoListItemGridRow {
    
    private static int[] MEDIUM_VIEW_ID_ARRAY = {R.id.medium0, R.id.medium1, R.id.medium2};

	public static PromoListItemGrid3RowMMM makeRow(int position, Queue<BiliPromo> mediumPromoList) {
		PromoListItemGrid3RowMMM row = null;
		if (!mediumPromoList.isEmpty()) {
			row = new PromoListItemGrid3RowMMM(position);
            // The loop does not stop early, so Child ids always cover all three medium views.
            for (int i = 0; i < MEDIUM_VIEW_ID_ARRAY.length; i++) {
                BiliPromo data = mediumPromoList.poll();
                row.addChild(new Child(i, MEDIUM_VIEW_ID_ARRAY[i], data));
            }
		}
		return row;
	}
	

	private PromoListItemGrid3RowMMM(int position) {
		super(position, R.layout.bili_app_promo_item_grid3_row_mmm, RowType.Grid3_MMM);
	}
}
