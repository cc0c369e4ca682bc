// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging), which no
// registry reachable here serves. It holds just the members this app calls: the message's data payload.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /**
     * Null if given null; Firebase's never is.
     */
    public Map<String, String> getData() {
        return data;
    }
}
