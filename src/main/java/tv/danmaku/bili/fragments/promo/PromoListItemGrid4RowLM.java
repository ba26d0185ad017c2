/*
 * Builds grid rows of two large and four medium slots, in two mirrored layouts that share one
 * filling routine. Each factory needs at least one large item, and both drain the caller's queues
 * in order.
 */
package tv.danmaku.bili.fragments.promo;

import java.util.Queue;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;

public class PromoListItemGrid4RowLM extends PromoListItemGridRow {
    
    private static int[] LARGE_VIEW_ID_ARRAY = {R.id.large0, R.id.large1};
    private static int[] MEDIUM_VIEW_ID_ARRAY = {R.id.medium0, R.id.medium1, R.id.medium2, R.id.medium3};

	public static PromoListItemGrid4RowLM makeRowLMMMM(int position, Queue<BiliPromo> largePromoList, Queue<BiliPromo> mediumPromoList) {
		PromoListItemGrid4RowLM row = null;
		if (!largePromoList.isEmpty()) {
			row = new PromoListItemGrid4RowLM(position, R.layout.bili_app_promo_item_grid4_row_lmmmm, RowType.Grid4_LMMMM);
			makeRow(row, largePromoList, mediumPromoList);
		}
		return row;
	}

	public static PromoListItemGrid4RowLM makeRowMMMML(int position, Queue<BiliPromo> largePromoList, Queue<BiliPromo> mediumPromoList) {
		PromoListItemGrid4RowLM row = null;
		// The medium queue is not checked, so this row may carry large items only, plus one empty
		// medium child.
		if (!largePromoList.isEmpty()) {
			row = new PromoListItemGrid4RowLM(position, R.layout.bili_app_promo_item_grid4_row_mmmml, RowType.Grid4_MMMML);
			makeRow(row, largePromoList, mediumPromoList);
		}
		return row;
	}

    private static PromoListItemGrid4RowLM makeRow(PromoListItemGrid4RowLM row, Queue<BiliPromo> largePromoList,
            Queue<BiliPromo> mediumPromoList) {
        // Large items are taken first, so their children hold sub-indexes 0 and 1 and medium
        // children follow. If only one large item exists, the loop breaks early and the first
        // medium child becomes subIndex 1.
        for (int i = 0; i < LARGE_VIEW_ID_ARRAY.length; i++) {
            BiliPromo data = largePromoList.poll();
            row.addChild(new Child(i, LARGE_VIEW_ID_ARRAY[i], data));
            if (largePromoList.isEmpty()) {
                break;
            }
        }
        for (int i = 0; i < MEDIUM_VIEW_ID_ARRAY.length; i++) {
            BiliPromo data = mediumPromoList.poll();
            row.addChild(new Child(i, MEDIUM_VIEW_ID_ARRAY[i], data));
            // Stopping on an empty queue keeps the row from holding several null children; at most
            // one appears when the queue starts empty.
            if (mediumPromoList.isEmpty()) {
                break;
            }
        }
        return row;
    }

	private PromoListItemGrid4RowLM(int position, int layoutResourceId, RowType type) {
		super(position, layoutResourceId, type);
	}

}
