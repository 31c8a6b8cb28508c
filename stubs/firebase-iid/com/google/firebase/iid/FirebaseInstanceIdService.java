/*
 * Stand-in for firebase-iid's FirebaseInstanceIdService: a Service whose onTokenRefresh() the host
 * calls when the messaging token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
