/*
 * Checks the Status tab's device list and map against ServerRule's test server, and also the
 * static stores behind polling: ObservableUpdateDevicesStatus, into which status replies are
 * merged, and GetDevicesStatusTask, the timer task that takes road-map points from them. Each test
 * starts logged in as the demo user through logIn. close destroys the activity and empties both
 * stores, since they are static and would otherwise carry devices into the next test. Three tests
 * work on the stores directly, without the UI.
 */
package vn.com.torbero.smartbike.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.ServerRule;
import vn.com.torbero.smartbike.model.Device;
import vn.com.torbero.smartbike.model.RoadMap;
import vn.com.torbero.smartbike.task.GetDevicesStatusTask;
import vn.com.torbero.smartbike.task.ObservableUpdateDevicesStatus;

/** The Status tab, opened from the launcher by a logged-in user, lists and maps the polled devices. */
@RunWith(RobolectricTestRunner.class)
public class FragmentStatusTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @Before
    public void logIn() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, ServerRule.login("demo", "demo123")).setup();
    }

    @After
    public void close() {
        main.pause().stop().destroy();
        ObservableUpdateDevicesStatus.getInstance().clearDevices();
        GetDevicesStatusTask.clearDevices();
    }

    /**
     * Builds a polled device with only an id and its road-map points; null points are allowed.
     */
    private static Device device(String id, ArrayList<RoadMap> roadMaps) {
        Device device = new Device();
        device.setId(id);
        device.setRoadMaps(roadMaps);
        return device;
    }

    /**
     * Inflates a fresh row view, with no convertView, and reads its device name.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_device_name))
                .getText().toString();
    }

    /**
     * Uses exact double comparison, since positions are matched against the same values written
     * into the test data.
     */
    private static boolean hasMarkerAt(FragmentMap map, double lat, double lng) {
        for (Marker marker : map.getMap().getMarkers()) {
            if (marker.getPosition().latitude == lat && marker.getPosition().longitude == lng) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pollListsDevicesAndCheckedOnesGoToTheMap() throws Exception {
        // an older position of the first bike: the first status shows only its newest one
        serverRule.server.data().withArray("positions").addObject().put("deviceId", "0001")
                .put("latitude", 21.0).put("longitude", 105.8).put("unixtime", 1789990000)
                .put("velocity", 0).put("status", 1);
        // The older point is added to the data before the tab opens, so it is there from the first
        // poll.
        FragmentStatus status = serverRule.openStatusTab(main.get());
        FragmentDevices devices = (FragmentDevices) status.getChildFragmentManager()
                .findFragmentById(R.id.section_list_devices);
        ListView list = devices.getView().findViewById(R.id.lv_bike);
        // Rows are asserted by position: Blue bike, then Red bike.
        ServerRule.waitFor(() -> list.getCount() == 2);
        assertEquals("Blue bike", name(list, 0));
        assertEquals("Red bike", name(list, 1));

        FragmentMap map = (FragmentMap) status.getChildFragmentManager().findFragmentById(R.id.section_map);
        // rows are tapped as a user does: the second once the map is centred on the first bike
        AtomicBoolean older = new AtomicBoolean();
        shadowOf(list).performItemClick(0);
        ServerRule.waitFor(() -> {
            older.compareAndSet(false, hasMarkerAt(map, 21.0, 105.8));
            // Zoom 17 means the map has centred on the single checked bike.
            return hasMarkerAt(map, 21.0285, 105.8542) && map.getMap().getCameraPosition().zoom == 17;
        });
        shadowOf(list).performItemClick(1);
        // Checked ids are read right after the second tap, before any wait.
        assertArrayEquals(new String[] {"0001", "0002"}, devices.getAdapter().getCheckedIds());
        ServerRule.waitFor(() -> {
            older.compareAndSet(false, hasMarkerAt(map, 21.0, 105.8));
            return hasMarkerAt(map, 21.0285, 105.8542) && hasMarkerAt(map, 10.7769, 106.7009);
        });
        // The first bike was only ever shown at its newest point.
        assertFalse(older.get());
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.tv_report).getVisibility());
        assertEquals(View.INVISIBLE, map.getView().findViewById(R.id.tv_route).getVisibility());
        // With two bikes checked, the report button shows and the route button is hidden. A second
        // tap on row 1 unchecks it and the route button shows again.
        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.tv_route).getVisibility());

        serverRule.server.data().withArray("positions").addObject().put("deviceId", "0001")
                .put("latitude", 21.0368).put("longitude", 105.8342).put("unixtime", 1790000600)
                .put("velocity", 15).put("status", 3);
        // A newer, moving position of the first bike is saved, and the wait holds until its marker
        // has left the old spot for the new one.
        serverRule.server.save();
        ServerRule.waitFor(() -> hasMarkerAt(map, 21.0368, 105.8342) && !hasMarkerAt(map, 21.0285, 105.8542));
        // The poll keeps the user's checks: only the first bike is still checked.
        assertEquals(1, devices.getAdapter().getCheckedIds().length);
    }

    @Test
    public void polledDevicesWithoutPointsAreKept() {
        ObservableUpdateDevicesStatus polled = ObservableUpdateDevicesStatus.getInstance();
        // Two updates sharing 0002 give three devices: the second update adds to the first without
        // duplicating the shared id, and null points don't drop a device.
        polled.updateDevices(new ArrayList<>(Arrays.asList(device("0001", null), device("0002", null))));
        polled.updateDevices(new ArrayList<>(Arrays.asList(device("0002", null), device("0003", null))));
        assertEquals(3, polled.getDevices().size());
    }

    @Test
    public void aStatusReplyIsMergedAfterTheTimerHasTakenItsPoints() throws Exception {
        CountDownLatch taking = new CountDownLatch(1), merged = new CountDownLatch(1);
        // taking a point waits (a second at most) for the status reply to be merged
        ArrayList<RoadMap> points = new ArrayList<RoadMap>() {
            @Override
            public RoadMap remove(int index) {
                // Signals that the timer is taking a point, then holds it until the test has
                // merged a reply, for at most one second.
                taking.countDown();
                try {
                    merged.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.remove(index);
            }
        };
        points.addAll(Arrays.asList(new RoadMap(), new RoadMap()));
        ObservableUpdateDevicesStatus.getInstance().updateDevices(new ArrayList<>(Arrays.asList(device("0001", points))));
        // Runs the timer task once on another thread, so the test thread can merge while the task
        // is inside remove.
        CompletableFuture<Void> timer = CompletableFuture.runAsync(new GetDevicesStatusTask());
        taking.await();
        // Merges a reply for another device while the timer holds its point.
        ObservableUpdateDevicesStatus.getInstance().updateDevices(
                new ArrayList<>(Arrays.asList(device("0002", new ArrayList<>(Arrays.asList(new RoadMap()))))));
        merged.countDown();
        // Waits for the task to end and rethrows, wrapped, anything it threw.
        timer.get();
        // The task took one of the two points, and the merge kept the first device and added 0002.
        assertEquals(1, points.size());
        assertEquals(2, ObservableUpdateDevicesStatus.getInstance().getDevices().size());
    }

    @Test
    public void withoutNetworkTheListSaysSo() {
        // Marks every network Robolectric reports as disconnected before the tab opens.
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        serverRule.openStatusTab(main.get());
        assertEquals(app.getString(R.string.toast_no_network_connection), ShadowToast.getTextOfLatestToast());
    }
}
