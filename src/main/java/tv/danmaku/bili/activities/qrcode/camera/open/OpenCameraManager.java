package tv.danmaku.bili.activities.qrcode.camera.open;

/**
 * Gives callers outside this package the way to open the camera
 * (DefaultOpenCameraInterface is package-private).
 */
public final class OpenCameraManager {

    public OpenCameraInterface build() {
        return new DefaultOpenCameraInterface();
    }
}
