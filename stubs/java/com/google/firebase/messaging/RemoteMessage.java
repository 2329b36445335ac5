package com.google.firebase.messaging;

// Stand-in for a Firebase push message (the Google Play services app that delivers it cannot run
// here): a notification with a body and a sound name.
public class RemoteMessage {
    private final Notification mNotification;

    public RemoteMessage(String body, String sound) {
        mNotification = new Notification(body, sound);
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;
        private final String mSound;

        Notification(String body, String sound) {
            mBody = body;
            mSound = sound;
        }

        public String getBody() {
            return mBody;
        }

        public String getSound() {
            return mSound;
        }
    }
}
