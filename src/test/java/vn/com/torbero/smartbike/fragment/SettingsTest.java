/*
 * Checks the Settings tab's account, distance, vibration and switch controls, reading the results
 * from PrefUtil preferences and from the services Robolectric records as started or stopped. setUp
 * turns on Bluetooth LE support and the adapter and makes BluetoothLeService unbindable, so
 * opening Settings starts the service but binding to it fails. Constants.bikes is static and a
 * test adds a bike to it, so it is reset before and after each test. openSettings builds
 * MainActivity either in later mode or logged in, and it must run before click or any lookup
 * through activity.
 */
package vn.com.torbero.smartbike.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.ServerRule;
import vn.com.torbero.smartbike.activity.LoginActivity;
import vn.com.torbero.smartbike.bluetooth.BluetoothLeService;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.util.Api;
import vn.com.torbero.smartbike.util.PrefUtil;

/** The Settings tab on a phone with Bluetooth LE turned on; the lock's service is started but not bound here. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        Constants.bikes = new ArrayList<>();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
    }

    @After
    public void tearDown() {
        Constants.bikes = new ArrayList<>();
    }

    /** Opens the Settings tab in "later" mode, or logged in when given the intent the login screen starts. */
    private void openSettings(Intent loggedIn) {
        // Later mode is stored when no login intent is given. The Settings tab's index differs by
        // mode: 1 in later mode, 2 when logged in.
        PrefUtil.putBoolean(PrefUtil.PREF_IS_LATER_MODE, loggedIn == null);
        activity = Robolectric.buildActivity(MainActivity.class, loggedIn).setup().get();
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        tabHost.setCurrentTab(loggedIn == null ? 1 : 2);
        // Runs work posted by the tab change. The Bluetooth section shows only because setUp
        // enabled LE and the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bluetooth_feature).getVisibility());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void logoutIsConfirmedThenTheServerForgetsTheTokenAndLoginOpensWithTheUserCleared() throws Exception {
        // A push id is stored first, so the test can see logout clear it.
        PrefUtil.putString(PrefUtil.PREF_PUSH_ID, "push-1");
        openSettings(ServerRule.login("demo", "demo123"));
        // Keeps the token the login stored, to ask the server about it after logout.
        String token = PrefUtil.getString(PrefUtil.PREF_TOKEN, null);
        TextView account = activity.findViewById(R.id.btn_account);
        assertEquals(activity.getString(R.string.btn_logout), account.getText().toString());
        account.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_logout),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts the logout, and the wait ends once the activity is finishing.
        ServerRule.waitFor(activity::isFinishing);

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(PrefUtil.getString(PrefUtil.PREF_USERNAME, null));
        assertNull(PrefUtil.getString(PrefUtil.PREF_TOKEN, null));
        assertNull(PrefUtil.getString(PrefUtil.PREF_PUSH_ID, null));
        // The old token is now refused with 401.
        assertEquals(401, MainApplication.getRetrofit().create(Api.class).logout(token).execute().code());
    }

    @Test
    public void nearAndFarStoreTheirDistanceAndSelectTheirButton() {
        openSettings(null);
        click(R.id.btn_far);
        // Far stores 102 and near stores 101; only the tapped button is selected.
        assertEquals(102, PrefUtil.getInt(PrefUtil.PREF_DISTANCE_SETTING, 0));
        assertTrue(activity.findViewById(R.id.btn_far).isSelected());
        assertFalse(activity.findViewById(R.id.btn_near).isSelected());
        click(R.id.btn_near);
        assertEquals(101, PrefUtil.getInt(PrefUtil.PREF_DISTANCE_SETTING, 0));
        assertTrue(activity.findViewById(R.id.btn_near).isSelected());
        assertFalse(activity.findViewById(R.id.btn_far).isSelected());
    }

    @Test
    public void pickingAVibrationLevelStoresItsValueOnlyWhenABikeIsSelected() {
        openSettings(null);
        ViewGroup picker = activity.findViewById(R.id.hp_vibrate);
        picker.getChildAt(2).performClick();
        // With no bike selected, the tap stores nothing and the preference keeps its default of
        // -1.
        assertEquals(-1, PrefUtil.getInt(PrefUtil.PREF_VIBRATE_VALUE, -1));

        // With a bike added, the same third child stores 0x05 and takes the selection from child
        // 0.
        Bike.addAndUpdate(app, "0001", "Blue bike", "0912345671", 123456);
        picker.getChildAt(2).performClick();
        assertEquals(0x05, PrefUtil.getInt(PrefUtil.PREF_VIBRATE_VALUE, -1));
        assertTrue(picker.getChildAt(2).isSelected());
        assertFalse(picker.getChildAt(0).isSelected());
    }

    @Test
    public void eachSwitchStoresItsPreference() {
        openSettings(null);
        // The service was started when Settings opened. Reading it here consumes that record, so
        // the later check sees only the restart.
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(R.id.tg_set_notify);
        assertFalse(PrefUtil.getBoolean(PrefUtil.PREF_NOTIFY_STATE, true));
        click(R.id.tg_set_auto);
        // Auto lock is stored as an int, 2 after the tap.
        assertEquals(2, PrefUtil.getInt(PrefUtil.PREF_AUTO_LOCK_ENABLE, 1));
        click(R.id.tg_set_connect);
        // Turning connection holding off stops the service; turning it on again starts it anew.
        assertFalse(PrefUtil.getBoolean(PrefUtil.PREF_CONNECTION_HOLDING, true));
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        click(R.id.tg_set_connect);
        assertTrue(PrefUtil.getBoolean(PrefUtil.PREF_CONNECTION_HOLDING, false));
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
