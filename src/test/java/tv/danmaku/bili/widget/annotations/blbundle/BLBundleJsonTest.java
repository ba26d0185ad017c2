/*
 * Holder maps a Rect to the JSON name area and a Segment array to segments through the BLBundle
 * field annotations. One test writes two segments to JSON and reads them into a new Holder. The
 * other checks that toJSONObject leaves the object's own fields in place.
 */
package tv.danmaku.bili.widget.annotations.blbundle;

import android.graphics.Rect;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.danmaku.media.resource.Segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** JSON copies of annotated object and array fields. */
@RunWith(RobolectricTestRunner.class)
public class BLBundleJsonTest {
    public static class Holder extends BLBundleObject {
        @BLBundleObjectField(name = "area")
        public Rect mArea;
        @BLBundleObjectArrayField(name = "segments")
        public Segment[] mSegments;
    }

    private static Segment segment(String url) {
        Segment s = new Segment();
        s.mUrl = url;
        return s;
    }

    @Test
    public void anArrayOfSegmentsGoesToJsonAndBack() throws Exception {
        Holder holder = new Holder();
        holder.mSegments = new Segment[] { segment("http://a/1.flv"), segment("http://a/2.flv") };
        JSONObject json = holder.toJSONObject();

        Holder back = new Holder();
        back.readFromJSONObject(json);
        // Both segments come back in their order, so index 1 holds the second URL.
        assertEquals(2, back.mSegments.length);
        assertEquals("http://a/2.flv", back.mSegments[1].mUrl);
    }

    @Test
    public void writingToJsonLeavesFieldsItCannotWriteOnTheObject() throws Exception {
        Holder holder = new Holder();
        holder.mArea = new Rect(1, 2, 3, 4);
        // An empty array rather than null, so the check below shows whether writing cleared it.
        holder.mSegments = new Segment[0];
        holder.toJSONObject();
        assertEquals(new Rect(1, 2, 3, 4), holder.mArea);
        assertNotNull(holder.mSegments);
    }
}
