/*
 * Builds a grid row with two medium slots, filled in order from the shared medium queue.
 */
package tv.danmaku.bili.fragments.promo;

import java.util.Queue;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;

public class PromoListItemGrid2RowMM extends PromoListItemGridRow {

	public static PromoListItemGrid2RowMM makeRow(int position, Queue<BiliPromo> mediumPromoList) {
        PromoListItemGrid2RowMM row = null;
		if (!mediumPromoList.isEmpty()) {
			row = new PromoListItemGrid2RowMM(position);
			// With only one item left, the second poll returns null, which gives an empty Child
			// that renders as a blank slot.
			for (int i = 0; i < MEDIUM_VIEW_ID_ARRAY.length; i++) {
				BiliPromo data = mediumPromoList.poll();
				row.addChild(new Child(i, MEDIUM_VIEW_ID_ARRAY[i], data));
			}
		}
        return row;
	}

	private static int[] MEDIUM_VIEW_ID_ARRAY = {R.id.medium0, R.id.medium1};

	private PromoListItemGrid2RowMM(int position) {
		super(position, R.layout.bili_app_promo_item_grid2_row_mm, RowType.Grid2_MM);
	}

}
