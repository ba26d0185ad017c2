/*
 * Builds a grid row with a single large cell, fed from the head of a promo queue. makeRow returns
 * null when the queue is empty. Otherwise it adds one child for each entry in LARGE_VIEW_ID_ARRAY,
 * which has one entry, so the row gets child 0 with view id large0.
 */
package tv.danmaku.bili.fragments.game;

import java.util.Queue;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.fragments.promo.PromoListItemGridRow;
import tv.danmaku.bili.fragments.promo.PromoListItemRow;

public class GameListItemRow extends PromoListItemGridRow {
    private static int[] LARGE_VIEW_ID_ARRAY = new int[] {
        R.id.large0,
        };
    
    public static GameListItemRow makeRow(int groupPosition, Queue<BiliPromo> largePromoList) {
        if (largePromoList.isEmpty()) {
            return null;
        }
        
        GameListItemRow row = new GameListItemRow(groupPosition);
        for (int i = 0; i < LARGE_VIEW_ID_ARRAY.length; i++) {
            // poll removes the promo, so the caller's queue shrinks by one for each child added.
            BiliPromo promo = largePromoList.poll();
            row.addChild(new PromoListItemGridRow.Child(i, LARGE_VIEW_ID_ARRAY[i], promo));
        }
        return row;
    }

    public GameListItemRow(int groupPosition) {
        super(groupPosition, R.layout.bili_app_game_list_item, PromoListItemRow.RowType.Grid2_L);
    }
}
