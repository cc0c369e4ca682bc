// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging),
// which no registry reachable here serves. It holds just the members this app calls: a plain Service whose
// onMessageReceived hook a push payload is handed to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing calls onMessageReceived here, unlike Firebase.
 */
public class FirebaseMessagingService extends Service {

    /** Called with each push message; subclasses act on its data. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
