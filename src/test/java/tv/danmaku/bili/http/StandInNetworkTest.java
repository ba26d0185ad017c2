/*
 * Sends requests through HttpManager, BiliSearchApi and BLAClient to the hosts the app code names,
 * and checks what the stub server returns. StubServerRule supplies the server and a data store;
 * tests seed the store with load and read it back to compare. The tests cover a plain HTTP host,
 * keyword search paged over seeded videos, a signed query and a tampered copy of it, and a login
 * whose token is then used for a profile call.
 */
package tv.danmaku.bili.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.api.BiliSearchApi;
import tv.danmaku.bili.api.BiliVideoDataList;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.call.BLASite;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;

/** The stand-in network: the code's hosts reach the API stand-in server, which checks `sign`. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StandInNetworkTest {
    /**
     * JUnit applies the rule around each test method, so every test gets the server and store the
     * rule sets up.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void codeNamedHostReachesStandIn() throws Exception {
        // the category list host of CategoryManager, plain HTTP
        JSONObject cates = HttpManager.executeGetForJSONObject(context, "http://app.example/category.json");
        // The root array must have as many entries as the store's categories, which ties the reply
        // to the store's data.
        assertEquals(stub.store().categories.size(), cates.getJSONArray("root").length());
    }

    @Test
    public void searchPagesSeededData() throws Exception {
        // Three videos under two type ids, with the keyword in different cases and pubdates 100,
        // 300 and 200.
        stub.store().load("{videos:[{aid:70001,typeid:22,title:'Zephyr one',mid:1001,pubdate:100},"
                + "{aid:70002,typeid:22,title:'zephyr two',mid:1001,pubdate:300},{aid:70003,typeid:26,title:'ZEPHYR three',mid:1002,pubdate:200}]}");
        // keyword in any case, newest first, two per page
        BiliVideoDataList first = BiliSearchApi.getSearchList(context, "zephyr", BiliApi.SearchOrder.PUBDATE, 1, 2, null);
        BiliVideoDataList second = BiliSearchApi.getSearchList(context, "zephyr", BiliApi.SearchOrder.PUBDATE, 2, 2, null);
        assertEquals(2, first.mList.size());
        assertEquals(70002, first.mList.get(0).mAvid);
        assertEquals(70003, first.mList.get(1).mAvid);
        assertTrue(first.mHasMoreData);
        assertEquals(1, second.mList.size());
        assertEquals(70001, second.mList.get(0).mAvid);
        assertFalse(second.mHasMoreData);
    }

    @Test
    public void wrongSignIsRefused() throws Exception {
        BLAUriBuilder builder = BLAUriBuilder.parse(BLASite.HTTPS_API_BILIBILI_COM).path("list");
        builder.appendQueryParameter("type", "json");
        builder.appendQueryParameter("tid", "13");
        // The test relies on build() producing a query that the server accepts as signed.
        Uri signed = builder.build();
        // signed over HTTPS: answered
        JSONObject ok = HttpManager.executeGetForJSONObject(context, new HttpGet(signed.toString()));
        assertEquals(0, ok.getInt("code"));
        assertTrue(ok.getJSONArray("list").length() > 0);
        // a parameter changed after signing: refused with an error code
        String tampered = signed.toString().replace("tid=13", "tid=1");
        // The refusal still comes back as a JSON body, so this call returns instead of throwing.
        JSONObject refused = HttpManager.executeGetForJSONObject(context, new HttpGet(tampered));
        assertEquals(-3, refused.getInt("code"));
    }

    @Test
    public void loginDecryptsAndChecksThePassword() throws Exception {
        BLAClient client = BLAClient.defaultClient(context);
        try {
            // A wrong password must raise BiliApiException carrying the server's code, not return
            // a token.
            client.callLogin("alice", "not-her-password");
            fail("a wrong password logged in");
        } catch (BiliApiException e) {
            assertEquals(-627, e.mCode);
        }
        // The right password returns a token with the seeded account's mid, and that token is
        // accepted by the profile call.
        BLAToken token = client.callLogin("alice", "alice-pass");
        assertEquals("1001", token.mMid);
        assertEquals("alice", client.callMyInfo(token).mUName);
    }
}
