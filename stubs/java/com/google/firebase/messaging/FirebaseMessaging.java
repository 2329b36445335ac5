package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

// Stand-in for Firebase Cloud Messaging (it needs the Google Play services app, which cannot run
// here): makes this app instance's push token on first request and keeps it for the process.
// The answer comes through the real Task API (play-services-tasks).
public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;
    private String mToken;

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public synchronized Task<String> getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return Tasks.forResult(mToken);
    }
}
