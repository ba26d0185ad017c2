/*
 * Checked exception whose integer error code is stored at construction beside the message or
 * cause, so a catcher can branch on mErrorCode instead of parsing text.
 */
package tv.danmaku.bili.services.videodownload.exceptions;

public class DownloadLimitationException extends Exception {

	private static final long serialVersionUID = -7788251011943374601L;

	public final int mErrorCode;
	
	public DownloadLimitationException(final int errorCode, String detailMessage) {
		super(detailMessage);
		mErrorCode = errorCode;
	}

	public DownloadLimitationException(final int errorCode, Throwable throwable) {
		super(throwable);
		mErrorCode = errorCode;
	}
	
	public DownloadLimitationException(final int errorCode, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		mErrorCode = errorCode;
	}
}
