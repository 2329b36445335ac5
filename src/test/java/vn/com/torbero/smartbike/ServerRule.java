package vn.com.torbero.smartbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import vn.com.torbero.smartbike.activity.LoginActivity;
import vn.com.torbero.smartbike.fragment.FragmentStatus;
import vn.com.torbero.smartbike.server.TrackingServer;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.UpdateDevicesService;

/**
 * Starts the tracking-server stand-in on a free loopback port with a copy of its data file and
 * points the app's server-URL setting at it.
 */
public class ServerRule extends ExternalResource {
    public TrackingServer server;
    private File data;
    private UpdateDevicesService statusService;

    @Override
    protected void before() throws Throwable {
        data = File.createTempFile("data", ".json");
        Files.copy(new File("stubs/server/data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new TrackingServer(data);
        server.start(0);
        PrefUtil.putString(MainApplication.PREF_SERVER_URL, server.url());
        // Robolectric's networks have no type name, which NetworkUtil reads: name them as a phone does
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    @Override
    protected void after() {
        if (statusService != null) {
            statusService.onDestroy();
        }
        server.stop();
        data.delete();
    }

    /**
     * Runs the main looper until the condition holds (an answer from the server has arrived); its
     * clock runs with the waiting time, so animations (the map's markers) run on as on a device.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Opens the launcher with no token and then the LoginActivity it sends the user to. */
    public static LoginActivity openLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Types user name and password on the login screen and taps Login. */
    public static void typeAndLogin(LoginActivity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.edt_account)).setText(userName);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Logs in from the launcher as a user does and returns the intent the login screen then starts:
     * Robolectric.buildActivity(MainActivity.class, login("demo", "demo123")).setup().get()
     */
    public static Intent login(String userName, String password) throws InterruptedException {
        LoginActivity login = openLogin();
        typeAndLogin(login, userName, password);
        waitFor(login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the Status tab; the bound polling service is created as the system would on bind. */
    public FragmentStatus openStatusTab(MainActivity main) {
        Application app = RuntimeEnvironment.getApplication();
        statusService = Robolectric.setupService(UpdateDevicesService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateDevicesService.class), statusService.onBind(null));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivity.TAG_STATE);
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentStatus) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_STATE);
    }
}
