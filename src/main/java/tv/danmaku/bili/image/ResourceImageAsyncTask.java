/*
 * Loads a drawable by resource id on a background thread and shows it through an ImageViewHolder.
 * A null result, from a collected view or a recycled holder, shows the holder's failed image
 * instead.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import tv.danmaku.android.util.Assure;

public class ResourceImageAsyncTask extends AsyncTask<Integer, Void, Drawable> {

    private final ImageViewHolder mImageViewHolder;

    public ResourceImageAsyncTask(ImageView imageView){
    	this(new ImageViewHolder(imageView));
    }

    public ResourceImageAsyncTask(ImageViewHolder imageViewHolder){
        Assure.checkNotNull(imageViewHolder);
        mImageViewHolder = imageViewHolder;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected final Drawable doInBackground(Integer... params) {
        // Only the first parameter is used; execute() with no arguments throws here.
        int resId = params[0];
        Context context = getContext();
        // Context is null once the weakly held ImageView has been collected.
        if(context == null || mImageViewHolder.isRecycled(null)) return null;
        Resources resources = context.getResources();
        return resources.getDrawable(resId);
    }

    @Override
    protected final void onPostExecute(Drawable drawable) {
        // Recycling is checked again because it can change while the background load runs.
        if(drawable != null && !mImageViewHolder.isRecycled(null)){
            mImageViewHolder.inflateDrawable(drawable);
        }else{
        	mImageViewHolder.inflateFailedDrawable();
        }
    }

    protected final Context getContext(){
        return mImageViewHolder.getContext();
    }

    public final boolean isFinished(){
        return getStatus() == Status.FINISHED;
    }
}
