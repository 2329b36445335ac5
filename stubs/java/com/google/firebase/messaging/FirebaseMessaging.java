package com.google.firebase.messaging;

// SKELETON: compile stand-in, to be replaced by its issue
public class FirebaseMessaging {
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }
}
