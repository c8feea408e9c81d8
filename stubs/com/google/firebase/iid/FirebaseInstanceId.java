/*
 * Stand-in for the old Firebase instance-id API (com.google.firebase:firebase-iid), which the
 * served firebase-messaging no longer holds; not the real library. There is no push service on
 * this machine: no token exists and onTokenRefresh is never called.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Null: no token has been issued.
     */
    public String getToken() {
        return null;
    }
}
