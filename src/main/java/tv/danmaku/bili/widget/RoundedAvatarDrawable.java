/*
 * Paints a bitmap through a clamped BitmapShader using an oval, so the image is stretched to fill
 * the bounds and shown inside the inscribed ellipse, which is a circle when the bounds are square.
 * onBoundsChange has to run before draw, because it sets both the oval rectangle and the shader
 * matrix; before that, the rectangle is empty.
 */
package tv.danmaku.bili.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to a circle (an oval filling the bounds), for avatars.
 */
public class RoundedAvatarDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint;
    private final RectF mRectF = new RectF();
    private final int mBitmapWidth;
    private final int mBitmapHeight;

    public RoundedAvatarDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // CLAMP repeats the edge pixels outside the bitmap; once the matrix scales the bitmap to
        // the bounds, none of those pixels fall inside the oval.
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        mBitmapWidth = bitmap.getWidth();
        mBitmapHeight = bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRectF.set(bounds);
        // scale the bitmap shader to the bounds
        Matrix matrix = new Matrix();
        // The scale is non-uniform and maps the bitmap exactly onto the bounds: a 200x100 bitmap
        // in 100x100 bounds gets 0.5 and 1.0, which squashes the width. Math.max(1, ...) avoids a
        // division by zero for an empty bitmap.
        matrix.setScale(bounds.width() / (float) Math.max(1, mBitmapWidth),
                bounds.height() / (float) Math.max(1, mBitmapHeight));
        // The translation is applied after the scale so that the image starts at the bounds'
        // top-left corner instead of the canvas origin.
        matrix.postTranslate(bounds.left, bounds.top);
        mPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(mRectF, mPaint);
    }

    @Override
    public int getOpacity() {
        // Pixels outside the oval are left transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        if (mPaint.getAlpha() != alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmapHeight;
    }
}
