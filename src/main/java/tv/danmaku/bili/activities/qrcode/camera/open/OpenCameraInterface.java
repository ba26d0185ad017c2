/*
 * Abstracts how a Camera is obtained, so each implementation decides how it is opened.
 */
package tv.danmaku.bili.activities.qrcode.camera.open;

import android.hardware.Camera;

public interface OpenCameraInterface {
	
	public Camera open();
	
}
