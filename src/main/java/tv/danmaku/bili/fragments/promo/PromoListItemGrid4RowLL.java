/*
 * Builds a grid row with two large slots from the shared large queue; an empty queue gives null.
 */
package tv.danmaku.bili.fragments.promo;

import java.util.Queue;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;

public class PromoListItemGrid4RowLL extends PromoListItemGridRow {

	public static PromoListItemGrid4RowLL makeRow(int position, Queue<BiliPromo> largePromoList) {
		PromoListItemGrid4RowLL row = null;
		if (!largePromoList.isEmpty()) {
			row = new PromoListItemGrid4RowLL(position);
			// If only one large item remains, the second Child holds null data and shows as blank.
			for (int i = 0; i < LARGE_VIEW_ID_ARRAY.length; i++) {
				BiliPromo data = largePromoList.poll();
				row.addChild(new Child(i, LARGE_VIEW_ID_ARRAY[i], data));
			}
		}
		return row;
	}

	private static int[] LARGE_VIEW_ID_ARRAY = {R.id.large0, R.id.large1};

	private PromoListItemGrid4RowLL(int position) {
		super(position, R.layout.bili_app_promo_item_grid4_row_ll, RowType.Grid4_LL);
	}

}
