// Stand-in for Firebase Cloud Messaging's token source (com.google.firebase.messaging.FirebaseMessaging
// of firebase-messaging 22.0.0), which would register this phone with Google's servers over the
// network. Only the members the app calls: getInstance() needs the started FirebaseApp, as the real
// one does, and getToken() fails as the real one fails when Google's service can't be reached. The
// build leaves the real class out of the AAR's classes and the manifest leaves out its registrar.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
