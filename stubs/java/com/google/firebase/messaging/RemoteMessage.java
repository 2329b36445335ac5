package com.google.firebase.messaging;

// SKELETON: compile stand-in, to be replaced by its issue
public class RemoteMessage {
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        public String getBody() {
            return null;
        }

        public String getSound() {
            return null;
        }
    }
}
