/*
 * Extends ContentDescriptor with a filename getter and writeTo, which writes to an OutputStream
 * and may throw IOException.
 */
package tv.danmaku.org.apache.http.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

public abstract interface ContentBody extends ContentDescriptor
{
  public abstract String getFilename();

  public abstract void writeTo(OutputStream out)
    throws IOException;
}
