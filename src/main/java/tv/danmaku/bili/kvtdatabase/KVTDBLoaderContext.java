/*
 * Loader context whose loaded data is a KVTDBDataList; it passes the start arguments and tag
 * straight to the base context.
 */
package tv.danmaku.bili.kvtdatabase;

import android.os.Bundle;

import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class KVTDBLoaderContext extends AbsDataLoaderContext<KVTDBDataList>
{
	public KVTDBLoaderContext(Bundle args, Object tag)
	{
		super(args,tag);
	}
}
