package vn.com.torbero.smartbike;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import vn.com.torbero.smartbike.server.TrackingServer;
import vn.com.torbero.smartbike.util.PrefUtil;

/**
 * Starts the tracking-server stand-in on a free loopback port with a copy of its data file and
 * points the app's server-URL setting at it.
 */
public class ServerRule extends ExternalResource {
    public TrackingServer server;
    private File data;

    @Override
    protected void before() throws Throwable {
        data = File.createTempFile("data", ".json");
        Files.copy(new File("stubs/server/data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new TrackingServer(data);
        server.start(0);
        PrefUtil.putString(MainApplication.PREF_SERVER_URL, server.url());
    }

    @Override
    protected void after() {
        server.stop();
        data.delete();
    }

    /** Runs the main looper until the condition holds (an answer from the server has arrived). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
