/*
 * Loader context that adds the requested page number, the page size and a more-pages flag, which
 * starts false until whoever fills the context sets it.
 */
package tv.danmaku.bili.loaders;

import android.os.Bundle;

public class AbsPagedDataLoaderContext<T> extends AbsDataLoaderContext<T> {
    public boolean mHasMorePage;
    public int mPage;
    public int mPageSize;

    public AbsPagedDataLoaderContext(Bundle args, Object tag, int page, int pageSize) {
        super(args, tag);

        mPage = page;
        mPageSize = pageSize;
    }

    public boolean hasMorePage() {
        return mHasMorePage;
    }
}
