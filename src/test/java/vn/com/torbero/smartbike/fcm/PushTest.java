/*
 * Robolectric tests of push handling. One test checks that opening the login screen stores a push
 * token and the app version in preferences, and that logging in sends that token to the test
 * server held by ServerRule. The others feed a RemoteMessage to SBFirebaseMessagingService while
 * MainActivity is open. receive() does the shared setup and checks, recording each
 * ShadowMediaPlayer created so the sound actually played can be compared with a raw resource.
 * alert() reads the dialog left on screen.
 */
package vn.com.torbero.smartbike.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.ServerRule;
import vn.com.torbero.smartbike.activity.LoginActivity;
import vn.com.torbero.smartbike.util.PrefUtil;

/** Push registration from the login screen and push messages (with MainActivity open). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Filled by the create listener that receive() installs, so receive() can require that exactly
     * one player was made.
     */
    private final List<ShadowMediaPlayer> played = new ArrayList<>();

    /**
     * Delivers a message; checks the one notification it posts and returns the sound played (on
     * API 26+ the channel, not the notification, holds a sound: MediaUtil plays the message's).
     */
    private int receive(String body, String sound) {
        // Set before the activity is built, so setup already sees later mode.
        PrefUtil.putBoolean(PrefUtil.PREF_IS_LATER_MODE, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The listener is installed after the activity is set up, so players created during setup
        // are not counted; only the one the message starts lands in played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        Robolectric.buildService(SBFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(body, sound));
        // Runs any work queued on the main thread before the notification, the player and the
        // dialog are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Context context = RuntimeEnvironment.getApplication();
        List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals(body, all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, played.size());
        // The source resource id tells which raw sound was chosen for the message.
        return played.get(0).getSourceResId();
    }

    /** The message of the dialog on screen, or null. */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as no alert.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loginScreenStoresPushTokenAndLoginSendsIt() throws Exception {
        LoginActivity login = ServerRule.openLogin();
        shadowOf(Looper.getMainLooper()).idle();
        // The empty default lets the next assertion tell a missing token from a stored one.
        String token = PrefUtil.getString(PrefUtil.PREF_PUSH_ID, "");
        assertFalse(token.isEmpty());
        assertEquals(1, PrefUtil.getInt(PrefUtil.PREF_APP_VERSION, 0));

        ServerRule.typeAndLogin(login, "demo", "demo123");
        ServerRule.waitFor(login::isFinishing);
        // The first user's pushId, read back from the test server's JSON data, must equal the
        // token stored before login.
        assertEquals(token, server.server.data().path("users").path(0).path("pushId").asText());
    }

    @Test
    public void lockMessageNotifiesWithLockSoundAndAlertsMainScreen() {
        // A lock.wav sound maps to R.raw.lock, and the main screen also shows the message body as
        // an alert.
        assertEquals(R.raw.lock, receive("Bike 1 locked", "lock.wav"));
        assertEquals("Bike 1 locked", alert());
        // Util.showNotification names the sounds by these numbers
        assertEquals(2131689492, R.raw.lock);
        assertEquals(2131689493, R.raw.alert);
        assertEquals(2131689494, R.raw.unlock);
    }

    @Test
    public void unknownSoundStillNotifiesWithoutAlert() {
        // An unrecognised sound name falls back to R.raw.alert and no dialog is shown, yet
        // receive() still requires one notification with the body.
        assertEquals(R.raw.alert, receive("Hello", "horn"));
        assertNull(alert());
    }
}
