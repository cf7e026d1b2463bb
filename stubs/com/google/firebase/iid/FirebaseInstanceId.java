/** Stand-in for Firebase instance ids: without Play services there is no token. */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Always null here; Firebase returns the token once one exists.
     */
    public String getToken() {
        return null;
    }
}
