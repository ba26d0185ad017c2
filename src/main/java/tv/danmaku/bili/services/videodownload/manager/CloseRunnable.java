/*
 * Runnable that closes one Closeable quietly, ignoring errors from close, then drops the reference
 * so a repeated run does nothing.
 */
package tv.danmaku.bili.services.videodownload.manager;

import java.io.Closeable;

import tv.danmaku.org.apache.commons.io.IOUtils;

public class CloseRunnable implements Runnable {

	private Closeable mCloseable;
	
	public CloseRunnable(Closeable closeable) {
		mCloseable = closeable;
	}

	@Override
	public void run() {
		if(mCloseable != null) {
			IOUtils.closeQuietly(mCloseable);
			mCloseable = null;
		}
	}
}
