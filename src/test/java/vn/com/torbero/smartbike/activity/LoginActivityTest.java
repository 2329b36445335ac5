package vn.com.torbero.smartbike.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.com.torbero.smartbike.ServerRule.openLogin;
import static vn.com.torbero.smartbike.ServerRule.typeAndLogin;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.ServerRule;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.util.PrefUtil;

/** Log in and "later" from the launcher, against the tracking-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Each test gets its own server and its own copy of the data file, so edits to the data, as in
     * answerWithoutAKeyShowsTheFormAgain, do not reach other tests.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void goodLoginStoresUserAndBikesAndOpensMainWithStatusTab() throws Exception {
        Intent intent = ServerRule.login("demo", "demo123");
        assertNotNull(statusTab(intent));
        // Only the token's length is fixed by the test: 36 characters.
        assertEquals(36, PrefUtil.getString(PrefUtil.PREF_TOKEN, "").length());
        assertEquals("Demo Rider", PrefUtil.getString(PrefUtil.PREF_FULLNAME, null));
        assertEquals("demo@example.com", PrefUtil.getString(PrefUtil.PREF_EMAIL, null));
        assertEquals("7", PrefUtil.getString(PrefUtil.PREF_KEY, null));
        // The password must not remain in the preferences after a login.
        assertNull(PrefUtil.getString(PrefUtil.PREF_PASSWORD, null));
        ArrayList<Bike> bikes = Bike.getStoredBikes(RuntimeEnvironment.getApplication());
        assertEquals(2, bikes.size());
        Bike red = Bike.findBike("SLock.0002");
        assertEquals("Red bike", red.getName());
        assertEquals("0912345672", red.getPhoneNumber());
        assertEquals(654321, red.getPassKey());
        // The name map is read through the application class and must hold the second stored bike
        // as well as the selected one.
        assertEquals("Blue bike", MainApplication.getDevicesNameByDevicesIdMap().get("0001"));
    }

    @Test
    public void blankUserNameToastsAndSendsNothing() {
        LoginActivity login = openLogin();
        EditText account = login.findViewById(R.id.edt_account);
        typeAndLogin(login, " ", "demo123");
        assertEquals(login.getString(R.string.toast_invalid_username), ShadowToast.getTextOfLatestToast());
        assertSame(account, login.findViewById(R.id.edt_account)); // no waiting view, no reload
        // No user name was stored, which shows the blank name was rejected before anything was
        // saved.
        assertNull(PrefUtil.getString(PrefUtil.PREF_USERNAME, null));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() throws Exception {
        LoginActivity login = openLogin();
        typeAndLogin(login, "demo", "wrong");
        // The form's field is found again once the answer has been handled and the form is back on
        // screen.
        ServerRule.waitFor(() -> login.findViewById(R.id.edt_account) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("User name or password is wrong", message.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // No token was stored, so the default "" comes back.
        assertEquals("", PrefUtil.getString(PrefUtil.PREF_TOKEN, ""));
    }

    @Test
    public void answerWithoutAKeyShowsTheFormAgain() throws Exception {
        ((ObjectNode) server.server.data().withArray("users").get(0)).put("key", -1);
        LoginActivity login = openLogin();
        typeAndLogin(login, "demo", "demo123");
        ServerRule.waitFor(() -> login.findViewById(R.id.edt_account) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Here the dialog shows the app's own message rather than text sent by the server.
        assertEquals(login.getString(R.string.alert_username_password_not_match), message.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void laterOpensMainWithoutStatusTab() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_later).performClick();
        // "Later" finishes the login screen at once, so the test does not need to wait.
        assertTrue(login.isFinishing());
        // A null spec means the started MainActivity has no tab with the Status tag.
        assertNull(statusTab(shadowOf(login).getNextStartedActivity()));
    }

    /** Opens the MainActivity the login screen started and gives its Status tab, or null. */
    private static TabHost.TabSpec statusTab(Intent intent) {
        // The started intent must name MainActivity before it is built.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // MainActivity must stay open after both a good login and "later", rather than sending the
        // user back to the login screen.
        assertFalse(main.isFinishing());
        return shadowOf((TabHost) main.findViewById(android.R.id.tabhost)).getSpecByTag(MainActivity.TAG_STATE);
    }
}
