/*
 * Runs LuaResolveApi media resolution against a stub server started from the seeded store before
 * each test and stopped after it. The tests cover an uploaded video resolved to its segment list
 * and quality list, a link source returning its own URL, an unknown cid raising the server's
 * message as a LuaException, and the version numbers reported for the bundled scripts.
 */
package tv.danmaku.bili.api.mediaresource.resolver.lua;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.utils.LuaHelper;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.Segment;
import tv.danmaku.stub.server.StubServer;
import tv.danmaku.stub.server.StubStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class LuaResolveApiTest {
    private StubServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.startDefault(StubStore.seeded());
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void resolvesSeededVideoToTheStandInSegments() throws Exception {
        // Source "vupload", cid 20001, avid 10001, page 1; the link argument is null, because this
        // source is resolved through the cid.
        ResolveParams params = new ResolveParams("vupload", "20001", null, null, null, false, 10001, 1, 24);
        MediaResource resource = LuaResolveApi.resolveMediaResource(mContext, params);

        assertTrue(resource.isPlayable());
        PlayIndex index = resource.mPlayIndex;
        assertTrue(LuaResolveApi.isLuaTypeTag(index.mTypeTag));
        assertEquals(2, index.mSegmentList.size());
        String[] files = {"seg1.flv", "seg2.flv"};
        for (int i = 0; i < files.length; i++) {
            Segment segment = index.mSegmentList.get(i);
            // Each segment URL carries the cid as a query parameter.
            assertEquals("http://cdn.example/media/" + files[i] + "?cid=20001", segment.mUrl);
            assertEquals(3000, segment.mDuration);
            // The byte sizes must equal the lengths of the files in the directory named by the
            // bili.stub.data system property.
            assertEquals(new File(System.getProperty("bili.stub.data"), files[i]).length(), segment.mBytes);
        }
        // The total duration is the sum over the segments: 2 × 3000 = 6000.
        assertEquals(6000, index.getTotalDuration());
        // the other qualities are listed for switching, the resolved one among them
        assertTrue(resource.mVodIndex.mVodList.size() > 1);
        // The quality whose type tag matches the resolved one is in the vod index and has the same
        // segment count.
        assertEquals(index.mSegmentList.size(), resource.mVodIndex.getPlayIndexByTag(index.mTypeTag).mSegmentList.size());
    }

    @Test
    public void linkPlaysItsOwnUrl() throws Exception {
        // The link source passes its URL in the fifth argument and no cid.
        ResolveParams params = new ResolveParams("link", null, null, null, "http://cdn.example/media/clip.mp4", false, 10001, 2, 24);
        MediaResource resource = LuaResolveApi.resolveMediaResource(mContext, params);

        assertEquals("http://cdn.example/media/clip.mp4", resource.mPlayIndex.mNormalMrl);
    }

    @Test
    public void unknownCidRaisesTheServerMessage() throws Exception {
        ResolveParams params = new ResolveParams("vupload", "424242", null, null, null, false, 1, 1, 24);
        try {
            LuaResolveApi.resolveMediaResource(mContext, params);
            // Reached only if resolving does not throw.
            fail();
        } catch (LuaHelper.LuaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no such cid"));
        }
    }

    @Test
    public void versionsAreTheBundledScriptsOnes() throws Exception {
        assertEquals("1.1", LuaResolveApi.getVersionName(mContext));
        assertEquals(1010, LuaResolveApi.getVersionCode(mContext).intValue());
        int[] assets = LuaResolveApi.getAssetVersionCodes(mContext);
        // Index 0 is the core's version code, which also appears in the core version name; index 1
        // equals the script version code.
        assertEquals(5001, assets[0]);
        assertEquals(1010, assets[1]);
        assertTrue(LuaResolveApi.getCoreVersionName(mContext).contains("5001"));
    }
}
