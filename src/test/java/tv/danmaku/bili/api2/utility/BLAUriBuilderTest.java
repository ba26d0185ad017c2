/*
 * Checks that URIs built with BLAUriBuilder carry the app key from the bili.appkey system
 * property. It also checks that they carry a sign the stub server accepts only when it was made
 * with the bili.appsecret property. A seeded stub server runs for each test, and get fetches a URI
 * and parses the whole body as JSON.
 */
package tv.danmaku.bili.api2.utility;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import tv.danmaku.stub.server.StubServer;
import tv.danmaku.stub.server.StubStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BLAUriBuilderTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.startDefault(StubStore.seeded());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static JSONObject get(Uri uri) throws Exception {
        InputStream in = new URL(uri.toString()).openStream();
        try {
            // The "\\A" delimiter makes next() return the entire stream as one token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            in.close();
        }
    }

    private static Uri viewUri() {
        return BLAUriBuilder.parse("http://localhost/view").appendQueryParameter("type", "json")
                .appendQueryParameter("id", "10001").appendQueryParameter("page", "1").build();
    }

    @Test
    public void signsWithTheKeyAndSecretOfTheSetting() throws Exception {
        Uri uri = viewUri();
        assertEquals(System.getProperty("bili.appkey"), uri.getQueryParameter("appkey"));
        JSONObject answer = get(uri);
        // The seeded video 10001 comes back with its title, so the server accepted the sign.
        assertEquals(answer.toString(), "Spring MAD mix", answer.getString("title"));
    }

    @Test
    public void anotherSecretGivesASignTheServerRejects() throws Exception {
        String secret = System.getProperty("bili.appsecret");
        // Appending "x" changes the secret; viewUri is built after the change, so it signs with
        // the altered value, and finally restores the property for later tests.
        System.setProperty("bili.appsecret", secret + "x");
        try {
            JSONObject answer = get(viewUri());
            // The server answers with code -3 and a message that mentions the sign.
            assertEquals(-3, answer.getInt("code"));
            assertTrue(answer.toString(), answer.toString().contains("sign"));
        } finally {
            System.setProperty("bili.appsecret", secret);
        }
    }
}
