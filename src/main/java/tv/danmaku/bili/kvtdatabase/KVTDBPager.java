/*
 * Maps a one-based page number and a page size to a query offset and limit; page 3 with size 20
 * gives offset 40 and limit 20.
 */
package tv.danmaku.bili.kvtdatabase;

import tv.danmaku.android.util.Assure;

public class KVTDBPager {
	public KVTDBPager(int page, int pageSize) {
		Assure.checkTrue(page >= 1);

		mPage = page;
		mPageSize = pageSize;
	}

	private int mPage;
	private int mPageSize;

	public final int getLimit() {
		return mPageSize;
	}

	public final int getOffset() {
		return (mPage - 1) * mPageSize;
	}

}
