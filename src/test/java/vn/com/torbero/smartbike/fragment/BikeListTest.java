/*
 * Robolectric tests of the bike list reached from the Settings tab of MainActivity: adding a bike
 * through the add dialog, deleting one in edit mode, opening a bike's detail and selecting it, and
 * the passkey dialog raised by selecting a bike without a passkey. setUp replaces the static
 * Constants.bikes and stores two bikes through Bike.addAndUpdate, the first with passkey 123456
 * and the second with 0. tearDown empties the list again so the static state does not carry into
 * other tests. The helpers drive the screen the way a user would and idle the main looper after
 * each step, so posted work has run before the assertions.
 */
package vn.com.torbero.smartbike.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.util.PrefUtil;

/** The bike list of the Settings tab, in "later" mode with two bikes stored as a login stores them. */
@RunWith(RobolectricTestRunner.class)
public class BikeListTest {
    /**
     * Set by openBikeList; menu and text read it, so each test must call openBikeList first.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // A fresh list is needed because Constants.bikes is static and would otherwise keep bikes
        // from earlier tests.
        Constants.bikes = new ArrayList<>();
        Bike.addAndUpdate(RuntimeEnvironment.getApplication(), "0001", "Blue bike", "0912345671", 123456);
        // Passkey 0 leaves the red bike without a passkey, which the passkey dialog test relies
        // on.
        Bike.addAndUpdate(RuntimeEnvironment.getApplication(), "0002", "Red bike", "0912345672", 0);
        PrefUtil.putBoolean(PrefUtil.PREF_IS_LATER_MODE, true);
    }

    @After
    public void tearDown() {
        Constants.bikes = new ArrayList<>();
    }

    private ListView openBikeList() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        activity.findViewById(R.id.rl_bike_list).performClick();
        idle();
        // Tests count rows with getChildCount, which counts only laid-out rows; the assertions of
        // two and three rows show that every bike has a row on screen.
        return activity.findViewById(R.id.lv_bikes);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched on the displayed name; a bike added through the dialog without a
            // name is looked up by its id, as the add test does with 0003.
            if (((TextView) row.findViewById(R.id.tv_bike_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        // Fails at once with the name rather than returning null for a later check to trip on.
        throw new AssertionError("no row " + name);
    }

    private void click(ListView list, String name) {
        View row = row(list, name);
        // The row's child index is passed as its position, which matches the adapter position only
        // while the list is not scrolled.
        list.performItemClick(row, list.indexOfChild(row), 0);
        idle();
    }

    private static void submit(Dialog dialog, String id, String passkey) {
        ((EditText) dialog.findViewById(R.id.edt_bike_id)).setText(id);
        ((EditText) dialog.findViewById(R.id.tv_phone_number)).setText("0912345673");
        ((EditText) dialog.findViewById(R.id.tv_passkey)).setText(passkey);
        // The same dialog instance can be submitted again, because it stays open when validation
        // fails.
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private String text(int id) {
        // Expected texts are read from resources, so the assertions follow the app's strings.
        return activity.getString(id);
    }

    @Test
    public void addRefusesBlankFieldsAndAnExistingIdAndAddsANewBike() {
        ListView list = openBikeList();
        // Both stored bikes are listed before anything is added.
        assertEquals(2, list.getChildCount());
        menu(R.id.action_add_device);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Blank id and blank passkey each raise a toast, so both are checked with showedToast
        // rather than only the latest one.
        submit(dialog, "", "");
        assertTrue(ShadowToast.showedToast(text(R.string.toast_bike_id_blank)));
        assertTrue(ShadowToast.showedToast(text(R.string.toast_bike_passkey_blank)));
        // Id 0001 already belongs to the blue bike, so the add is refused and the dialog stays
        // open.
        submit(dialog, "0001", "1111");
        assertEquals(text(R.string.toast_bike_id_existed), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        submit(dialog, "0003", "4321");
        assertFalse(dialog.isShowing());
        assertEquals(3, list.getChildCount());
        row(list, "0003");
        // The stored id carries the SLock. prefix before the typed id, and the passkey is kept as
        // the number 4321.
        assertEquals(4321, Bike.findBike("SLock.0003").getPassKey());
        // Adding the same id again is refused, and the count stays at three.
        assertFalse(Bike.add(activity, "0003", 4321, "0912345673"));
        assertEquals(3, Bike.count());
    }

    @Test
    public void editModeDeletesABikeOnceConfirmed() {
        ListView list = openBikeList();
        menu(R.id.action_edit_device);
        // In edit mode each row's check mark shows the delete icon text.
        assertEquals(text(R.string.icon_delete),
                ((TextView) row(list, "Red bike").findViewById(R.id.iv_bike_checked)).getText().toString());

        click(list, "Red bike");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the bike by its display name.
        assertEquals("Do you want to delete Red bike?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the bike is gone both from storage and from the list.
        assertNull(Bike.findBike("SLock.0002"));
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void detailShowsTheBikeAndSelectMakesItTheSelectedBike() {
        // The red bike is selected first, so the blue bike's detail starts out not selected and
        // the click changes the selection.
        PrefUtil.putString(PrefUtil.PREF_SELECTED_BIKE, "SLock.0002");
        ListView list = openBikeList();
        // The info icon opens the detail; clicking the row itself would select the bike instead.
        row(list, "Blue bike").findViewById(R.id.iv_bike_info).performClick();
        idle();

        assertEquals("Blue bike", ((TextView) activity.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals("0001", ((TextView) activity.findViewById(R.id.tv_device_id)).getText().toString());
        assertEquals("0912345671", ((TextView) activity.findViewById(R.id.tv_device_sim)).getText().toString());
        TextView select = activity.findViewById(R.id.btn_select);
        select.performClick();
        assertEquals("SLock.0001", Bike.getSelectedBike().getId());
        assertEquals(text(R.string.btn_selected), select.getText().toString());
        // Once the bike is selected, the button shows the selected text and is disabled.
        assertFalse(select.isEnabled());
    }

    @Test
    public void selectingABikeWithoutPasskeyRaisesThePasskeyDialog() {
        ListView list = openBikeList();
        click(list, "Red bike");
        assertEquals("SLock.0002", Bike.getSelectedBike().getId());
        // Selecting from the list shows a toast of the bike's name followed by the selected text.
        assertEquals("Red bike" + text(R.string.toast_device_selected), ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The passkey dialog carries an EditText to type the passkey into.
        assertTrue(dialog.findViewById(R.id.passkey) instanceof EditText);

        // closed with the back key, it opens again when the bike is selected again
        dialog.onBackPressed();
        click(list, "Blue bike");
        click(list, "Red bike");
        // A new dialog instance is shown, not the one that was closed with back.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void detailOfABikeRemovedMeanwhileCannotBeSelected() {
        ListView list = openBikeList();
        // The bike is removed from storage after the list was drawn, so its row is still there to
        // tap.
        Bike.remove(RuntimeEnvironment.getApplication(), "SLock.0002");
        row(list, "Red bike").findViewById(R.id.iv_bike_info).performClick();
        idle();
        // The detail of a bike that is no longer stored leaves the select button disabled.
        assertFalse(activity.findViewById(R.id.btn_select).isEnabled());
    }
}
