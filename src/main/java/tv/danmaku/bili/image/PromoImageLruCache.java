package tv.danmaku.bili.image;

public class PromoImageLruCache extends ImageLruCache {
	/**
	 * force disable auto evict of this lru cache
	 */
	public PromoImageLruCache(){
		// No entry size can exceed Integer.MAX_VALUE.
		super(null, Integer.MAX_VALUE);
	}
}
