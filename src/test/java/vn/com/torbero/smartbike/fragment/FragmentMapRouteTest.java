/*
 * Robolectric tests of the route and report features of FragmentMap inside the Status tab, opened
 * after a demo login with the first device checked in the device list. The setup method waits
 * until the status poll has passed twice after the check, so the tests do not race the redraw, and
 * close destroys the activity unless a test already did. addPoint writes positions for device 0001
 * into the test server's data and keeps them in added, in order, so assertRoute can compare the
 * drawn polyline and the marker count against it. Other tests check that leaving the screen ends
 * the recent-route polling timer threads, and that reports are saved as PDF files and opened, or
 * fail with an alert.
 */
package vn.com.torbero.smartbike.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.ServerRule;
import vn.com.torbero.smartbike.task.ObseverGetDeviceStatus;

/** Route and report of the one device checked on the Status tab, opened from the launcher by a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class FragmentMapRouteTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    /**
     * The Robolectric application, used for strings, permissions and its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    /**
     * The map fragment of the Status tab, found once the check has settled.
     */
    private FragmentMap map;
    /** Points of the first bike added today within the last half hour, oldest first. */
    private final List<LatLng> added = new ArrayList<>();

    @Before
    public void checkFirstBike() throws Exception {
        // Logs in as demo and lands on the main screen.
        main = Robolectric.buildActivity(MainActivity.class, ServerRule.login("demo", "demo123")).setup();
        FragmentStatus status = serverRule.openStatusTab(main.get());
        ListView list = status.getChildFragmentManager().findFragmentById(R.id.section_list_devices).getView().findViewById(R.id.lv_bike);
        // Two devices in the list show that the status data has arrived.
        ServerRule.waitFor(() -> list.getCount() == 2);
        // the tab redraws the devices once more at the first poll after a check: the tests go on after it
        AtomicInteger polls = new AtomicInteger();
        // Counts each notification of the status poll while the check settles.
        Observer counter = (o, arg) -> polls.incrementAndGet();
        ObseverGetDeviceStatus.getInstance().addObserver(counter);
        shadowOf(list).performItemClick(0);
        ServerRule.waitFor(() -> polls.get() >= 2);
        // The counter is removed so it does not stay attached to the shared observable after this
        // setup.
        ObseverGetDeviceStatus.getInstance().deleteObserver(counter);
        map = (FragmentMap) status.getChildFragmentManager().findFragmentById(R.id.section_map);
    }

    @After
    public void close() {
        // Tests that already destroyed the activity are skipped, so teardown is not repeated on
        // them.
        if (!main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
    }

    /** Adds a point of the first bike to the server at this time (epoch seconds) with this status. */
    private void addPoint(long time, int status) throws Exception {
        // Each point gets a distinct latitude from the count so far, so markers can be found by
        // position: 21.030, 21.031, 21.032, 21.033. The scheme stays distinct only up to ten
        // points, since an eleventh would parse "21.0310" as 21.031 again.
        LatLng point = new LatLng(Double.parseDouble("21.03" + added.size()), 105.85);
        serverRule.server.data().withArray("positions").addObject().put("deviceId", "0001").put("latitude", point.latitude)
                .put("longitude", point.longitude).put("unixtime", time).put("velocity", status == 4 ? 70 : 0).put("status", status);
        // Saved so the server returns the new point.
        serverRule.server.save();
        added.add(point);
    }

    /** Adds three points of today, the second over speed, within the last half hour. */
    private void addTodaysPoints() throws Exception {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long now = System.currentTimeMillis() / 1000;
        // Points start within the last half hour but never before midnight, so all three fall on
        // today; for example, at 00:10 from is midnight plus one second.
        long from = Math.max(midnight.getTimeInMillis() / 1000 + 1, now - 1800);
        for (int i = 1; i <= 3; i++) {
            // The points sit at a quarter, a half and three quarters of the range; with from = now
            // - 1800 that is now - 1350, now - 900 and now - 450, and the second one is over
            // speed.
            addPoint(from + (now - from) * i / 4, i == 2 ? 4 : 1);
        }
    }

    private Dialog tap(int id) {
        map.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the dialog the tap opened, such as the route options or the report popup.
        return ShadowDialog.getLatestDialog();
    }

    private void tapOption(int id) {
        // The options live in the popup that tv_route opens, so one is tapped there.
        tap(R.id.tv_route).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRoute(int polylines) throws Exception {
        GoogleMap googleMap = map.getMap();
        // Drawing is asynchronous, and the wait also requires one marker per added point.
        ServerRule.waitFor(() -> googleMap.getPolylines().size() == polylines && googleMap.getMarkers().size() == added.size());
        // The newest polyline must join every added point, oldest first.
        assertEquals(added, googleMap.getPolylines().get(polylines - 1).getPoints());
    }

    /** The drawable the icon of the route marker at this point was made from (-1: a drawn dot). */
    private int iconAt(LatLng point) {
        for (Marker marker : map.getMap().getMarkers()) {
            if (marker.getPosition().equals(point)) {
                // Shadow bitmaps record the resource they were decoded from.
                return shadowOf(marker.getIcon().getBitmap()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no marker at " + point);
    }

    @Test
    public void oneDayDrawsTodaysPointsWithAMarkerEach() throws Exception {
        addTodaysPoints();
        tapOption(R.id.tv_option_one_day);
        assertRoute(1);
        // The first point takes the start icon, the last the end icon, and the over speed point
        // between them a drawn dot.
        assertEquals(R.drawable.ic_route_start, iconAt(added.get(0)));
        assertEquals(-1, iconAt(added.get(1)));
        assertEquals(R.drawable.ic_route_end, iconAt(added.get(2)));
    }

    @Test
    public void recentDrawsRecentPointsAndPollsForNewOnes() throws Exception {
        addTodaysPoints();
        tapOption(R.id.tv_option_recent);
        assertRoute(1);
        // A point one second in the future is added after the first drawing; polling then draws a
        // second polyline through all four points.
        addPoint(System.currentTimeMillis() / 1000 + 1, 3);
        assertRoute(2);
    }

    @Test
    public void customRangeWithoutPointsSaysSo() throws Exception {
        // No points were added, so the custom range finds nothing.
        tapOption(R.id.tv_option_custom);
        Dialog custom = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_time_custom), ((TextView) custom.findViewById(R.id.tv_title)).getText().toString());
        custom.findViewById(R.id.btn_view).performClick();
        // The toast comes after the server answers, so the test waits for it.
        ServerRule.waitFor(() -> app.getString(R.string.toast_have_no_point).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer- followed by a number by default, which is
            // how the polling threads are picked out.
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void leavingStopsTheRecentRoutesPollingAndDropsTheReportOnItsWay() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addTodaysPoints();
        Set<Thread> before = timerThreads();
        tapOption(R.id.tv_option_recent);
        assertRoute(1);
        Set<Thread> polling = timerThreads();
        // Keeps only threads started by the recent option, leaving out those already running
        // before it.
        polling.removeAll(before);
        assertFalse(polling.isEmpty());
        // The report is requested, and the activity is destroyed before its answer arrives.
        tap(R.id.tv_report).findViewById(R.id.btn_view).performClick();
        main.pause().stop().destroy();
        // The report's answer arrives during these three seconds, while the screen is already
        // gone.
        long end = System.currentTimeMillis() + 3000; // the report's answer comes meanwhile
        ServerRule.waitFor(() -> System.currentTimeMillis() > end);
        // Each polling thread must end once the screen is destroyed.
        ServerRule.waitFor(() -> polling.stream().noneMatch(Thread::isAlive));
    }

    /** Picks the entry of the report popup's spinner. */
    private static void pick(Dialog report, int spinner, int position) {
        report.findViewById(spinner).performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // The spinner opens as a dialog list, and an item is picked by its position.
        shadowOf(choices.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportOfChosenTypeAndOrderIsSavedAndOpened() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addTodaysPoints();
        // A fourth point, over speed, at the current time gives two over speed points: 21.031 and
        // 21.033.
        addPoint(System.currentTimeMillis() / 1000, 4);
        Dialog report = tap(R.id.tv_report);
        assertEquals(app.getString(R.string.title_report), ((TextView) report.findViewById(R.id.tv_title)).getText().toString());
        // Type index 2 and sort index 1 give an excess report with the newest first, as the
        // expected file name and line order show.
        pick(report, R.id.sp_report_type_value, 2);
        pick(report, R.id.sp_report_sort_value, 1);
        // Drains the activities started at startup, so the PDF viewer intent is the next one.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // the permission requests of the start
        }
        report.findViewById(R.id.btn_view).performClick();
        ServerRule.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);

        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The report is written under SmartBike in external storage and must be the only file
        // there.
        File[] files = new File(Environment.getExternalStorageDirectory(), "SmartBike").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_EXCESS"));
        String[] lines = new PDFTextStripper().getText(Loader.loadPDF(Files.readAllBytes(files[0].toPath()))).split("\n");
        // A title line and one line per over speed point; points with other statuses are left out.
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("Report excess of 0001"));
        assertTrue(lines[1].contains("21.033, 105.85   70 km/h   Over speed"));
        assertTrue(lines[2].contains("21.031, 105.85   70 km/h   Over speed"));
    }

    @Test
    public void reportRefusedByTheServerShowsRequestError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dialog report = tap(R.id.tv_report);
        report.findViewById(R.id.tv_date_from_value).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A start date in the next year gives a range that the server refuses.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        report.findViewById(R.id.btn_view).performClick();
        // Waits for an AlertDialog with a message, skipping past the date picker and the report
        // popup.
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.alert_request_error), message.getText().toString());
    }
}
