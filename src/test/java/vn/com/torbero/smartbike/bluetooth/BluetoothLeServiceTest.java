package vn.com.torbero.smartbike.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.ServerRule;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.util.PrefUtil;

/**
 * The Bluetooth lock from the main screen. Robolectric's shadows play the lock: a device named after
 * the selected bike's id whose GATT holds the command, config and notify characteristics.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    /**
     * All three characteristics get both the write and the notify property.
     */
    private static final int WRITE_NOTIFY =
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    @Rule
    public ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice lock;
    /**
     * Volatile because the interceptor can assign it on a thread other than the one the test reads
     * it from.
     */
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic command, config, notify;
    private MainActivity main;
    /**
     * A copy-on-write list, because writes may be added on another thread while await polls the
     * size from the test's thread.
     */
    private final List<byte[]> configWrites = new CopyOnWriteArrayList<>();
    /**
     * Holds the shadows of the media players created after lockNotifies installs its listener, in
     * the order they were created.
     */
    private final List<ShadowMediaPlayer> played = new ArrayList<>();

    @Before
    public void lock() {
        // Constants.bikes is static and outlives each test, so it is reset before each one.
        Constants.bikes = new ArrayList<>();
        // Gives the test device BLE support and an enabled adapter before the service checks
        // either of them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        // A fixed address, later compared with the bike's stored address and used in the key under
        // which its last lock state is stored.
        lock = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The service and its characteristics use the UUIDs that BluetoothLeService declares, so
        // the app's lookups find them.
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_BLE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command = new BluetoothGattCharacteristic(BluetoothLeService.UUID_COMMAND, WRITE_NOTIFY, 0);
        // the config keeps every value written to it
        config = new BluetoothGattCharacteristic(BluetoothLeService.UUID_CONFIG, WRITE_NOTIFY, 0) {
            @Override
            public boolean setValue(byte[] value) {
                // Recording every write lets ready() check the pairing packet and the config
                // packet in order, even after later writes replace the value.
                configWrites.add(value);
                return super.setValue(value);
            }
        };
        notify = new BluetoothGattCharacteristic(BluetoothLeService.UUID_NOTIFY, WRITE_NOTIFY, 0);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{command, config, notify}) {
            service.addCharacteristic(c);
        }
        // The notify characteristic carries the descriptor that
        // aLockWithoutTheNotifyDescriptorStillGetsReady removes.
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_NOTIFY_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        // the lock answers a connection: it is connected, offers its service and notifications
        shadowOf(lock).setGattConnectionInterceptor(newGatt -> {
            // Kept so the tests can reach the callback the app registered and the bytes it wrote.
            gatt = newGatt;
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, lock);
            // The connection is reported only after the service and the notification have been set
            // up, so they are already there when the app reacts.
            shadowOf(gatt).notifyConnection(lock.getAddress());
        });
    }

    /** Runs the main looper, its clock moving on, while the service's checks go on in their threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A limit of ten seconds of wall time, the same limit as ServerRule.waitFor.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            // Unlike ServerRule.waitFor, each 20 ms of sleep moves the looper clock on by 100 ms,
            // so delayed work comes due about five times faster than wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Logs in, opens the main screen with location granted and GPS on, and lets the bike get ready. */
    private Bike ready() throws Exception {
        Intent intent = ServerRule.login("demo", "demo123");
        // Location permission and GPS are set after login but before MainActivity is built, so its
        // setup finds both.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Set after login, once Bike.getSelectedBike() can give the logged-in user's bike.
        shadowOf(lock).setName(Bike.getSelectedBike().getId());
        // the system: the service MainActivity starts is created and its binder handed to bindService
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // MainActivity must also have started the service, not only bound to it.
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Waits for both the binding and a registered scan callback, because the scan result can
        // only be delivered to a callback that exists.
        await(() -> main.getBluetoothService() == service && !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Delivers the lock as a scan result with an RSSI of -50 and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(lock, -50, new byte[0]);
        // Reaching the ready state is not enough on its own: the wait also covers the two config
        // writes, which may land later.
        await(() -> Bike.getSelectedBike().getBikeStatus() == Bike.STATE_READY && configWrites.size() >= 2);
        // paired with the stored passkey 123456 (0x0001E240, each byte ^ 0x55), then configured:
        // rssi at 1 m, degrade factor x10, the two distances, auto lock (1 on), alarm
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x55, 0x54, (byte) 0xB7, 0x15, 0}, configWrites.get(0));
        assertArrayEquals(new byte[]{65, 60, 45, 45, 1, (byte) 255}, configWrites.get(1));
        return Bike.getSelectedBike();
    }

    @Test
    public void bikeGetsReadyAndLockWritesTheCommand() throws Exception {
        Bike bike = ready();
        // After the scan, the bike holds the lock's address.
        assertEquals(lock.getAddress(), bike.getAddress());
        // The connect indicator's text colour changes to the connected colour once the connection
        // is shown.
        await(() -> ((TextView) main.findViewById(R.id.iv_connect_state)).getCurrentTextColor()
                == app.getColor(R.color.bluetooth_connected));
        main.findViewById(R.id.btn_lock).performClick();
        // The lock button writes a single byte, the lock value, to the command characteristic.
        assertArrayEquals(new byte[]{(byte) BluetoothLeService.BLE_VALUE_BIKE_STATE_LOCK}, command.getValue());
        // The same bytes must also be the latest written over GATT, not just set on the
        // characteristic.
        assertArrayEquals(command.getValue(), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void aLockWithoutTheNotifyDescriptorStillGetsReady() throws Exception {
        // The descriptor is cleared before ready(), so the notification setup finds none, and the
        // bike must still reach the ready state.
        notify.getDescriptors().clear();
        assertEquals(Bike.STATE_READY, ready().getBikeStatus());
    }

    /** The lock notifies a state; returns the message of the alert it raises (and its sound in played). */
    private String lockNotifies(int value) {
        // The listener is installed before the value arrives, so the player the alert creates
        // lands in played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        notify.setValue(new byte[]{(byte) value});
        // Delivers the change through the callback the app registered, the same way a notification
        // from the lock arrives.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, notify.getValue());
        // Idling runs the posted UI work, so the alert is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void unlockedStateAlertsAndWrongPasskeyAsksForANewOne() throws Exception {
        Bike bike = ready();
        // The alert text is the bike's name followed by the state message.
        assertEquals("Blue bike Your bike is unlocked", lockNotifies(BluetoothLeService.BLE_VALUE_BIKE_STATE_UNLOCK));
        // The last state is stored per lock, under the key prefix followed by the lock's address.
        assertEquals(BluetoothLeService.BLE_VALUE_BIKE_STATE_UNLOCK,
                PrefUtil.getInt(PrefUtil.PREF_LAST_LOCK_STATE + lock.getAddress(), 0));
        assertEquals(1, played.size());
        assertEquals(R.raw.unlock, played.get(0).getSourceResId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first alert is dismissed first, so the next getLatestDialog returns the new alert.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Blue bike Wrong passkey", lockNotifies(BluetoothLeService.BLE_VALUE_OWN_PAIR_RESULT_STATE_WRONG));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the wrong-passkey alert is confirmed, the passkey entry dialog is the latest
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_enter_passkey),
                ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        // An empty passkey is refused with a toast, and the dialog stays open.
        assertEquals(app.getString(R.string.toast_bike_passkey_blank), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.passkey)).setText("246810");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        // The new passkey is read back from the bike found again by its id.
        assertEquals(246810, Bike.findBike(bike.getId()).getPassKey());
    }

    private void lockDisconnects() {
        // Reports the link as dropped, with a success status, through the app's own GATT callback.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void disconnectNotifiesInTheBackgroundAndAlertsOnScreen() throws Exception {
        ready();
        // The bike is put in the unlocked state and its alert dismissed, so each disconnect that
        // follows is reported as locked.
        lockNotifies(BluetoothLeService.BLE_VALUE_BIKE_STATE_UNLOCK);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // in the background the system calls back on a thread of its own
        main.getBluetoothService().setAppInBackground(true);
        // Runs on a pool thread and waits with get(), so the notification exists before it is
        // checked.
        CompletableFuture.runAsync(this::lockDisconnects).get();
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().anyMatch(n -> "Blue bike Your bike is locked"
                        .equals(String.valueOf(shadowOf(n).getContentText()))));
        // In the background, the disconnect posts a notification and shows no dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Sets the stored last alert text to the unlocked message before the disconnect in the
        // foreground.
        PrefUtil.putString(PrefUtil.PREF_LAST_ALERT_CONTENT, app.getString(R.string.alert_ble_state_unlocked));
        main.getBluetoothService().setAppInBackground(false);
        // This time the call is on the test's thread with the app in the foreground, and it must
        // show a dialog.
        lockDisconnects();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Blue bike Your bike is locked",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void settingsWriteDistanceAutoLockAndVibrationToTheConfig() throws Exception {
        ready();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivity.TAG_SETTINGS);
        // Idling lets the Settings tab's views be created before its buttons are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_far).performClick();
        // "Far" moves the two distance bytes from 45 to 90 and leaves the other bytes as ready()
        // configured them.
        assertArrayEquals(new byte[]{65, 60, 90, 90, 1, (byte) 255}, config.getValue());
        main.findViewById(R.id.tg_set_auto).performClick();
        // The auto-lock toggle changes only the fifth byte, from 1 to 2.
        assertArrayEquals(new byte[]{65, 60, 90, 90, 2, (byte) 255}, config.getValue());
        ((ViewGroup) main.findViewById(R.id.hp_vibrate)).getChildAt(2).performClick();
        // hp_vibrate is a HorizontalPicker: tapping its third child selects index 2 and writes a
        // packet of a different form to the config.
        assertArrayEquals(new byte[]{(byte) 0xff, 0x05, 0, 0, 0, 0}, config.getValue());
        // The config value must also be the latest written over GATT.
        assertArrayEquals(config.getValue(), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void unlockAskedForJustBeforeTheServiceIsLostIsSentToTheReadyBike() throws Exception {
        ready();
        main.setReSendUnlockCommand(System.currentTimeMillis()); // as an unlock pressed while not ready does
        // Calls the connection's callback directly, as the system does when the service is lost.
        main.mBleServiceConnection.onServiceDisconnected(new ComponentName(app, BluetoothLeService.class));
        // The pending unlock must still reach the command characteristic of the ready bike.
        assertArrayEquals(new byte[]{(byte) BluetoothLeService.BLE_VALUE_BIKE_STATE_UNLOCK}, command.getValue());
    }
}
