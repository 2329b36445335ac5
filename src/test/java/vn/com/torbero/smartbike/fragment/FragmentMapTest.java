package vn.com.torbero.smartbike.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.ServerRule;

/** The Status tab's map: checked devices become markers, clusters and status popups. */
@RunWith(RobolectricTestRunner.class)
public class FragmentMapTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private FragmentStatus status;
    private ListView list;
    private GoogleMap map;
    private View mapView;

    @After
    public void close() {
        main.pause().stop().destroy();
    }

    /** Logs in from the launcher and opens the Status tab; returns its map fragment. */
    private FragmentMap openMap() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, ServerRule.login("demo", "demo123")).setup();
        status = serverRule.openStatusTab(main.get());
        return (FragmentMap) status.getChildFragmentManager().findFragmentById(R.id.section_map);
    }

    /**
     * Opens the Status tab's map as openMap does and checks the listed devices at these rows
     * one after the other, as a user does: each tap waits until the map shows the checked bikes, a
     * marker each and a single one centred at street zoom.
     */
    private void checkDevices(int... rows) throws Exception {
        FragmentMap fragmentMap = openMap();
        list = status.getView().findViewById(R.id.lv_bike);
        mapView = fragmentMap.getChildFragmentManager().findFragmentById(R.id.frg_mapview).getView();
        // Both bikes of the demo user must be listed before rows can be tapped by position.
        ServerRule.waitFor(() -> list.getCount() == 2);
        map = fragmentMap.getMap();
        for (int i = 0; i < rows.length; i++) {
            shadowOf(list).performItemClick(rows[i]);
            // The count of rows tapped so far, copied into a variable the lambda can capture.
            int checked = i + 1;
            // After the first tap, one marker at zoom 17 is expected; later taps check only the
            // marker count.
            ServerRule.waitFor(() -> map.getMarkers().size() == checked
                    && (checked > 1 || map.getCameraPosition().zoom == 17));
        }
    }

    /** A finger tap on the map. */
    private void tap(Point p) {
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Runs work the tap posted to the main looper, such as camera-idle callbacks, before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapMarker(Marker marker) {
        tap(map.getProjection().toScreenLocation(marker.getPosition()));
    }

    @Test
    public void checkedDevicesGetAMarkerEachAndAMapTapHidesTheList() throws Exception {
        checkDevices(0, 1);
        Set<LatLng> positions = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            positions.add(marker.getPosition());
        }
        // Rows 0 and 1 sit at these two positions in the test data; sets are compared because
        // marker order is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(new LatLng(21.0285, 105.8542), new LatLng(10.7769, 106.7009))),
                positions);

        View devices = status.getView().findViewById(R.id.section_list_devices);
        // A tap near the corner misses both markers and reaches the map-click listener, which
        // hides the device list; Home brings it back.
        tap(new Point(5, 5));
        assertEquals(View.GONE, devices.getVisibility());
        shadowOf(main.get()).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, devices.getVisibility());
    }

    @Test
    public void theOnlyBikeOfAUserIsOnTheMapUnchecked() throws Exception {
        // Leaves the demo user with a single bike before the tab opens.
        serverRule.server.data().withArray("users").get(0).<ArrayNode>withArray("bikes").remove(1);
        map = openMap().getMap();
        // No row is tapped: the only bike must appear without being checked.
        ServerRule.waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(new LatLng(21.0285, 105.8542), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void aRouteAskedForBeforeAnyDeviceIsShownLoadsNothing() throws Exception {
        // Clears the static current device, so that no device has been shown when the route is
        // requested.
        ReflectionHelpers.setStaticField(FragmentMap.class, "mCurrentDevice", null); // as at a fresh start
        FragmentMap fragmentMap = openMap();
        fragmentMap.getView().findViewById(R.id.tv_route).performClick();
        // Picks the one-day option in the route dialog; idling then runs posted work, so a line
        // drawn late would still be counted.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_one_day).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fragmentMap.getMap().getPolylines().size());
    }

    @Test
    public void tappingADeviceShowsItsStatusWithTheAddressOfTheNearestPlace() throws Exception {
        checkDevices(1);
        // Row 1 is Red bike, and tapping its marker opens its popup. The name is asserted at once,
        // while the address is waited for.
        tapMarker(map.getMarkers().get(0));
        assertEquals("Red bike", ((TextView) mapView.findViewById(R.id.txt_device_number)).getText().toString());
        ServerRule.waitFor(() -> ((TextView) mapView.findViewById(R.id.tv_popup_address)).getText().toString()
                .equals("Address: Ben Thanh, Ho Chi Minh City"));
    }

    @Test
    public void closeDevicesAtALowZoomMakeOneClusterWhosePopupListsBoth() throws Exception {
        ((ObjectNode) serverRule.server.data().withArray("positions").get(1)).put("latitude", 21.03).put("longitude", 105.86);
        // The second bike was moved next to the first just above, so at zoom 8 both fall into one
        // cluster marker.
        checkDevices(0, 1);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(21.03, 105.86), 8));
        // Waits for reclustering after the camera move.
        ServerRule.waitFor(() -> map.getMarkers().size() == 1);
        tapMarker(map.getMarkers().get(0));
        // Tapping the cluster opens a popup window, not the map's info window. Its list is read
        // through the adapter with fresh row views.
        ListView devices = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_cluster_devices);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < devices.getCount(); i++) {
            names.add(((TextView) devices.getAdapter().getView(i, null, devices)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Blue bike", "Red bike")), names);
    }
}
