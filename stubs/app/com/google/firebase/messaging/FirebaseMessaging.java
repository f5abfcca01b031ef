// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging of
// firebase-messaging 22.0.0 and Google's service behind it), which would register this phone with
// Google's servers over the network. Only the members the app calls: getInstance() needs the started
// FirebaseApp, as the real one does, and getToken() gives this phone's token, made once and kept in
// the app's data as the real one keeps it. enviar() is Google's side for the cloud stand-in: a push to
// this phone's token reaches the app's FirebaseMessagingService as Play services hands it (a c2dm
// RECEIVE intent through the library's ServiceStarter); another token is another phone, not here.
// The build leaves the real class out of the AAR's classes and the manifest leaves out its registrar.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.UUID;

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
        return Tasks.forResult(token(FirebaseApp.getInstance().getApplicationContext()));
    }

    private static synchronized String token(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        if (prefs.getString("token", null) == null) prefs.edit().putString("token", "fcm-" + UUID.randomUUID()).commit();
        return prefs.getString("token", null);
    }

    /** A push (its data) to a phone's token; false when the token isn't this phone's. */
    public static boolean enviar(String token, Map<String, String> dados) {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (!token.equals(token(context))) return false;
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "0:" + UUID.randomUUID());
        for (Map.Entry<String, String> dado : dados.entrySet()) intent.putExtra(dado.getKey(), dado.getValue());
        ServiceStarter.getInstance().startMessagingService(context, intent);
        return true;
    }
}
