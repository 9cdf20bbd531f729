/*
 * Stand-in for Firebase Crashlytics (not served by the registries here): crash reports are not
 * sent anywhere; it keeps the user id it is given.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private String userId;

    /**
     * Never throws, unlike Firebase, where getInstance fails until the default FirebaseApp is
     * initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }
}
