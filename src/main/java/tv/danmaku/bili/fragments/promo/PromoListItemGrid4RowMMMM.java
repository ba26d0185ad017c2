/*
 * Builds a four-slot row of medium promos; an empty queue gives null, and a short queue leaves
 * trailing children with null data.
 */
package tv.danmaku.bili.fragments.promo;

import java.util.Queue;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;

public class PromoListItemGrid4RowMMMM extends PromoListItemGridRow {
    
    private static int[] MEDIUM_VIEW_ID_ARRAY = {R.id.medium0, R.id.medium1, R.id.medium2, R.id.medium3};

	public static PromoListItemGrid4RowMMMM makeRow(int position, Queue<BiliPromo> mediumPromoList) {
		PromoListItemGrid4RowMMMM row = null;
		if (!mediumPromoList.isEmpty()) {
			row = new PromoListItemGrid4RowMMMM(position);
            // All four view ids always get a Child, even when polls return null.
            for (int i = 0; i < MEDIUM_VIEW_ID_ARRAY.length; i++) {
                BiliPromo data = mediumPromoList.poll();
                row.addChild(new Child(i, MEDIUM_VIEW_ID_ARRAY[i], data));
            }
		}
		return row;
	}

	private PromoListItemGrid4RowMMMM(int position) {
		super(position, R.layout.bili_app_promo_item_grid4_row_mmmm, RowType.Grid4_MMMM);
	}

}
