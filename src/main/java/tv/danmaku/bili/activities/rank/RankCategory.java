/*
 * Pairs a category id from CategoryManager with a string resource for its title, and builds the
 * fixed list of categories that the category ranking pages are made from.
 */
package tv.danmaku.bili.activities.rank;

import java.util.ArrayList;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.category.CategoryManager;

public class RankCategory {
	
    /**
     * Category id, handed on to the rank fragment and its loader as the tid.
     */
    public int tid;
    /**
     * A string resource id, not text; resolve it with Context.getString.
     */
    public int title;
    
    private RankCategory(final int tid, final int title) {
    	this.tid = tid;
    	this.title = title;
	}
   
    
    /**
     * Builds a new list on every call holding ten categories; their order here becomes the tab
     * order in RanksActivity.
     */
    public static ArrayList<RankCategory> getCategorys() {
        final ArrayList<RankCategory> ranks = new ArrayList<RankCategory>();
        ranks.add(new RankCategory(CategoryManager.T1_ANIME,R.string.BiliT1_ANIME));
        ranks.add(new RankCategory(CategoryManager.T1_BANGUMI,R.string.BiliT1_BANGUMI));
        ranks.add(new RankCategory(CategoryManager.T1_FILM,R.string.BiliT1_SCREEN));
        ranks.add(new RankCategory(CategoryManager.T1_TV,R.string.BiliT1_TV));
        ranks.add(new RankCategory(CategoryManager.T1_MUSIC,R.string.BiliT1_MUSIC));
        ranks.add(new RankCategory(CategoryManager.T1_DANCE,R.string.BiliT1_DANCE));
        ranks.add(new RankCategory(CategoryManager.T1_GAME,R.string.BiliT1_GAME));
        ranks.add(new RankCategory(CategoryManager.T1_ENTERTAINMENT,R.string.BiliT1_ENTERTAINMENT));
        ranks.add(new RankCategory(CategoryManager.T1_KICHIKU,R.string.BiliT1_KICHIKU));
        ranks.add(new RankCategory(CategoryManager.T1_SCI_TECH,R.string.BiliT1_SCI_TECH));  
        return ranks;  
    }
}
