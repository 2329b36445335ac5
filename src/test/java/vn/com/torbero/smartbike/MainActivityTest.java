/*
 * Checks the two routes the launcher can take under Robolectric. With no stored token,
 * MainActivity starts LoginActivity and finishes itself. With a token stored through PrefUtil, it
 * stays open and builds a TabHost with three tabs, opening on the Lock tab. For each tab, the test
 * reads the indicator's title and icon text and checks that the icon is not drawn in the default
 * typeface.
 */
package vn.com.torbero.smartbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.com.torbero.smartbike.activity.LoginActivity;
import vn.com.torbero.smartbike.util.PrefUtil;

/** The start through the launcher: login without a token, the main tabs with one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void noTokenOpensLogin() {
        // No token is stored in this test, so setup() alone must send the user to the login
        // screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tokenShowsLockStatusAndSettingsTabs() {
        // The token is stored before the activity is built, so setup already sees it.
        PrefUtil.putString(PrefUtil.PREF_TOKEN, "token");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        assertEquals(MainActivity.TAG_LOCK, tabHost.getCurrentTabTag());
        // Each row holds a tab tag, the expected title and the expected icon text.
        String[][] tabs = {{MainActivity.TAG_LOCK, "Lock", "\u26B7"},
                {MainActivity.TAG_STATE, "Status", "\u2691"}, {MainActivity.TAG_SETTINGS, "Settings", "\u2699"}};
        for (String[] tab : tabs) {
            View indicator = shadowOf(shadowOf(tabHost).getSpecByTag(tab[0])).getIndicatorAsView();
            TextView icon = indicator.findViewById(R.id.tv_tab_icon);
            assertEquals(tab[1], ((TextView) indicator.findViewById(R.id.tv_tab_title)).getText().toString());
            assertEquals(tab[2], icon.getText().toString());
            // The icon text view must have been given a typeface of its own rather than the
            // default one.
            assertNotEquals(Typeface.DEFAULT, icon.getTypeface());
        }
    }
}
