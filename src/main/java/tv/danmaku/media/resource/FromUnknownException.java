/*
 * Marks a resolve failure as a ResolveException subtype whose constructors pass any message or
 * cause straight up.
 */
package tv.danmaku.media.resource;

public final class FromUnknownException extends ResolveException
{
    private static final long serialVersionUID = 375449622693342155L;

    public FromUnknownException()
    {
        super();
    }

    public FromUnknownException(String detailMessage)
    {
        super(detailMessage);
    }

    public FromUnknownException(Throwable throwable)
    {
        super(throwable);
    }
}
