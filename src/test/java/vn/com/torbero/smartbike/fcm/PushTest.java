package vn.com.torbero.smartbike.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import vn.com.torbero.smartbike.R;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final List<ShadowMediaPlayer> played = new ArrayList<>();

    /** Delivers a message; checks the one notification it posts and returns the sound played. */
    private int receive(String body, String sound) {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        Robolectric.buildService(SBFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(body, sound));
        shadowOf(Looper.getMainLooper()).idle();
        Context context = RuntimeEnvironment.getApplication();
        List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals(body, all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, played.size());
        return played.get(0).getSourceResId();
    }

    @Test
    public void lockMessageNotifiesWithLockSound() {
        assertEquals(R.raw.lock, receive("Bike 1 locked", "lock.wav"));
        // Util.showNotification names the sounds by these numbers
        assertEquals(2131689492, R.raw.lock);
        assertEquals(2131689493, R.raw.alert);
        assertEquals(2131689494, R.raw.unlock);
    }

    @Test
    public void unknownSoundStillNotifiesWithoutAlert() {
        assertEquals(R.raw.alert, receive("Hello", "horn"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
