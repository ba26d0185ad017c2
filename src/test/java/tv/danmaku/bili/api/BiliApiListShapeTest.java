/*
 * Checks that BiliApi.getBiliArray returns the same ordered list of objects whether the list
 * arrives as a JSON array or as an object keyed "0", "1" and so on, including reading the parent
 * itself when the name is empty.
 */
package tv.danmaku.bili.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lists arrive as a JSON array or as an object keyed "0", "1", ...; both read the same. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BiliApiListShapeTest {

    @Test
    public void arrayAndIndexKeyedObjectGiveSameList() throws Exception {
        // The number 7 between the objects is skipped, so only two objects come back, with aid 1
        // then 2.
        JSONObject asArray = new JSONObject("{list:[{aid:1},7,{aid:2}]}");
        // The keys are given in reverse order, yet the result comes back in index order, aid 1
        // then aid 2.
        JSONObject asMap = new JSONObject("{list:{'1':{aid:2},'0':{aid:1}}}");

        ArrayList<JSONObject> fromArray = BiliApi.getBiliArray(asArray, "list");
        ArrayList<JSONObject> fromMap = BiliApi.getBiliArray(asMap, "list");
        assertEquals(2, fromArray.size());
        assertEquals(2, fromMap.size());
        for (int i = 0; i < 2; ++i) {
            assertEquals(i + 1, fromArray.get(i).getInt("aid"));
            assertEquals(i + 1, fromMap.get(i).getInt("aid"));
        }
        // an empty name reads the parent itself as the map
        assertEquals(2, BiliApi.getBiliArray(new JSONObject("{'0':{},'1':{},code:0}"), "").size());
        // In the empty-name case above, the non-index key code is not counted, leaving 2; a name
        // that is absent gives null, not an empty list.
        assertNull(BiliApi.getBiliArray(asArray, "missing"));
    }
}
