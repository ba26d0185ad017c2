/*
 * Callback that receives a finished loader context carrying its result.
 */
package tv.danmaku.bili.loaders;

public interface AbsDataLoaderResultCallback<T extends AbsDataLoaderContext<?>> {
    public void onLoadFinished(T loaderContext);
}
