/*
 * Headless fragment that owns the category list index loader, attached under a fixed tag and
 * driven by requests on an event bus. initFragment adds it only when no fragment with that tag is
 * found. initLoader posts an InitLoader request that reaches onRequest, and the base class then
 * uses onCreateLoader. The fragment must be attached and subscribed before initLoader posts, or
 * the request has no receiver.
 */
package tv.danmaku.bili.fragments.categorylist;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.squareup.otto.Subscribe;

import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.widget.fragments.loader.AppLoaderFragment;

public class CategoryListLoaderFragment extends AppLoaderFragment<CategoryListIndexLoaderContext>
{
    private static final String TAG = "CategoryListLoaderFragment";

    private static final String TAG_DATA_LOADER = "CategoryListLoaderFragment.data_loader";
    
    
    public static void initFragment(FragmentManager fm)
    {
        String tag = TAG_DATA_LOADER;
        if (fm.findFragmentByTag(tag) == null)
        {
            fm.beginTransaction()
                    .add(new CategoryListLoaderFragment(), tag)
                    .commit();
        }
    }
    
    private static class Request extends AppLoaderFragment.BaseRequest
    {
        public Request(Action action)
        {
            super(action);
        }
    }

    public static void initLoader(EventBusClient client)
    {
        client.post(new Request(AppLoaderFragment.BaseRequest.Action.InitLoader));
    }

    @Subscribe
    public void onRequest(Request request)
    {
        super.onRequest(request);
    }


    @Override
    public CategoryListIndexApiLoader onCreateLoader(int id, Bundle args)
    {
        return new CategoryListIndexApiLoader(getApplicationContext(), args, null);
    }
}
