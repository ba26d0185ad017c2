/*
 * Checks that HttpByteRange.parseContentRange reads full ranges, ranges whose total is unknown,
 * and unsatisfied ranges that give only a total. It also checks that a unit other than bytes, and
 * malformed values, throw. Finally it checks that HttpHelper's header reader turns an unsupported
 * value into null.
 */
package tv.danmaku.bili.http.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.http.message.BasicHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpByteRangeTest {

    @Test
    public void parsesRangesWithUnknownParts() {
        HttpByteRange full = HttpByteRange.parseContentRange("bytes 1000-1999/5000");
        assertEquals(1000, full.getStart());
        assertEquals(1999, full.getEnd());
        assertEquals(5000, full.getTotalLength());

        // A '*' total leaves the end known but the total length absent.
        HttpByteRange noTotal = HttpByteRange.parseContentRange("bytes 500-999/*");
        assertTrue(noTotal.hasEnd());
        assertFalse(noTotal.hasTotalLength());

        // '*' in place of start-end means there is no range, so hasEnd is false while the total is
        // still read.
        HttpByteRange unsatisfied = HttpByteRange.parseContentRange("bytes */1234");
        assertFalse(unsatisfied.hasEnd());
        assertEquals(1234, unsatisfied.getTotalLength());
    }

    @Test
    public void rejectsOtherUnitsAndBrokenValues() {
        try {
            HttpByteRange.parseContentRange("items 0-1/2");
            fail();
        } catch (HttpByteRange.UnsupportedRangeFormatException expected) {
        }
        // Each value must be rejected: the end before the start, an end equal to the total (the
        // last index of 10 bytes is 9), a missing end, and no range at all.
        for (String bad : new String[] {"bytes 9-1/10", "bytes 0-10/10", "bytes 0-/10", "bytes"}) {
            try {
                HttpByteRange.parseContentRange(bad);
                fail(bad);
            } catch (HttpByteRange.RangeFormatException expected) {
            }
        }
        // the download code's reader turns any of these into "no range"
        assertNull(HttpHelper.retrieveHeaderByteRange(new BasicHeader("Content-Range", "items 0-1/2")));
    }
}
