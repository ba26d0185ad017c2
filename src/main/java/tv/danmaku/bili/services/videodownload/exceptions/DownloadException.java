/*
 * Checked exception pairing a message or cause with an integer error code, and whose message
 * always ends with that code.
 */
package tv.danmaku.bili.services.videodownload.exceptions;

public class DownloadException extends Exception {

	private static final long serialVersionUID = -7690140466512798319L;

	public final int mErrorCode;
	
	public DownloadException(final int errorCode, String detailMessage) {
		super(detailMessage);
		mErrorCode = errorCode;
	}

	public DownloadException(final int errorCode, Throwable throwable) {
		super(throwable);
		mErrorCode = errorCode;
	}
	
	public DownloadException(final int errorCode, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		mErrorCode = errorCode;
	}
	
	@Override
	public String getMessage() {
		// With no message, code 108 gives "Download Error  - 108"; when built from a cause alone,
		// the message is the cause's toString followed by " - " and the code.
		return new StringBuilder(
				String.valueOf(
					super.getMessage() == null ? "Download Error " : super.getMessage()
				)).append(" - ").append(mErrorCode).toString();
	}
}
