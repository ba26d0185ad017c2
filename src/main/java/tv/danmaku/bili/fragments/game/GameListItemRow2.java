/*
 * Builds a grid row with two medium cells. It takes up to two promos from the head of the queue
 * and sets each one's style to "medium". An empty queue gives null, not a row.
 */
package tv.danmaku.bili.fragments.game;

import java.util.Queue;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.fragments.promo.PromoListItemGridRow;
import tv.danmaku.bili.fragments.promo.PromoListItemRow;

public class GameListItemRow2 extends PromoListItemGridRow {
    private static int[] MEDIUM_VIEW_ID_ARRAY = new int[] {
        R.id.medium0,
        R.id.medium1,
        };

    public static GameListItemRow2 makeRow(int groupPosition, Queue<BiliPromo> largePromoList) {
        if (largePromoList.isEmpty()) {
            return null;
        }

        GameListItemRow2 row = new GameListItemRow2(groupPosition);
        for (int i = 0; i < MEDIUM_VIEW_ID_ARRAY.length; i++) {
            // When only one promo is left, the first child gets it and poll returns null for the
            // second. Both children are still added, so every row has two children. A null promo
            // is not restyled.
            BiliPromo promo = largePromoList.poll();
            if (promo != null) {
                promo.mStyle = "medium";
            }
            row.addChild(new PromoListItemGridRow.Child(i, MEDIUM_VIEW_ID_ARRAY[i], promo));
        }
        return row;
    }

    public GameListItemRow2(int groupPosition) {
        super(groupPosition, R.layout.bili_app_game_list_item2, PromoListItemRow.RowType.Grid2_MM);
    }
}
