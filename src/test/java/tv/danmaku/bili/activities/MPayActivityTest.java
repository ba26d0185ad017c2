/*
 * Tests the B-point payment screen against the store held by StubServerRule. Each test creates an
 * order through PayApi, then drives MPayActivity through the pay helper and checks the toast, the
 * activity result and the order's state. Before each test the cached BLAClient is cleared and user
 * 1001 is logged in, so the client is built for that login. After each test PayProvider is set
 * back to answering unpaid. The provider saying paid is not enough: only an order the store marks
 * paid gives RESULT_OK.
 */
package tv.danmaku.bili.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.danmaku.bili.BrowseTestSupport.settleUntil;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.activities.pay.BPOrderListActivity;
import tv.danmaku.bili.api.bp.PayApi;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.stub.pay.PayProvider;

/** J19: a B-point order is paid only when the server confirms it. */
@RunWith(RobolectricTestRunner.class)
public class MPayActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() {
        // Setting the static sInstance to null drops a client cached by an earlier test; it must
        // come before logIn so the login applies to a fresh client.
        ReflectionHelpers.setStaticField(BLAClient.class, "sInstance", null);
        stub.logIn(1001);
    }

    @After
    public void providerUnpaid() {
        // Tests that set the provider to answer paid would otherwise leave that answer for the
        // next test.
        PayProvider.setAnswerPaid(false);
    }

    /**
     * Opens the pay screen for orderNo with a bpNum extra of 5, clicks pay and waits through
     * settleUntil, with a limit of 60, until some toast appears; the assertion fails the test if
     * none does.
     */
    private MPayActivity pay(String orderNo) throws Exception {
        final MPayActivity a = Robolectric.buildActivity(MPayActivity.class,
                MPayActivity.createIntent(context, orderNo).putExtra("bpNum", 5)).setup().get();
        // Cleared after setup so a toast shown while the screen opened cannot end the wait before
        // the pay attempt has answered.
        ShadowToast.reset();
        a.findViewById(R.id.pay).performClick();
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }));
        return a;
    }

    @Test
    public void payAttemptEndsUnpaid() throws Exception {
        // The amount 5 matches the bpNum extra the pay helper sends.
        String orderNo = PayApi.createOrder(context, 10001, 5);
        MPayActivity a = pay(orderNo);
        assertEquals(a.getString(R.string.mpay_not_paid), ShadowToast.getTextOfLatestToast());
        // A failed payment keeps the screen open and does not report RESULT_OK, and the store
        // still holds the order as "unpaid".
        assertFalse(a.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("unpaid", PayApi.queryOrder(context, orderNo).mState);
    }

    @Test
    public void providerSayingPaidIsNotEnough() throws Exception {
        // The provider answers paid, but nothing marks the order paid in the store, so the screen
        // must still show the not-paid toast.
        PayProvider.setAnswerPaid(true);
        MPayActivity a = pay(PayApi.createOrder(context, 10001, 5));
        assertEquals(a.getString(R.string.mpay_not_paid), ShadowToast.getTextOfLatestToast());
        assertNotEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void serverConfirmedOrderReturnsTheBPoints() throws Exception {
        PayProvider.setAnswerPaid(true);
        String orderNo = PayApi.createOrder(context, 10002, 5);
        // Marking the order paid in the store is what lets this attempt succeed.
        stub.store().markOrderPaid(orderNo);
        MPayActivity a = pay(orderNo);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The default 0 makes a missing bpNum extra fail rather than pass.
        assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("bpNum", 0));
    }

    @Test
    public void orderListShowsTheOrder() throws Exception {
        // An order of 50 for 10001 must show up as a row of the order list.
        final String orderNo = PayApi.createOrder(context, 10001, 50);
        BPOrderListActivity a = Robolectric.buildActivity(BPOrderListActivity.class).setup().get();
        final ListView list = (ListView) a.findViewById(android.R.id.list);
        // The expected row text uses the same format string as the list, with the amount passed as
        // the string "50".
        final String row = a.getString(R.string.bp_order_fmt, orderNo, "50", 10001);
        // The list loads asynchronously, so each poll builds every row with getView and compares
        // its text1 to the expected row.
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View v = list.getAdapter().getView(i, null, list);
                    if (row.contentEquals(((TextView) v.findViewById(android.R.id.text1)).getText())) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }
}
