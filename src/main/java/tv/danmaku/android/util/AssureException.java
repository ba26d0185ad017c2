/*
 * Unchecked exception type carrying an optional message; the fixed serialVersionUID keeps its
 * serialized form stable.
 */
package tv.danmaku.android.util;

/**
 * 一个断言异常
 * 
 * 作为runtime运行时异常
 */
public class AssureException extends RuntimeException {

	private static final long serialVersionUID = 874757892066603343L;

	public AssureException() {
		super();
	}
	
	/**
	 * @param detailMessage
	 */
	public AssureException(String detailMessage) {
		super(detailMessage);
	}
	
	
}
