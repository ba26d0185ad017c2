/*
 * Builds a matrix that scales a fixed 539 by 385 comment space to fit inside a viewport. It keeps
 * the aspect ratio and centers the space along the axis with spare room.
 */
package tv.danmaku.bili.view.danmaku;

import android.graphics.Matrix;

public class DanmakuMeasure {
    public final static float VIEW_WIDTH_IN_DMK = 539f;
    public final static float VIEW_HEIGHT_IN_DMK = 385f;
    public final static float VIEW_WH_RADIO_IN_DMK = 1.4f;

    public static Matrix createMatrixCenterInside(float viewPortWidth, float viewPortHeight) {
        Matrix matrix = new Matrix();

        float radioWidth = viewPortWidth / VIEW_WIDTH_IN_DMK;
        float radioHeight = viewPortHeight / VIEW_HEIGHT_IN_DMK;

        // The smaller ratio wins: a 1078x1000 viewport gives ratios 2 and about 2.6, so the scale
        // is 2, the height becomes 770, and the vertical shift is (1000-770)/2 = 115.
        boolean fitHeight = radioWidth < radioHeight;
        float mix_radio = Math.min(radioWidth, radioHeight);
        float translation;

        if (fitHeight) {
            translation = Math.abs(viewPortHeight - VIEW_HEIGHT_IN_DMK * mix_radio);
            matrix.postScale(mix_radio, mix_radio);
            matrix.postTranslate(0f, translation / 2);
        } else {
            translation = Math.abs(viewPortWidth - VIEW_WIDTH_IN_DMK * mix_radio);
            matrix.postScale(mix_radio, mix_radio);
            matrix.postTranslate(translation / 2, 0f);
        }

        final float last_counts[] = { VIEW_WIDTH_IN_DMK * 0.5f, VIEW_HEIGHT_IN_DMK * 0.5f };
        matrix.mapPoints(last_counts);

        return matrix;
    }
}
