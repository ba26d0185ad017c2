/*
 * A checked exception that holds only a wrapped cause, with no message or fields of its own.
 */
package tv.danmaku.bili.image.exception;

public class ImageOutOfMemoryException extends Exception {

    private static final long serialVersionUID = -5544192408385479479L;

    public ImageOutOfMemoryException(Throwable throwable) {
        super(throwable);
    }

}
