/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served by the registries
 * here): a plain Service; nothing delivers pushes, a run calls onMessageReceived as the platform would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
