/*
 * Opens the camera only once the preview surface exists: onResume opens it directly when the
 * surface has survived, otherwise it waits for surfaceCreated, and onPause always releases it.
 * Frames are pulled one at a time with a one-shot preview callback. Each frame goes to a
 * DecodeTask that runs the zxing QR reader off the UI thread, and mDecoding keeps a second decode
 * from starting while one runs. When a decode finds nothing, or finds a code no ResultHandler
 * accepts, another frame is requested; the first accepted code ends the activity with its result.
 */
package tv.danmaku.bili.activities.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.qrcode.camera.open.OpenCameraManager;
import tv.danmaku.bili.activities.qrcode.common.executor.AsyncTaskExecManager;
import tv.danmaku.bili.activities.qrcode.result.ResultHandler;
import tv.danmaku.bili.activities.qrcode.result.ResultHandlerFactory;

/**
 * QR code scanner: shows the camera preview, decodes preview frames with zxing and returns the
 * first code a handler accepts as the "SCAN_RESULT" extra (RESULT_OK).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    public static final String SCAN_RESULT = "SCAN_RESULT";

    private SurfaceView mPreviewView;
    private TextView mStatusView;
    private Camera mCamera;
    /**
     * Stays true while the surface lives, even across a pause, so the next onResume can open the
     * camera without waiting for a callback.
     */
    private boolean mHasSurface;
    private boolean mDecoding;

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, CaptureActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_app_qrcode_capture);
        mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
        mStatusView = (TextView) findViewById(R.id.status_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder holder = mPreviewView.getHolder();
        if (mHasSurface) {
            initCamera(holder);
        } else {
            // The camera needs a surface for setPreviewDisplay, so opening waits for
            // surfaceCreated.
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        if (!mHasSurface) {
            // The callback is removed only while still waiting for a surface. Once the surface
            // exists the callback stays registered, so surfaceDestroyed can clear mHasSurface.
            mPreviewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!mHasSurface) {
            mHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    private void initCamera(SurfaceHolder holder) {
        // Prevents a second open when both onResume and surfaceCreated reach this point.
        if (mCamera != null) {
            return;
        }
        Camera camera = new OpenCameraManager().build().open();
        if (camera == null) {
            mStatusView.setText(R.string.qrcode_no_camera);
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            // The opened camera is released before giving up, so it is not left held.
            camera.release();
            mStatusView.setText(R.string.qrcode_no_camera);
            return;
        }
        camera.startPreview();
        mCamera = camera;
        // Asks for the first frame. Later frames are requested only from onPostExecute or
        // handleDecode.
        requestPreviewFrame();
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared first, so no frame is delivered for a camera that is being
            // released.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void requestPreviewFrame() {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame that arrives while a decode is running is dropped.
        if (mDecoding || data == null) {
            return;
        }
        // The frame size is read from the camera's current parameters, because the raw bytes carry
        // no dimensions.
        Camera.Size size = camera.getParameters().getPreviewSize();
        mDecoding = true;
        new AsyncTaskExecManager().build().execute(
                new DecodeTask(size.width, size.height), data);
    }

    private void handleDecode(Result rawResult) {
        ResultHandler handler = ResultHandlerFactory.makeResultHandler(this, rawResult);
        if (handler == null) {
            // not a link: keep scanning
            mStatusView.setText(R.string.qrcode_not_support);
            // Requests another frame, so scanning continues until a supported code is seen or the
            // activity pauses.
            requestPreviewFrame();
            return;
        }
        mStatusView.setText(getString(handler.getDisplayTitle()) + ": "
                + handler.getDisplayContents());
        Intent data = new Intent();
        // The caller gets the code as the text of handler.getResult() in the SCAN_RESULT extra.
        data.putExtra(SCAN_RESULT, handler.getResult().toString());
        setResult(RESULT_OK, data);
        finish();
    }

    static Result decode(byte[] data, int width, int height) {
        // Uses the whole frame as the crop, without mirroring. Only the luminance bytes at the
        // start of the buffer are read, for example the first 307200 bytes of a 640x480 frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            return new QRCodeReader().decode(bitmap);
        } catch (ReaderException e) {
            // A frame with no readable code gives null, and the task then requests the next frame.
            return null;
        }
    }

    private class DecodeTask extends AsyncTask<byte[], Void, Result> {

        private final int mWidth;
        private final int mHeight;

        DecodeTask(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Result doInBackground(byte[]... params) {
            // Runs on a background thread. The width and height were captured when the frame
            // arrived.
            return decode(params[0], mWidth, mHeight);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Cleared first, so the next frame can be decoded even when this result is dropped.
            mDecoding = false;
            // Once onPause has released the camera, or the activity is finishing, the result is
            // dropped and no frame is requested.
            if (isFinishing() || mCamera == null) {
                return;
            }
            if (result == null) {
                requestPreviewFrame();
            } else {
                handleDecode(result);
            }
        }
    }
}
