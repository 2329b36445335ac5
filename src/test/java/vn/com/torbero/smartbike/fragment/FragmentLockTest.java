/*
 * Robolectric tests of the Lock tab of MainActivity, opened with a login intent from ServerRule
 * for the demo user, whose first bike is the blue bike 0001. A command is sent by choosing a
 * channel button (network, SMS or call) and then lock or unlock. Network commands are checked by
 * polling the test server's JSON data, and SMS and call commands by the next started activity
 * intent. Several tests make the server refuse a command by removing the bike from demo's list,
 * which raises an error dialog followed by a choice between SMS and call. Telephony is reported
 * present before each test.
 */
package vn.com.torbero.smartbike.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import okhttp3.OkHttpClient;
import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.ServerRule;

/** The Lock tab from the launcher, logged in as demo with the blue bike (0001) selected and not ready. */
@RunWith(RobolectricTestRunner.class)
public class FragmentLockTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void phone() {
        // Set before open(), so MainActivity sees a device with telephony from its first setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    private ObjectNode blueBike() {
        // The first stored bike is the blue bike 0001; the node is the server's own data, so
        // removing a field from it changes what the server returns.
        return (ObjectNode) server.server.data().withArray("bikes").get(0);
    }

    /** Logs in from the launcher and opens the main screen, on the Lock tab. */
    private void open() throws Exception {
        // ServerRule.login builds the intent that logs demo in and leads to the main screen.
        controller = Robolectric.buildActivity(MainActivity.class, ServerRule.login("demo", "demo123")).setup();
        main = controller.get();
        // Confirms the blue bike is the selected bike before any command is sent.
        assertEquals("Blue bike", ((TextView) main.findViewById(R.id.tv_bike_name)).getText().toString());
        // After clearing, getNextStartedActivity in the tests returns the command's intent rather
        // than the permission request made at startup.
        shadowOf(main).clearNextStartedActivities(); // the location permission request
    }

    private void press(int option, int command) {
        // The option button picks how the command is sent, and the command button then sends it
        // that way.
        main.findViewById(option).performClick();
        main.findViewById(command).performClick();
    }

    private void assertStarted(String action, String uri, String smsBody) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getData().toString());
        // Dialer intents carry no sms_body, so callers pass null for them.
        assertEquals(smsBody, intent.getStringExtra("sms_body"));
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void networkUnlockAndLockChangeTheLockStateOnTheServer() throws Exception {
        open();
        press(R.id.btn_network, R.id.btn_unlock);
        // The network command completes asynchronously, so the test waits on the server's locked
        // flag instead of asserting at once.
        ServerRule.waitFor(() -> !blueBike().path("locked").asBoolean());
        // The network option stays chosen, so pressing lock alone also goes over the network.
        main.findViewById(R.id.btn_lock).performClick();
        ServerRule.waitFor(() -> blueBike().path("locked").asBoolean());
    }

    @Test
    public void smsAndCallOpenTheSmsAppAndTheDialerWithTheBikesNumber() throws Exception {
        open();
        press(R.id.btn_sms, R.id.btn_unlock);
        // Unlock by SMS sends the text MO KHOA to the blue bike's number 0912345671.
        assertStarted(Intent.ACTION_SENDTO, "smsto:0912345671", "MO KHOA");
        press(R.id.btn_call, R.id.btn_lock);
        assertStarted(Intent.ACTION_DIAL, "tel:0912345671", null);
    }

    @Test
    public void refusedCommandOffersSmsOrCall() throws Exception {
        open();
        // With the bike removed from demo's list, the server refuses the command.
        server.server.data().withArray("users").get(0).<ArrayNode>withArray("bikes").remove(0); // not demo's any more
        press(R.id.btn_network, R.id.btn_lock);
        // Two dialogs appear in order: the error first, then the choice of another way to finish
        // the command.
        ServerRule.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(main.getString(R.string.toast_error), message(ShadowDialog.getShownDialogs().get(0)));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.title_finish_command_by), message(choice));
        assertEquals(main.getString(R.string.title_call), choice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button chooses SMS, which sends the lock text KHOA.
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(Intent.ACTION_SENDTO, "smsto:0912345671", "KHOA");
    }

    @Test
    public void callChoiceAsksForThePhonePermissionBeforeCalling() throws Exception {
        open();
        server.server.data().withArray("users").get(0).<ArrayNode>withArray("bikes").remove(0);
        press(R.id.btn_network, R.id.btn_lock);
        ServerRule.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing call first requests CALL_PHONE, and nothing is started while the permission has
        // not been granted.
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void leavingWithCommandsPendingShowsNothingLater() throws Exception {
        // Bluetooth on and the bike not ready: a default unlock waits 10 s for it, then goes to the server
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With Bluetooth LE present and enabled, the default unlock first waits for the bike over
        // Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open();
        main.findViewById(R.id.btn_unlock).performClick();
        // and a network lock that the server refuses is on its way when the user leaves
        server.server.data().withArray("users").get(0).<ArrayNode>withArray("bikes").remove(0);
        press(R.id.btn_network, R.id.btn_lock);
        // The activity is destroyed while both commands are still pending.
        controller.pause().stop().destroy();
        // Retrofit's call factory is the OkHttp client, whose dispatcher shows when the refused
        // request has finished.
        OkHttpClient client = (OkHttpClient) MainApplication.getRetrofit().callFactory();
        ServerRule.waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        // Advancing the main looper by 10 seconds runs out the default unlock's wait, and no
        // dialog may appear on the destroyed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void bikeWithoutPhoneNumberShowsAnAlert() throws Exception {
        // Without a sim number the bike has no number to text or call.
        blueBike().remove("sim");
        open();
        press(R.id.btn_sms, R.id.btn_lock);
        assertEquals(main.getString(R.string.alert_device_phone_number_is_null), message(ShadowDialog.getLatestDialog()));
        // An alert is shown instead, and no SMS app is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sosOnOpensTheSmsApp() throws Exception {
        open();
        main.findViewById(R.id.btn_sos).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sos_on).performClick();
        // The SOS text is started asynchronously, so the test waits until an intent is queued.
        ServerRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertStarted(Intent.ACTION_SENDTO, "smsto:0912345671", "sos sms content");
    }

    @Test
    public void chosenOptionStaysSelectedWhenTheTabOpensAgain() throws Exception {
        open();
        main.findViewById(R.id.btn_call).performClick();
        // A new activity is built after this one finishes, so the choice must be stored somewhere
        // that outlives the instance.
        main.finish();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The call option is still selected, and the default one is not.
        assertTrue(main.findViewById(R.id.btn_call).isSelected());
        assertFalse(main.findViewById(R.id.btn_default).isSelected());
    }
}
