/*
 * Stand-in for the old Firebase instance-id API (com.google.firebase:firebase-iid), which the
 * served firebase-messaging no longer holds; not the real library. There is no push service on
 * this machine: no token exists and onTokenRefresh is never called.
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
