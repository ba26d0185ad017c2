/*
 * Contract for loading, either whole or by segment number, and for exposing a Bundle.
 */
package org.videolan.libvlc.segments;

import android.os.Bundle;

public interface ILibVlcVsl
{
    boolean vslLoad(boolean debug);

    boolean vslLoadSegment(boolean debug, int segment);

    Bundle vslGetBundle();
}
