/*
 * Builds three-slot grid rows that mix one large promo with two medium ones. The two factories
 * share the same filling logic and differ only in layout and row type. Both consume items from the
 * caller's queues, so later rows see what is left.
 */
package tv.danmaku.bili.fragments.promo;

import java.util.Queue;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;

public class PromoListItemGrid3RowLM extends PromoListItemGridRow {
    
    private static int[] LARGE_VIEW_ID_ARRAY = {R.id.large0};
    private static int[] MEDIUM_VIEW_ID_ARRAY = {R.id.medium0, R.id.medium1};

	public static PromoListItemGrid3RowLM makeRowLMM(int position, Queue<BiliPromo> largePromoList, Queue<BiliPromo> mediumpromoList) {
		PromoListItemGrid3RowLM row = null;
		// Only the large queue is checked, so a row can still be built when the medium queue is
		// already empty.
		if (!largePromoList.isEmpty()) {
			row = new PromoListItemGrid3RowLM(position, R.layout.bili_app_promo_item_grid3_row_lmm, RowType.Grid3_LMM);
            makeRow(row, largePromoList, mediumpromoList);
		}
		return row;
	}

	public static PromoListItemGrid3RowLM makeRowMML(int position, Queue<BiliPromo> largePromoList, Queue<BiliPromo> mediumpromoList) {
		PromoListItemGrid3RowLM row = null;
		if (!largePromoList.isEmpty()) {
			row = new PromoListItemGrid3RowLM(position, R.layout.bili_app_promo_item_grid3_row_mml, RowType.Grid3_MML);
            makeRow(row, largePromoList, mediumpromoList);
		}
		return row;
	}

    private static PromoListItemGrid3RowLM makeRow(PromoListItemGrid3RowLM row, Queue<BiliPromo> largePromoList,
            Queue<BiliPromo> mediumpromoList) {
        // Each loop stops as soon as its queue runs dry, so a row may end up with fewer children
        // than slots; addChild then renumbers sub-indexes by insertion order. For example, with
        // two medium items left, both medium children get subIndex 1 and 2.
        for (int i = 0; i < LARGE_VIEW_ID_ARRAY.length; i++) {
            BiliPromo data = largePromoList.poll();
            row.addChild(new Child(i, LARGE_VIEW_ID_ARRAY[i], data));
            if (largePromoList.isEmpty()) {
                break;
            }
        }
        for (int i = 0; i < MEDIUM_VIEW_ID_ARRAY.length; i++) {
            BiliPromo data = mediumpromoList.poll();
            row.addChild(new Child(i, MEDIUM_VIEW_ID_ARRAY[i], data));
            // If the medium queue was empty on entry, poll yields null and a single empty child is
            // still added before the break.
            if (mediumpromoList.isEmpty()) {
                break;
            }
        }
        return row;
    }


	private PromoListItemGrid3RowLM(int position, int layoutResourceId, RowType rowType) {
		super(position, layoutResourceId, rowType);
	}

}
