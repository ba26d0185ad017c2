/*
 * Two paths through the scanner are tested. The first opens CaptureActivity from the host's scan
 * menu item, brings up the preview surface and feeds a camera frame holding a QR code made by
 * ZXing. It then hands the scanner's result back to the host, which must start
 * VideoPageListActivity for the decoded video. The second skips the camera, delivers a login scan
 * result straight to the host and waits for a failure toast. freshClient clears the static
 * BLAClient instance before each test.
 */
package tv.danmaku.bili.activities.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.danmaku.bili.BrowseTestSupport.settleUntil;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.api2.BLAClient;

/** J13: the app menu's scan opens the scanner; a decoded camera frame is routed by the caller. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void freshClient() {
        // Clears the cached client through reflection, so each test builds a client against its
        // own stub server.
        ReflectionHelpers.setStaticField(BLAClient.class, "sInstance", null);
    }

    /** an NV21 preview frame showing the QR code of text */
    static byte[] frame(String text, int width, int height) throws Exception {
        // The QR matrix is square, so its side is the shorter frame dimension.
        int side = Math.min(width, height);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes;
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        // Luma is filled white (0xff) and chroma is set to the neutral 0x80, so the frame has no
        // colour; only the dark modules are written, as luma 0.
        Arrays.fill(yuv, (byte) 0xff);
        Arrays.fill(yuv, width * height, yuv.length, (byte) 0x80);
        // These offsets centre the matrix: width 640, height 480 and a 480-wide matrix give left
        // 80 and top 0.
        int left = (width - m.getWidth()) / 2;
        int top = (height - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    yuv[(top + y) * width + left + x] = 0;
                }
            }
        }
        return yuv;
    }

    private ShadowActivity.IntentForResult openScanner(AppActionBarActivity host) {
        shadowOf(host).clickMenuItem(R.id.menu_scan);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // The host must start the scanner for a result with request code 17, and receiveResult
        // later answers that same request.
        assertEquals(17, request.requestCode);
        return request;
    }

    @Test
    public void scannedVideoLinkOpensThatVideo() throws Exception {
        AppActionBarActivity host = Robolectric.buildActivity(AppActionBarActivity.class).setup().get();
        ShadowActivity.IntentForResult request = openScanner(host);

        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent)
                .setup().get();
        // the device: the preview surface comes up, then the camera delivers a frame
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        // Calls surfaceCreated on every callback registered on the fake holder, as the system
        // would when the preview surface comes up.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        // The camera is read from the activity's private mCamera field, so the frame can be sized
        // to the preview size the camera is set to deliver.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(
                frame("http://www.bilibili.com/video/av10002/", size.width, size.height));
        // Waits, within the bound of 60, for the scanner to finish after it decodes the frame.
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return capture.isFinishing();
            }
        }));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // The scanner's result intent is delivered to the host as the answer to the original
        // request.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPageListActivity.class.getName(), next.getComponent().getClassName());
        BiliVideoData video = next.getParcelableExtra("video_data");
        assertEquals(10002, video.mAvid);
    }

    @Test
    public void remoteLoginFailsWhenTheAddressIsNoTv() throws Exception {
        final AppActionBarActivity host = Robolectric.buildActivity(AppActionBarActivity.class).setup().get();
        // The remote login is attempted as logged-in user 1003.
        stub.logIn(1003);
        ShadowActivity.IntentForResult request = openScanner(host);

        // port 80 here is the API stand-in, which has no /bili/login
        Intent scanned = new Intent().putExtra("SCAN_RESULT", "bili://login?ip=127.0.0.1&port=80");
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, scanned);
        // Polls until a toast appears whose text differs from the in-progress login text, then
        // requires that toast to begin with the failure prefix.
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                return toast != null && !toast.equals("正在登录...");
            }
        }));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("扫码登录失败"));
    }
}
