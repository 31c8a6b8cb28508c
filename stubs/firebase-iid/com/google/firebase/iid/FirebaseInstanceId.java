/*
 * Stand-in for firebase-iid's FirebaseInstanceId (the real one needs Google Play services and always
 * answers null here). It issues the messaging token for this install: made once, kept in the app's
 * shared preferences, and the same on every later call.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.firebase.iid.token", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            // This stub makes the token locally from a random UUID; the real getToken obtains it
            // from Firebase's servers.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
