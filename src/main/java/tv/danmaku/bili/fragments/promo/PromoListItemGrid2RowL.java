/*
 * Builds a grid row with a single large slot, drawing one promo from the shared large queue.
 */
package tv.danmaku.bili.fragments.promo;

import java.util.Queue;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;

public class PromoListItemGrid2RowL extends PromoListItemGridRow {

	public static PromoListItemGrid2RowL makeRow(int position, Queue<BiliPromo> largePromoList) {
		PromoListItemGrid2RowL row = null;
		// An empty queue yields null, so the caller gets no row rather than a blank one.
		if (!largePromoList.isEmpty()) {
			row = new PromoListItemGrid2RowL(position);
			for (int i = 0; i < LARGE_VIEW_ID_ARRAY.length; i++) {
				BiliPromo data = largePromoList.poll();
				row.addChild(new Child(i, LARGE_VIEW_ID_ARRAY[i], data));
			}
		}
		return row;
	}

	private static int[] LARGE_VIEW_ID_ARRAY = {R.id.large0};

	private PromoListItemGrid2RowL(int position) {
		super(position, R.layout.bili_app_promo_item_grid2_row_l, RowType.Grid2_L);
	}

}
