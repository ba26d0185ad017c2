/*
 * Checked exception that carries an integer error code next to its message or cause; each
 * constructor hands the text or cause to Exception and stores the code unchanged.
 */
package tv.danmaku.bili.services.videodownload.exceptions;

public class DownloadAbortException extends Exception {

	private static final long serialVersionUID = -5769226561455491257L;

	public final int mErrorCode;
	
	public DownloadAbortException(final int errorCode, String detailMessage) {
		super(detailMessage);
		mErrorCode = errorCode;
	}

	public DownloadAbortException(final int errorCode, Throwable throwable) {
		super(throwable);
		mErrorCode = errorCode;
	}
	
	public DownloadAbortException(final int errorCode, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		mErrorCode = errorCode;
	}
}
