package vn.com.torbero.smartbike.util;

import android.content.Context;
import android.media.MediaPlayer;

import vn.com.torbero.smartbike.R;

/**
 * Plays the app's raw sounds. Modes are those of Util.showNotification: 102 lock, 103 unlock,
 * 101 and any other value the default sound.
 */
public class MediaUtil {
    public static void playSound(Context context) {
        playSound(context, 101);
    }

    public static void playSound(Context context, int mode) {
        int sound = mode == 102 ? R.raw.lock : mode == 103 ? R.raw.unlock : R.raw.alert;
        MediaPlayer player = MediaPlayer.create(context, sound);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
