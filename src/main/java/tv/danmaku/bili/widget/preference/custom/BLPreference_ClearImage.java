/*
 * Preference that, when clicked, disables itself and clears three image caches on a background
 * AsyncTask. It re-enables itself and shows a toast one second after the work finishes.
 * onPostExecute runs on the UI thread and schedules that step through mHandler.
 */
package tv.danmaku.bili.widget.preference.custom;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.image.BangumiImageFileCache;
import tv.danmaku.bili.image.BannerImageFileCache;
import tv.danmaku.bili.widget.preference.BLPreference;

public class BLPreference_ClearImage extends BLPreference {
    private Handler mHandler = new Handler();
    
    public BLPreference_ClearImage(Context context) {
        super(context);
    }

    public BLPreference_ClearImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BLPreference_ClearImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onClick() {
        super.onClick();
        
        // Disabled first so repeated taps cannot start overlapping clear tasks while one is
        // running.
        setEnabled(false);
        
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final Context context = getContext();
                // With no context nothing is cleared, but onPostExecute still runs and re-enables
                // the item.
                if (context != null) {
                    BangumiImageFileCache.getInstance().clearImageCacheDir(context, null);
                    BannerImageFileCache.getInstance().clearImageCacheDir(context, null);
                    ImageLoader.getInstance().clearDiscCache();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The one-second delay keeps the item disabled briefly even if clearing finishes
                // at once; the toast and re-enable are skipped if the context is gone.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Context context = getContext();
                        if (context != null) {
                            setEnabled(true);
                            ToastHelper.showToastShort(context, R.string.toast_image_has_been_cleared);
                        }
                    }
                }, 1000);
            }
        }.execute();
    }
}
