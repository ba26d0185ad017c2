/*
 * Drives LoginActivity against the stub server: a good login stores a token for the member that
 * the store maps back to the same id, after which a member panel shows the account name. A wrong
 * password leaves the form open with no token, empty fields are refused without waiting for the
 * network, and logout clears a token that was saved beforehand. Each test gets a fresh BLAClient,
 * so token state comes only from that test.
 */
package tv.danmaku.bili.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.danmaku.bili.BrowseTestSupport.settleUntil;
import static tv.danmaku.bili.BrowseTestSupport.toastShown;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import tv.danmaku.bili.R;
import tv.danmaku.bili.StubServerRule;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.fragments.member.MembershipPanelFragment;

/** J11: login through getkey -> RSA -> login -> myinfo, and its checks. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void freshClient() {
        // the client is a process-wide singleton holding the application of an earlier test
        ReflectionHelpers.setStaticField(BLAClient.class, "sInstance", null);
    }

    /**
     * Opens the activity and waits until the login form is visible, which happens once the screen
     * has settled into the logged-out state.
     */
    private LoginActivity openLoginForm() throws Exception {
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.login_group).getVisibility() == View.VISIBLE;
            }
        }));
        return a;
    }

    /**
     * Fills both fields and clicks login; the caller waits for the outcome.
     */
    private void login(LoginActivity a, String account, String password) {
        ((EditText) a.findViewById(R.id.account)).setText(account);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.login).performClick();
    }

    @Test
    public void loginStoresTokenAndMemberPanelShowsName() throws Exception {
        final LoginActivity a = openLoginForm();
        login(a, "alice", "alice-pass");
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        }));
        // The stored member id and the store's mapping of the access key back to 1001 must agree,
        // so the token is really the one the server issued.
        BLAToken token = BLAClient.defaultClient(a).loadToken();
        assertEquals("1001", token.mMid);
        assertEquals(1001, stub.store().midOfKey(token.mAccessKey));

        // A plain FragmentActivity hosts the member panel, which reads the saved token and shows
        // the account's name.
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MembershipPanelFragment()).commitNow();
        final TextView account = (TextView) home.findViewById(R.id.account);
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                // contentEquals is used because getText returns a CharSequence, not a String.
                return "alice".contentEquals(account.getText());
            }
        }));
    }

    @Test
    public void wrongPasswordShowsPasswordError() throws Exception {
        final LoginActivity a = openLoginForm();
        login(a, "bob", "not-bobs");
        assertTrue(settleUntil(60, toastShown(a.getString(R.string.login_failed_password_error))));
        assertFalse(a.isFinishing());
        // No token may be saved after a failed login.
        assertNull(BLAClient.defaultClient(a).loadToken());
    }

    @Test
    public void emptyAccountOrPasswordIsRefusedBeforeAnyCall() throws Exception {
        LoginActivity a = openLoginForm();
        login(a, "", "x");
        // Checked at once, without settling, so the refusal must happen on the click itself before
        // any request is made.
        assertEquals(a.getString(R.string.account_is_empty), ShadowToast.getTextOfLatestToast());
        login(a, "carol", "");
        assertEquals(a.getString(R.string.password_is_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void logoutForgetsTheToken() throws Exception {
        // Starts with member 1003 logged in, so the activity opens with the logout group visible.
        stub.logIn(1003);
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.logout_group).getVisibility() == View.VISIBLE;
            }
        }));
        a.findViewById(R.id.logout).performClick();
        assertTrue(settleUntil(60, new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        }));
        assertEquals(a.getString(R.string.logout_succeeded), ShadowToast.getTextOfLatestToast());
        // After logout loadToken returns null.
        assertNull(BLAClient.defaultClient(a).loadToken());
    }
}
